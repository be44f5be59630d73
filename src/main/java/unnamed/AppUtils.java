/*
 * Gathers static helpers for screens and services: opening settings, mail and the store listing,
 * styled toasts and link spans, night-time checks, reading a process's command line and the build
 * date, and logging intent extras. Failures are caught and logged, or shown as a toast, so callers
 * get no exceptions from most of them.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import locat.im.R;

public class AppUtils {
    public static final String TAG = "gl";

    /**
     * When no activity handles the settings action, a long toast reports the missing network
     * instead of crashing.
     */
    public static void openWirelessSettings(String tag, Context context) {
        final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Needed when the context is not an activity, for example an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            AppLog.warning(tag, e.getMessage());
            Toast.makeText(context, context.getString(R.string.err_no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Underlines and links the text between the first two separator characters; the separators are removed.
     **/
    public static void setClickableText(Context context, TextView textView, String txt, char separator, ClickableSpan span) {
        // The text must hold the separator at least twice; with none, start is -1 and setting the
        // spans fails.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        int start = txt.indexOf(separator);
        // With "Tap #here# now" and '#', start is 4 and the second '#' is at 9, so end is 8.
        // Removing the first '#' shifts the word left by one, giving "here" at 4 to 8 in "Tap here
        // now".
        int end = txt.indexOf(separator, start + 1) - 1;
        // The separator is used as a regex pattern, so it must be a character with no special
        // regex meaning.
        SpannableString ss = new SpannableString(txt.replaceAll("" + separator, ""));
        ss = applyLinkStyle(context, ss, start, end, span);
        textView.setText(ss);
    }

    /**
     * The three spans cover start inclusive to end exclusive; indexes outside the text make
     * setSpan throw, which is why setClickableText needs both separators.
     */
    public static SpannableString applyLinkStyle(Context context, SpannableString ss, int start, int end, ClickableSpan span) {
        ss.setSpan(new UnderlineSpan(), start, end, 0);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.chat_location_link)), start, end, 0);
        ss.setSpan(span, start, end, 0);
        return ss;
    }

    public static boolean isNightTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Night covers hours 0 to 5 and 19 to 23; hour 18 still counts as day.
        return hour < 6 || hour > 18;
    }

    /**
     * Any failure, such as a layout without toastTextView, is logged and no toast appears.
     */
    public static void showToast(Activity activity, String message, boolean showLong) {
        AppLog.debug(TAG, "message=" + message);
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            // When the activity has a toastLayout view, the inflated layout is attached to it and
            // that parent is returned.
            View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) activity.findViewById(R.id.toastLayout));

            TextView text = (TextView) layout.findViewById(R.id.toastTextView);
            text.setText(message);

            // The application context is used so the toast does not hold the activity.
            Toast toast = new Toast(activity.getApplicationContext());
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
            toast.setDuration(showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            AppLog.error(TAG, "failed", e);
        }
    }


    /** The command line of a process ("self" for this one), arguments separated by spaces; "" when unreadable. */
    public static String readProcCmdline(String pid) {
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            // A single read of at most 512 bytes, so a longer command line is cut off.
            byte[] buf = new byte[512];
            // read returns -1 on an empty file; clamping it to 0 yields "".
            int n = Math.max(in.read(buf), 0);
            // NUL separators become spaces and trim drops the trailing one; for example,
            // "app\0-x\0" becomes "app -x".
            return new String(buf, 0, n, "UTF-8").replace('\0', ' ').trim();
        } catch (Exception e) {
            AppLog.error(TAG, "failed", e);
            return "";
        }
    }

    public static void handleIntent(String tag, Intent intent) {
        // A null intent logs nothing.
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
            // Bundle.get is called for every key, so every value is turned into text.
            AppLog.debug(tag, key + "=" + data.get(key));
        }
    }

    /** The day the app's code was built (its class file's time), "" where the platform does not tell it. */
    public static String getBuildDate() {
        try {
            URL url = AppUtils.class.getResource("AppUtils.class");
            long time = url == null ? 0 : url.openConnection().getLastModified();
            // A last-modified time of 0 means unknown and gives ""; Locale.US keeps the digits
            // ASCII, and the date is in the device's time zone.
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
        // A rating of 0 or less leaves the rating out of the subject.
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
            // Used only when no app handles the market: scheme.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
