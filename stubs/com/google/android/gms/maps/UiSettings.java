// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (play-services-maps): keeps the flags set.
package com.google.android.gms.maps;

public final class UiSettings {
	/**
	 * All start false here; Play services enables gestures, compass and toolbar by default.
	 */
	boolean scrollGestures, compass, zoomControls, zoomGestures, rotateGestures, myLocationButton, mapToolbar;

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbar = enabled;
	}
}
