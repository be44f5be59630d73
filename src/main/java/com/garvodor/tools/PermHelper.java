/*
 * Checks runtime permissions. Below API 23 (Android M) permissions are granted at install time, so
 * hasPermission returns true without asking the system.
 */
package com.garvodor.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.Locale;

public class PermHelper {

	public static final String TAG = PermHelper.class.getSimpleName();
	public static final boolean needsRuntimePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	public static boolean hasPermission(Context context, String permission) {
		// Short-circuits: the permission is checked only when runtime permissions apply.
		return !needsRuntimePermissions || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static class NoPermissionException extends Exception {

		public NoPermissionException(String permission) {
			// Locale.ENGLISH keeps the message format the same whatever the device locale is.
			super(String.format(Locale.ENGLISH, "No permission %s", permission));
		}
	}
}
