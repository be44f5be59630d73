// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	/** hue in degrees on the colour wheel, 0 <= hue < 360 */
	public static BitmapDescriptor defaultMarker(float hue) {
		if (hue < 0 || hue >= 360)
			throw new IllegalArgumentException("hue must be in [0, 360)");
		return new BitmapDescriptor(hue);
	}
}
