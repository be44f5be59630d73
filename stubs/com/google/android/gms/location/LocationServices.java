// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (play-services-location):
// the fused location API hands on to Android's LocationManager.
package com.google.android.gms.location;

public class LocationServices {
	/**
	 * A plain string here, not Play services' Api object.
	 */
	public static final Object API = "LocationServices.API";
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
