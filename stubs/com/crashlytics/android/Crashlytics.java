/*
 * Keeps logged lines and exceptions in static lists that tests can read.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Fabric's Crashlytics (com.crashlytics.sdk.android:crashlytics, not served): keeps what
 * is logged in memory and writes it to the Android log instead of uploading it.
 */
public class Crashlytics {
    public static final List<String> logs = new CopyOnWriteArrayList<>();
    public static final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

    /** Like Crashlytics' own log, only the latest lines are kept. */
    public static void log(String msg) {
        if (logs.size() >= 500) logs.remove(0);
        logs.add(msg);
        Log.i("Crashlytics", msg);
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w("Crashlytics", throwable);
    }
}
