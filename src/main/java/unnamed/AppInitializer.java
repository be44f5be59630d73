/*
 * Prepares Smack for Android once per process: it disables smack-android's initializer, sets the
 * platform host name verifier and installs Android's Base64 encoders, so this must run before any
 * XMPP connection is built.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smack.util.stringencoder.Base64UrlSafeEncoder;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64Encoder;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64UrlSafeEncoder;

/**
 * Process start-up called by HApp: sets Smack up for Android.
 */
public class AppInitializer {
	private static final String TAG = "AppInitializer";

	public static void init(@NonNull Context context) {
		AppLog.trace(TAG);
		// smack-android's own initializer needs Apache HTTP classes that Android 9+ no longer gives
		// apps: the same set-up with the platform's host name verifier. Base64 is what SASL needs.
		SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smack.android.AndroidSmackInitializer");
		SmackConfiguration.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		Base64.setEncoder(AndroidBase64Encoder.getInstance());
		Base64UrlSafeEncoder.setEncoder(AndroidBase64UrlSafeEncoder.getInstance());
		// Turns off Smack's debug printing of the XML traffic.
		SmackConfiguration.DEBUG = false;
	}
}
