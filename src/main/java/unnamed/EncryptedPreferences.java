/*
 * Stores string, long, boolean and int preferences in a Tray module named by the key, and encrypts
 * strings on request through CipherHelper with that same key. Subclasses get the module at version
 * 2 with empty upgrade and downgrade hooks. The application context is held weakly and handed to
 * the cipher on each encrypt or decrypt.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import net.grandcentrix.tray.TrayPreferences;

public abstract class EncryptedPreferences extends TrayPreferences {

    protected final String tag = getClass().getSimpleName();
    protected final String key;
    @NonNull
    private WeakReference<Context> contextRef;


    protected EncryptedPreferences(@NonNull Context context, @NonNull String key) {
        // The same key names the Tray module and is passed to CipherHelper on every encrypt and
        // decrypt.
        super(context.getApplicationContext(), key, 2);
        this.key = key;
        contextRef = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    @NonNull
    public final Context getContext() {
        return contextRef.get();
    }

    @Override
    protected void onCreate(int initialVersion) {
        super.onCreate(initialVersion);
    }

    public void putSecureString(String preferenceKey, String value, boolean encrypt) {
        // A null value is stored as the empty string, encrypted if asked, so a later
        // getSecureString returns "" or its decryption rather than the caller's default.
        if (value == null) {
            value = "";
        }
        put(preferenceKey, encrypt ? encryptValue(value) : value);
    }

    public final String getSecureString(String preferenceKey, String defaultValue, boolean decrypt) {
        String retVal = defaultValue;
        String temp = getString(preferenceKey, null);
        // Only a missing entry yields defaultValue; a stored value is decrypted when asked and
        // then trimmed, and a null decryption result is returned as null.
        if (temp != null) {
            retVal = decrypt ? decryptValue(temp) : temp;
            if (retVal != null)
                retVal = retVal.trim();
        }
        return retVal;
    }

    public void putLongValue(String preferenceKey, long value) {
        put(preferenceKey, value);
    }

    public final long getLongValue(String preferenceKey, long defaultValue) {
        return getLong(preferenceKey, defaultValue);
    }

    public void putBooleanValue(String preferenceKey, boolean value) {
        put(preferenceKey, value);
    }

    public final boolean getBooleanValue(String preferenceKey, boolean defaultValue) {
        return getBoolean(preferenceKey, defaultValue);
    }

    public void putIntValue(String preferenceKey, int value) {
        put(preferenceKey, value);
    }

    public final int getIntValue(String preferenceKey, int defaultValue) {
        return getInt(preferenceKey, defaultValue);
    }

    protected String encryptValue(String value) {
        return CipherHelper.encrypt(getContext(), value, key);
    }

    protected String decryptValue( String value) {
        return CipherHelper.decrypt(getContext(), value.getBytes(), key);
    }

    @Override
    protected void onDowngrade(int oldVersion, int newVersion) {
    }

    @Override
    protected void onUpgrade(int oldVersion, int newVersion) {
    }
}
