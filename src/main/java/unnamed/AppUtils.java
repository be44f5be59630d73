package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import locat.im.R;

public class AppUtils {
    public static final String TAG = "au";

    /** The command line of a process ("self" for this one), arguments separated by spaces; "" when unreadable. */
    public static String readProcCmdline(String pid) {
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buf = new byte[512];
            int n = Math.max(in.read(buf), 0);
            return new String(buf, 0, n, "UTF-8").replace('\0', ' ').trim();
        } catch (Exception e) {
            AppLog.error(TAG, "failed", e);
            return "";
        }
    }

    public static void handleIntent(String tag, Intent intent) {
        if (intent != null) {
            AppLog.debug(tag, "action=" + intent.getAction());
            logBadInput(tag, intent.getExtras());
        }
    }

    /** Logs every key and value of a bundle that arrived from outside. */
    public static void logBadInput(String tag, Bundle data) {
        if (data == null) {
            AppLog.debug(tag, "no data");
            return;
        }
        for (String key : data.keySet()) {
            AppLog.debug(tag, key + "=" + data.get(key));
        }
    }

    /** The day the app's code was built (its class file's time), "" where the platform does not tell it. */
    public static String getBuildDate() {
        try {
            URL url = AppUtils.class.getResource("AppUtils.class");
            long time = url == null ? 0 : url.openConnection().getLastModified();
            return time == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
        } catch (Exception e) {
            AppLog.error(TAG, "failed", e);
            return "";
        }
    }

    /** A mail to the support address; a rating of 1 to 5 stars goes into its subject. */
    public static void sendFeedback(Context context, boolean unused, int rating) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + RemoteSettings.getInstance(context).getSupportEmail()));
        String subject = context.getString(R.string.home_feedback_subject, context.getString(R.string.app_name));
        if (rating > 0) {
            subject += " " + context.getString(R.string.home_feedback_rating, rating);
        }
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            AppLog.error(TAG, "no mail app", e);
        }
    }

    /** The app's store listing, in the store app or else in the browser. */
    public static void openMarket(Activity activity) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
