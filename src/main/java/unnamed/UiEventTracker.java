/*
 * Prefixes each screen event with the screen name and hands the line to CrashReporter.log, for
 * example "Chat click send".
 */
package unnamed;

import android.content.Context;

/**
 * Records what a screen or tab does (start, stop, clicks, events, errors) as log lines of the crash
 * reports; nothing goes over the network.
 */
public class UiEventTracker {
    private final String screen;

    public UiEventTracker(Context context, String screen) {
        this.screen = screen;
    }

    public void logScreenStart() {
        CrashReporter.log(screen + " start");
    }

    public void logScreenStop() {
        CrashReporter.log(screen + " stop");
    }

    public void logClick(String name) {
        CrashReporter.log(screen + " click " + name);
    }

    public void logEvent(String name) {
        CrashReporter.log(screen + " event " + name);
    }

    public void logErrorOnly(String state) {
        CrashReporter.log(screen + " error " + state);
    }

    /** The screen left the foreground. */
    public void stop() {
        // Logs "hidden", which differs from logScreenStop's "stop", so the two events can be told
        // apart in the log.
        CrashReporter.log(screen + " hidden");
    }
}
