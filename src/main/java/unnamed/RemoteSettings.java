/*
 * Holds server and app settings in encrypted preferences as a single instance and overwrites them
 * from a remote configuration fetch. fetchConfig starts the fetch asynchronously. On success,
 * applyConfig activates the fetched values, copies each non-empty string and any positive port
 * into the preferences, writes the SSL flag and sets ready to false. On failure, ready is set to
 * true. Getters return the stored value or a built-in default.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public class RemoteSettings extends EncryptedPreferences {
    /**
     * volatile makes a thread that sees a non-null instance also see it fully constructed, which
     * the double-checked locking in getInstance relies on.
     */
    private static volatile RemoteSettings instance = null;
    /**
     * Starts true and is set true again on a failed fetch; only applyConfig sets it false.
     */
    private boolean ready = true;
    private RemoteConfig remoteConfig = null;

    private RemoteSettings(Context context) {
        super(context, "ps_spn04");
        this.remoteConfig = RemoteConfig.getInstance();
        // Developer mode is turned off here, which makes fetchConfig use the one-hour cache.
        this.remoteConfig.setConfigSettings(new ConfigSettings.ConfigSettingsBuilder().setDeveloperModeEnabled(false).build());
    }

    public static RemoteSettings getInstance(Context context) {
        // The unsynchronized read lets most calls skip the lock. The second read inside the lock
        // stops two threads from both constructing. Only the first caller's context is used; later
        // contexts are ignored.
        RemoteSettings result = instance;
        if (result == null) {
            synchronized (RemoteSettings.class) {
                result = instance;
                if (result == null) {
                    instance = result = new RemoteSettings(context);
                }
            }
        }
        return result;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * The lock covers only starting the fetch. The listeners run later, when the task finishes, on
     * the main thread by default.
     */
    public synchronized void fetchConfig() {
        AppLog.trace(tag);
        // No cache in developer mode, otherwise one hour in seconds
        long cacheExpiration = (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) ? 0 : 3600;
        Task<Void> fetchTask = remoteConfig.fetch(cacheExpiration);

        // The complete listener also fires after a failure and sees it as unsuccessful, so a
        // failed fetch sets ready to true in both listeners.
        fetchTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                AppLog.error(tag, "failed", e);
                ready = true;
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    applyConfig();
                } else {
                    AppLog.debug(tag, "Fetch failed");
                    ready = true;
                }
            }
        });
    }

    private void applyConfig() {
        // Activation comes first so the reads below see the newly fetched values.
        remoteConfig.activateFetched();

        String text = remoteConfig.getString("website");
        // An empty value leaves the stored setting as it was.
        if (StringUtils.isNotEmpty(text)) {
            this.setWebsite(text);
        }

        text = remoteConfig.getString("shortlink");
        if (StringUtils.isNotEmpty(text)) {
            this.setShortLink(text);
        }

        text = remoteConfig.getString ("server_addr");
        if (StringUtils.isNotEmpty(text)) {
            this.setServerAddress(text);
        }

        int value = (int)remoteConfig.getLong("server_port");
        // Zero or a negative value keeps the stored port, and if none is stored, getPort's
        // SSL-based default applies.
        if (value > 0) {
            this.setPort(value);
        }

        text = remoteConfig.getString ("support_email");
        if (StringUtils.isNotEmpty(text)) {
            this.setSupportEmail(text);
        }

        text = remoteConfig.getString ("adm");
        if (StringUtils.isNotEmpty(text)) {
            this.setAdm(text);
        }

        text = remoteConfig.getString ("faq_url");
        if (StringUtils.isNotEmpty(text)) {
            this.setFaqUrl(text);
        }

        // Written on every successful fetch, unlike the other values, so this flag always follows
        // the remote value.
        this.setSslEnabled(remoteConfig.getBoolean("server_param1"));

        this.ready = false;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    // --- Preferences ---

    final private static String KEY_FAQ_URL = "f";
    // FAQ page URL
    public void setFaqUrl (String value) {
        putSecureString (KEY_FAQ_URL, value, true);
    }

    final private static String KEY_SUPPORT_EMAIL = "e";
    // Filled in from the remote settings
    public String getSupportEmail () {
        // The default is an empty string until a fetch stores a value.
        return getSecureString (KEY_SUPPORT_EMAIL, "", true);
    }

    public void setSupportEmail (String value) {
        putSecureString (KEY_SUPPORT_EMAIL, value, true);
    }

    // Website
    final private static String KEY_WEBSITE = "i";
    public String getWebsite () {
        // Returns the stored website, or the built-in default if none is stored.
        return getSecureString (KEY_WEBSITE, "http://site.example", true);
    }

    public void setWebsite (String value) {
        putSecureString (KEY_WEBSITE, value, true);
    }

    // Short link
    final private static String KEY_SHORT_LINK = "c";
    public String getShortLink () {
        return getSecureString (KEY_SHORT_LINK, "", true);
    }

    public void setShortLink (String value) {
        putSecureString (KEY_SHORT_LINK, value, true);
    }

    // Server
    final private static String KEY_SERVER_ADDRESS = "a";
    @NonNull
    public String getServerAddress () {
        AppLog.trace(tag);
        // Returns the stored server address, or the built-in default if none is stored.
        return getSecureString (KEY_SERVER_ADDRESS, "server.example", true);
    }

    public void setServerAddress (@NonNull String value) {
        putSecureString (KEY_SERVER_ADDRESS, value, true);
    }

    // ADM list, separated by ';'
    final private static String KEY_ADM = "h";
    @NonNull
    public String [] getAdmList() {
        String adm = getSecureString (KEY_ADM, null, true);
        // A null or empty setting gives a one-element array holding "", so callers always get at
        // least one element. split drops trailing empty parts, so "a;b;" gives ["a", "b"].
        return (StringUtils.isNotEmpty (adm)) ? adm.split (";") : new String [] {""};
    }

    public void setAdm (String value) {
        putSecureString (KEY_ADM, value, true);
    }

    // Port
    final private static String KEY_PORT = "b";
    public int getPort () {
        // A stored port always wins. Otherwise the default is 5223 when the SSL flag is set, which
        // it is by default, and 5222 when it is not.
        return getIntValue (KEY_PORT, (this.isSslEnabled()) ? 5223 : 5222);
    }

    public void setPort (int value) {
        putIntValue (KEY_PORT, value);
    }

    // Server flag; also selects the default port
    final private static String KEY_SSL_ENABLED = "g";
    public boolean isSslEnabled () {
        // Defaults to true when no value is stored, which also makes 5223 the default port.
        return getBooleanValue (KEY_SSL_ENABLED, true);
    }

    public void setSslEnabled (boolean value) {
        putBooleanValue (KEY_SSL_ENABLED, value);
    }
}
