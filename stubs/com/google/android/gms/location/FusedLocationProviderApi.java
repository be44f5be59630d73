// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (play-services-location):
// last location and updates come from Android's LocationManager (network provider for balanced power, else GPS).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest fix any enabled provider knows, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		// Nothing here checks that the client is connected; Play services throws
		// IllegalStateException when this or requestLocationUpdates is called on a client not yet
		// connected.
		LocationManager lm = manager(client);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()))
				best = l;
		}
		return best;
	}

	public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener transport = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, transport);
		String provider = request.priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		long minTime = request.fastestInterval >= 0 ? request.fastestInterval : request.interval;
		manager(client).requestLocationUpdates(provider, minTime, request.smallestDisplacement, transport, Looper.getMainLooper());
		client.registrations.add(new Runnable() {
			@Override
			public void run() {
				removeLocationUpdates(client, listener);
			}
		});
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener transport = listeners.remove(listener);
		if (transport != null)
			manager(client).removeUpdates(transport);
	}
}
