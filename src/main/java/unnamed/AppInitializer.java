package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.android.AndroidSmackInitializer;

/**
 * Process start-up called by HApp: sets Smack up for Android.
 */
public class AppInitializer {
	private static final String TAG = "AppInitializer";

	public static void init(@NonNull Context context) {
		AppLog.trace(TAG);
		// Android's Base64 encoders and host name verifier for Smack
		new AndroidSmackInitializer().initialize();
		SmackConfiguration.DEBUG = false;
		AppLog.info(TAG, "smack " + SmackConfiguration.getVersion());
	}
}
