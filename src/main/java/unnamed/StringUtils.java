/*
 * Small string helpers: null-or-empty checks, reading a whole stream into a string, and formatting
 * a timestamp as local date and time.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    private static final String TAG = "fx";

    public static final boolean isNotEmpty(String value) {
        return value != null && value.length() != 0;
    }

    public static final  boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String readStream(String tag, InputStream is) {
        Reader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            // InputStreamReader here uses the platform default charset.
            reader = new InputStreamReader(is);
            while (true) {
                // read returns -1 at end of stream, which ends the loop. Any failure is logged and
                // yields "" instead of partial text, and the reader is closed either way.
                int numRead = reader.read(buf, 0, buf.length);
                if (numRead >= 0)
                    sb.append(buf, 0, numRead);
                else
                    break;
            }
            return sb.toString();

        } catch (Throwable t) {
            AppLog.trace(tag, "failed", t);
            return "";

        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (Exception ex) {
                    // ignore it
                }
        }
    }

    public static String formatTime(long tick) {
        // A zero or negative tick means not set and is replaced by the current time, so
        // formatTime(0) shows now.
        if (tick <= 0) { // not set, use the current time
            tick = System.currentTimeMillis();
        }
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // The pattern uses the default locale for month names and the 12-hour hh field for hours.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM, yyyy,  hh:mm", Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(new Date(tick));
    }

}
