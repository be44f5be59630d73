// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (play-services-maps):
// a new camera target and/or zoom (null / NaN where unchanged).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
