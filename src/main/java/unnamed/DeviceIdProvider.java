/*
 * Builds a device identifier from the hardware serial and the IMEI and caches it in the shared
 * instance. getDeviceId computes it once through computeId, which reads both values via getSerial
 * and getImei and substitutes fixed markers where either is missing. getImei also keeps its last
 * result in a field. All platform access goes through the context held by ContextHolder.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

/**
 * Provides device id
 */
public class DeviceIdProvider extends ContextHolder {
    /**
     * Base constructor
     *
     * @param context context
     */
    private DeviceIdProvider(@NonNull Context context) {
        super(context);
    }

    /**
     * Compute id based on provided context
     * @return Id string
     */
    private String computeId() {
        AppLog.trace(tag);

        String imei = getImei();
        String serial = getSerial();

        // Serial always comes first, then IMEI, so a device without an IMEI yields the serial
        // followed by no_imei and the result is never empty.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(serial))
            sb.append(serial);
        else
            sb.append("no_serial");

        if (StringUtils.isNotEmpty(imei))
            sb.append(imei);
        else
            sb.append("no_imei");

        return sb.toString();
    }

    private String cachedId = null;
    /**
     * Returns shared device id.
     * @return device id string
     */
    synchronized public String getDeviceId()
    {
        // Computed on first use and then kept for the life of this instance, even if the IMEI
        // later changes.
        if (StringUtils.isEmpty(cachedId))
            cachedId = computeId();

        return this.cachedId;
    }

    @SuppressLint("HardwareIds")
    @NonNull
    public String getSerial() {
        String serial;
        // On O and later the permission-guarded call is used, so the value depends on what the app
        // has been granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            serial = Build.SERIAL;
        else {
            // without the right to read it the platform throws; it gives "unknown" where the
            // serial is hidden, so a refusal reads the same
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                serial = Build.UNKNOWN;
            }
        }

        return serial;
    }

    private String imei = null;
    /**
     * Queries current IMEI and stores it.
     * @return valid IMEI or null.
     */
    @SuppressLint("HardwareIds")
    @Nullable
    public String getImei() {
        AppLog.trace(tag);

        if (AppUtils.hasTelephony(getContext())) {
            String imei = null;
            try {
                /* Get Telephony Manager */
                TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    /* Get phone type */
                    int type = manager.getPhoneType();
                    // SIP and no-radio phone types are never asked for a device id.
                    if (type != TelephonyManager.PHONE_TYPE_SIP &&
                        type != TelephonyManager.PHONE_TYPE_NONE)
                        imei = manager.getDeviceId();

                    // A value of one character or less is treated as no id.
                    if (imei != null && imei.length() <= 1)
                        imei = null;
                }
            } catch (Exception e) {
                /* just to be safe */
                AppLog.error(tag, "failed", e);
            }

            // Strips every non-digit, so "12-34 5" becomes "12345"; the field is overwritten on
            // each call, with null too.
            this.imei = imei != null ? imei.replaceAll("[^0-9]","") : null;
        } else {
            AppLog.warning(tag, "no telephony");
            this.imei = null;
        }

        return this.imei;
    }

    private static volatile DeviceIdProvider instance;

    public static DeviceIdProvider getInstance(@NonNull Context context) {
        DeviceIdProvider result = instance;
        if (result == null) {
            synchronized (DeviceIdProvider.class) {
                result = instance;
                if (result == null) {
                    result = new DeviceIdProvider(context);
                    instance = result;
                }
            }
        }
        return result;
    }
}
