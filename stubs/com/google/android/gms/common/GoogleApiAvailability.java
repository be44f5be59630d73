// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (play-services-base):
// the stand-in host program is always present, so it answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public boolean isUserResolvableError(int errorCode) {
		return GoogleApiAvailabilityLight.getInstance().isUserResolvableError(errorCode);
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		// requestCode is ignored and the dialog shows only text, while the real one uses that code
		// to start the resolution.
		return new AlertDialog.Builder(activity).setMessage(GoogleApiAvailabilityLight.getInstance().getErrorString(errorCode)).create();
	}
}
