package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

import java.util.Calendar;

import locat.im.R;

public class AppUtils2 {
    public static final String TAG = "gl";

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

    public static SpannableString applyLinkStyle(Context context, SpannableString ss, int start, int end, ClickableSpan span) {
        ss.setSpan(new UnderlineSpan(), start, end, 0);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.chat_location_link)), start, end, 0);
        ss.setSpan(span, start, end, 0);
        return ss;
    }

    public static boolean isNightTime() {
        Calendar calendar = Calendar.getInstance();
        int timeout = calendar.get(Calendar.HOUR_OF_DAY);
        // Night covers hours 0 to 5 and 19 to 23; hour 18 still counts as day.
        return timeout < 6 || timeout > 18;
    }

    public static void showToast(Activity activity, String v, boolean showLong) {
        AppLog.debug(TAG, "v=" + v);
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            // When the activity has a toastLayout view, the inflated layout is attached to it and
            // that parent is returned.
            View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) activity.findViewById(R.id.toastLayout));

            TextView text = (TextView) layout.findViewById(R.id.toastTextView);
            text.setText(v);

            Toast toast = new Toast(activity.getApplicationContext());
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
            toast.setDuration(showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            AppLog.error(TAG, "failed", e);
        }
    }
}
