// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (play-services-location).
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval = 3600000;
	long fastestInterval = -1;
	int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	float smallestDisplacement;

	/**
	 * No negative check here; Play services throws IllegalArgumentException on negative intervals.
	 */
	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}
}
