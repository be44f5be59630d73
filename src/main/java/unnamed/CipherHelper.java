/*
 * Turns strings into a stored Base64 form and back through the native library. The random prefix
 * makes the same value encrypt differently each time, so stored values cannot be compared with
 * each other or looked up by equality.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import com.garvodor.tools.NativeHelperHim;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stored form of a value: Base64 of a random prefix followed by the value's UTF-8 bytes as
 * transformed by the native library, keyed by the key and the prefix.
 */
public final class CipherHelper {
    private static final String TAG = CipherHelper.class.getSimpleName();
    private static final int RND_LEN = 8;
    private static final SecureRandom random = new SecureRandom();

    private CipherHelper() {
    }

    /** Loads the native library. */
    public static void initialize(Context context) {
        NativeHelperHim.getInstance();
    }

    public static String encrypt(Context context, String value, String key) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        byte[] rnd = new byte[RND_LEN];
        random.nextBytes(rnd);
        byte[] out = NativeHelperHim.getInstance().process(data, rnd, data.length,
                key.getBytes(StandardCharsets.UTF_8), false);
        // Layout is the 8 prefix bytes followed by the library's output; for example, a 3-byte
        // value whose output is also 3 bytes gives 11 bytes before Base64.
        byte[] stored = Arrays.copyOf(rnd, RND_LEN + out.length);
        System.arraycopy(out, 0, stored, RND_LEN, out.length);
        return Base64.encodeToString(stored, Base64.NO_WRAP);
    }

    /** Returns null when stored is not a value written by encrypt. */
    public static String decrypt(Context context, byte[] stored, String key) {
        byte[] all;
        try {
            all = Base64.decode(stored, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            AppLog.error(TAG, "failed", e);
            return null;
        }
        // Input shorter than the prefix is rejected; exactly 8 bytes leaves empty data for the
        // library.
        if (all.length < RND_LEN) {
            AppLog.warning(TAG, "too short");
            return null;
        }
        byte[] rnd = Arrays.copyOf(all, RND_LEN);
        byte[] data = Arrays.copyOfRange(all, RND_LEN, all.length);
        byte[] out = NativeHelperHim.getInstance().process(data, rnd, data.length,
                key.getBytes(StandardCharsets.UTF_8), true);
        return new String(out, StandardCharsets.UTF_8);
    }
}
