/*
 * Keeps the Settings screen's switches and the tracking interval in one shared encrypted
 * preferences store. Each getter supplies its own default for when nothing has been saved: the
 * three switches default to on and the interval to TimeIntervals.defaultInterval.
 */
package unnamed;

import android.content.Context;

/**
 * User settings from the Settings screen.
 */
public class PrefsStore extends EncryptedPreferences {
    private static volatile PrefsStore instance = null;

    /**
     * These are the stored key names. Renaming one leaves saved values under the old name, and the
     * getter then falls back to its default.
     */
    private static final String KEY_BOOT = "a";
    private static final String KEY_NOTIFY = "b";
    private static final String KEY_SOUND = "c";
    private static final String KEY_TIMEOUT = "d";

    private PrefsStore(Context context) {
        super(context, "ps_spn05");
    }

    public static PrefsStore getInstance(Context context) {
        PrefsStore result = instance;
        if (result == null) {
            synchronized (PrefsStore.class) {
                result = instance;
                // Double-checked locking on the volatile field creates a single store; later calls
                // return it whatever context they pass.
                if (result == null) {
                    instance = result = new PrefsStore(context);
                }
            }
        }
        return result;
    }

    public boolean isBootStartEnabled() {
        return getBooleanValue(KEY_BOOT, true);
    }

    public void setBootStartEnabled(boolean value) {
        putBooleanValue(KEY_BOOT, value);
    }

    public boolean isNotificationEnabled() {
        return getBooleanValue(KEY_NOTIFY, true);
    }

    public void setNotificationEnabled(boolean value) {
        putBooleanValue(KEY_NOTIFY, value);
    }

    public boolean isNotificationSoundEnabled() {
        return getBooleanValue(KEY_SOUND, true);
    }

    public void setNotificationSoundEnabled(boolean value) {
        putBooleanValue(KEY_SOUND, value);
    }

    /** Tracking interval in milliseconds. */
    public long getTrackingTimeout() {
        return getLongValue(KEY_TIMEOUT, TimeIntervals.defaultInterval);
    }

    public void setTrackingTimeout(long value) {
        putLongValue(KEY_TIMEOUT, value);
    }
}
