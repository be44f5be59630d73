/*
 * Wraps JSONObject's typed getters so that a missing key or a value of the wrong type yields the
 * caller's default instead of an exception. Each method checks has first, so an absent key returns
 * the default without logging. Only a present value that fails conversion is logged.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed reads from a JSONObject: the default when the key is missing or the value does not fit
 * the type (logged under the caller's tag).
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    public static boolean getBoolean(String tag, JSONObject json, String key, boolean defaultValue) {
        try {
            // Only JSONException is caught, so json itself must not be null.
            return json.has(key) ? json.getBoolean(key) : defaultValue;
        } catch (JSONException e) {
            AppLog.error(tag, "failed: " + key, e);
            return defaultValue;
        }
    }

    public static String getString(String tag, JSONObject json, String key, String defaultValue) {
        try {
            return json.has(key) ? json.getString(key) : defaultValue;
        } catch (JSONException e) {
            AppLog.error(tag, "failed: " + key, e);
            return defaultValue;
        }
    }

    public static long getLong(String tag, JSONObject json, String key, long defaultValue) {
        try {
            return json.has(key) ? json.getLong(key) : defaultValue;
        } catch (JSONException e) {
            AppLog.error(tag, "failed: " + key, e);
            return defaultValue;
        }
    }

    public static int getInt(String tag, JSONObject json, String key, int defaultValue) {
        try {
            // A value that cannot be converted, such as {"n":"abc"} read with getInt, throws here,
            // is logged and returns the default.
            return json.has(key) ? json.getInt(key) : defaultValue;
        } catch (JSONException e) {
            AppLog.error(tag, "failed: " + key, e);
            return defaultValue;
        }
    }

    public static double getDouble(String tag, JSONObject json, String key, double defaultValue) {
        try {
            return json.has(key) ? json.getDouble(key) : defaultValue;
        } catch (JSONException e) {
            AppLog.error(tag, "failed: " + key, e);
            return defaultValue;
        }
    }
}
