// Stand-in for Tray's net.grandcentrix.tray.TrayPreferences (Tray is not served): one module of preferences
// kept in the SharedPreferences file named after the module, with Tray's module versioning.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.grandcentrix.tray.core.TrayLog;

public class TrayPreferences {
    private static final String VERSION_KEY = "_tray_module_version";
    private final Context context;
    private final SharedPreferences prefs;

    public TrayPreferences(Context context, String module, int version) {
        this.context = context;
        // Unlike Tray, which keeps data behind its ContentProvider for all the app's processes,
        // values here sit in a SharedPreferences file that does not keep processes in step.
        prefs = context.getSharedPreferences(module, Context.MODE_PRIVATE);
        int old = prefs.getInt(VERSION_KEY, 0);
        if (old == 0) {
            onCreate(version);
        } else if (old < version) {
            onUpgrade(old, version);
        } else if (old > version) {
            onDowngrade(old, version);
        }
        if (old != version) {
            prefs.edit().putInt(VERSION_KEY, version).commit();
        }
    }

    public Context getContext() {
        return context;
    }

    protected void onCreate(int initialVersion) {
    }

    protected void onUpgrade(int oldVersion, int newVersion) {
    }

    protected void onDowngrade(int oldVersion, int newVersion) {
    }

    private boolean done(String key, SharedPreferences.Editor editor) {
        if (TrayLog.DEBUG) {
            Log.d("Tray", "put " + key);
        }
        return editor.commit();
    }

    public boolean put(String key, String value) {
        return done(key, prefs.edit().putString(key, value));
    }

    public boolean put(String key, long value) {
        return done(key, prefs.edit().putLong(key, value));
    }

    public boolean put(String key, int value) {
        return done(key, prefs.edit().putInt(key, value));
    }

    public boolean put(String key, boolean value) {
        return done(key, prefs.edit().putBoolean(key, value));
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}
