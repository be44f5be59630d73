// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_ORANGE = 30;
	public static final float HUE_AZURE = 210;
	public static final float HUE_BLUE = 240;

	/** hue in degrees on the colour wheel, 0 <= hue < 360 */
	public static BitmapDescriptor defaultMarker(float hue) {
		if (hue < 0 || hue >= 360)
			throw new IllegalArgumentException("hue must be in [0, 360)");
		return new BitmapDescriptor(hue);
	}
}
