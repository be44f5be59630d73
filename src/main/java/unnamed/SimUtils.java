package unnamed;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

public class SimUtils {

    public static final String TAG = "fy";

    private static String cachedNumber;


    public static boolean isGsmOrCdma(@NonNull String tag, @NonNull Context ctx) {
        boolean out = false;
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Any other phone type, including none and SIP, leaves out false.
        switch (manager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_GSM:
                out = true;
                break;
        }
        return out;
    }


    public static String getPhoneNumber(@NonNull String tag, @NonNull Context ctx) {
        AppLog.trace(tag);
        String out = null;
        if (isGsmOrCdma(tag, ctx)) {
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            out = telephonyManager.getLine1Number();
            if (StringUtils.isEmpty(out) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subsMan = SubscriptionManager.from(ctx);
                List<SubscriptionInfo> subsInfo = subsMan.getActiveSubscriptionInfoList();
                // A failure while walking the subscriptions, such as a null list, is logged and
                // reported, and it gives a null result instead of a partial number.
                try {
                    // the last number read is kept if none is non-empty
                    for (SubscriptionInfo info : subsInfo) {
                        out = info.getNumber();
                        if (StringUtils.isNotEmpty(out)) {
                            break;
                        }
                    }

                } catch (Throwable t) {
                    AppLog.error(TAG, "failed", t);
                    CrashReporter.logException( t);
                    return null;
                }
            }
        } // gsm || cdma
        return out;
    }

    public static boolean isSimReady(@NonNull String tag, @NonNull Context ctx) {
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Every state other than SIM_STATE_READY, such as absent or locked, gives false.
        return manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
