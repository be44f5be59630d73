// Stand-in for Firebase Remote Config (FirebaseRemoteConfig; Firebase is not served). fetch() reads the
// key=value properties file named by the system property "locatim.remote.config" (no file named: the fetch
// fails); a fetch younger than the cache expiry is served from the last one. activateFetched() makes the
// fetched values what getString/getLong/getBoolean return.
package unnamed;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RemoteConfig {
    public static final String SOURCE_PROPERTY = "locatim.remote.config";
    private static final RemoteConfig INSTANCE = new RemoteConfig();

    private ConfigSettings settings = new ConfigSettings.ConfigSettingsBuilder().build();
    private Properties fetched;
    private Properties active = new Properties();
    private long fetchedAt;
    private boolean activated;

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setConfigSettings(ConfigSettings settings) {
        this.settings = settings;
    }

    public Info getInfo() {
        return new Info();
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        if (fetched != null && now - fetchedAt < cacheExpirationSeconds * 1000) {
            return Tasks.forResult(null);
        }
        // The developer-mode setting never affects fetching here and fetches are never throttled,
        // where Firebase without developer mode fails fetches made too often.
        String path = System.getProperty(SOURCE_PROPERTY);
        if (path == null) {
            return Tasks.forException(new IOException("no config source: -D" + SOURCE_PROPERTY));
        }
        Properties values = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            values.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        fetched = values;
        fetchedAt = now;
        activated = false;
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        if (fetched == null || activated) {
            return false;
        }
        active = fetched;
        activated = true;
        return true;
    }

    public synchronized String getString(String key) {
        return active.getProperty(key, "").trim();
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        return getString(key).toLowerCase().matches("1|true|t|yes|y|on");
    }

    public class Info {
        public ConfigSettings getConfigSettings() {
            synchronized (RemoteConfig.this) {
                return settings;
            }
        }
    }
}
