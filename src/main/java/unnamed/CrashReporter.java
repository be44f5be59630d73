/*
 * Passes crash reports and log lines to Crashlytics through static methods; getInstance returns a
 * lazily created shared instance and ignores its context.
 */
package unnamed;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Crash and non-fatal reports, and the log lines that go with them, over Crashlytics.
 */
public class CrashReporter {
    private static CrashReporter instance;

    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public static void logException(Throwable t) {
        Crashlytics.logException(t);
    }

    public static void log(String message) {
        Crashlytics.log(message);
    }
}
