/*
 * Tracks the device location through the fused provider of Google Play services and hands the
 * latest fix and its street address to registered callbacks. getInstance creates one shared
 * tracker, and registerCallback starts it, connecting only when fine location permission is
 * granted. onConnected then begins fused updates plus a timer that re-polls every interval. Fixes
 * land in one shared LocationState guarded by its own lock; a missing address is looked up on a
 * background thread with the Geocoder, and notifyRunnable delivers the state on the main looper.
 * Failed connections are retried after thirty seconds, and the last unregisterCallback releases
 * everything and clears the singleton.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.garvodor.tools.PermHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LocationTracker implements  GoogleApiClient.ConnectionCallbacks,
                                         GoogleApiClient.OnConnectionFailedListener, LocationListener
{
	private static final String TAG = "ey";
	public static final LatLng DEFAULT_LOCATION = new LatLng(37.779188, -122.419138);


	/**
	 * One instance is shared by the tracker and every caller; onLocationChanged, refreshLocation
	 * and the address thread all write it while holding its lock, so readers should lock it too.
	 */
	public static class LocationState
	{
		public Location location = null; // real location, based on last location
		public String address = null;  // resolved address, null until looked up

		public long timestamp = 0; // location timestamp

		void reset()
		{
			location = null;
			address = null;
			timestamp = 0;
		}

		/**
		 * Compares latitude and longitude exactly and returns false when either side is null, so
		 * the first fix is always stored.
		 */
		public boolean isSameLocation(Location location)
		{
			return location != null && (this.location != null && this.location.getLatitude() == location.getLatitude() && this.location.getLongitude() == location.getLongitude());
		}

		@Override
		public String toString()
		{
			return super.toString();
		}
	}


	public static class PermissionStatus
	{
		public boolean fineGranted = false;
		public boolean coarseGranted = false;

		@Override
		public String toString()
		{
			return super.toString();
		}
	}

	/**
	 * Checks the two permissions separately; ensureStarted connects only when the fine one is
	 * granted.
	 */
	public static PermissionStatus checkPermissions(Context context)
	{
		PermissionStatus status = new PermissionStatus();
		status.fineGranted = PermHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		status.coarseGranted = PermHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		return status;
	}

	public static boolean isLocationEnabled(Context context)
	{
		AppLog.trace(TAG);
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			int locationMode = 0;

			try
			{
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			}
			catch (Settings.SettingNotFoundException e)
			{
				AppLog.error(TAG, "failed", e);
			}

			// A missing setting leaves locationMode at 0, which equals LOCATION_MODE_OFF, so the
			// result is then false.
			result = locationMode != Settings.Secure.LOCATION_MODE_OFF;
		}
		else
		{
			// Before KitKat the setting is a list of allowed providers, and any non-empty value
			// counts as enabled.
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			result = !StringUtils.isEmpty(locationProviders);
		}

		return result;
	}

	public enum TrackingMode
	{
		MODE_OFF, MODE_TRACKING
	}

	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;

	/**
	 * Volatile so the double-checked read in getInstance sees a fully built tracker; release sets
	 * it back to null.
	 */
	private static volatile LocationTracker instance = null;
	private TrackingMode mode;
	private PrefsStore settings;
	private long interval;
	private boolean intervalOverridden;
	private boolean started;
	/**
	 * Starts as an error so refreshLocation returns the state untouched until onConnected reports
	 * success.
	 */
	private int connectionErrorCode = ConnectionResult.API_UNAVAILABLE; // last error code or 0 when ok
	private LocationState state = new LocationState();
	private Context appContext;

	/**
	 * Keyed by getPrefs, so registering a second callback with the same key replaces the first.
	 */
	private Map<String, LocationCallback> callbacks = new ConcurrentHashMap<>();

	private LocationTracker(Context context)
	{
		AppLog.trace(TAG);
		mode = TrackingMode.MODE_OFF;
		appContext = context.getApplicationContext();

		// Bound to the main looper, so reconnect retries, polls and callback delivery all run on
		// the main thread.
		handler = new Handler(appContext.getMainLooper());
		settings = PrefsStore.getInstance(appContext);
		interval = settings.getTrackingTimeout();
		intervalOverridden = false;
		started = false;
	}

	/**
	 * Counts every registerCallback call, even with a null callback or an empty key, so each must
	 * be matched by an unregisterCallback or release never happens.
	 */
	private AtomicInteger callbackCount = new AtomicInteger(0); // number of registered clients

	/**
	 * The context is used only when the tracker is first built; later calls return the existing
	 * instance and ignore it.
	 */
	public static LocationTracker getInstance(Context context)
	{
		LocationTracker tmp = instance;
		if (tmp == null)
		{
			synchronized (LocationTracker.class)
			{
				tmp = instance;
				if (tmp == null)
				{
					instance = tmp = new LocationTracker(context);
				}
			}
		} // sync
		return tmp;
	}

	private synchronized void ensureStarted()
	{
		AppLog.trace(TAG);
		if (started)
			return;

		// Without fine permission the tracker is still marked started, so it will not try again
		// until release resets the flag.
		if(checkPermissions(appContext).fineGranted)
			connect();
		started = true;
	}

	private synchronized void release()
	{
		AppLog.trace(TAG);

		// Updates are removed before disconnecting because removeLocationUpdates is called with
		// the client.
		stopUpdates();

		if (apiClient != null) // stop connection
		{
			apiClient.disconnect();
			apiClient = null;
		}

		// Drops every pending post on this handler: the reconnect retry, the poll and any
		// undelivered notification.
		handler.removeCallbacksAndMessages(null);
		mode = TrackingMode.MODE_OFF;
		started = false;
		// The next getInstance then builds a fresh tracker that reads the interval from settings
		// again.
		instance = null; // release singleton
	}

	private void connect()
	{
		// Reset before connecting so refreshLocation stops querying the provider until onConnected
		// succeeds.
		connectionErrorCode = ConnectionResult.API_UNAVAILABLE; // not ok as default
		if (apiClient != null) // a retry and a new registration may both connect
			apiClient.disconnect();
		apiClient = new GoogleApiClient.Builder(appContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		apiClient.connect();
	}

	@Override
	public void onConnected(@Nullable Bundle bundle)
	{
		AppLog.trace(TAG);
		// Must be set before requestUpdates, which returns early unless the code is SUCCESS.
		connectionErrorCode = ConnectionResult.SUCCESS;
		requestUpdates();
		started = true; // ok now
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		apiClient.connect();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
	{
		// Stores the failure code so refreshLocation keeps returning the state unchanged until a
		// retry connects.
		connectionErrorCode = connectionResult.getErrorCode();

		/// retry in 30 sec
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				connect();
			}
		}, TimeIntervals.thirtySeconds);

		// Cleared so a new registration can connect again through ensureStarted.
		started = false; // not ok now
	}

	Handler handler;

	@Override
	public void onLocationChanged(Location location)
	{
		synchronized (state)
		{
			// Repeated fixes at the same point are skipped. A new fix is copied, and its address
			// is cleared without starting a lookup; the next refresh from the poll or from
			// getLocation starts one.
			if (!state.isSameLocation(location))
			{
				state.location = new Location(location);
				state.timestamp = System.currentTimeMillis();
				state.address = null; // may be old address was existed, so reset it
			}
		} // sync
	}

	private void requestUpdates()
	{
		// Runs only when connected and not already tracking, so a second onConnected does not
		// register updates twice.
		if (connectionErrorCode != ConnectionResult.SUCCESS || mode != TrackingMode.MODE_OFF || apiClient == null || !apiClient.isConnected())
			return;

		stopUpdates(); // reset or create mode...

		locationRequest = new LocationRequest();
		locationRequest.setInterval(interval);
		// The fastest rate is half the normal one: an interval of 300,000 ms allows fixes as often
		// as every 150,000 ms, and only after moving 30 metres.
		locationRequest.setFastestInterval( interval / 2 );
		locationRequest.setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setSmallestDisplacement( 30.0f );

		AppLog.debug(TAG, "regular way");

		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		// The poll timer starts with the same delay and then reposts itself.
		handler.postDelayed( pollRunnable, interval );

		mode = TrackingMode.MODE_TRACKING;

		// A forced refresh seeds the state with the last known location and starts an address
		// lookup whose result reaches the callbacks.
		refreshLocation(true, true);
	}

	public void setInterval(long interval)
	{
		// Acts only while useFallbackInterval is in effect: setInterval(0) after a fallback
		// restores the settings timeout, clears the flag and reschedules the poll.
		if(!intervalOverridden)
			return;

		if(interval == 0)
			interval = settings.getTrackingTimeout();

		this.interval = interval;
		intervalOverridden = false;
		rescheduleRefresh();
	}

	public void useFallbackInterval()
	{
		if(intervalOverridden)
			return;

		// Nothing is rescheduled here. The pending poll keeps its old delay and, once it runs,
		// reposts with 1,800,000 ms; the fused request keeps its own interval.
		interval = TimeIntervals.thirtyMinutes;
		intervalOverridden = true;
	}

	private void rescheduleRefresh()
	{
		AppLog.trace(TAG);
		// removeCallbacks drops every pending post of pollRunnable, so only one poll stays queued
		// after the new post.
		handler.removeCallbacks( pollRunnable ); // remove all refresh runnables
		handler.postDelayed( pollRunnable, interval );
	}

	Runnable pollRunnable = new Runnable()
	{
		int count = 0;

		@Override
		public void run()
		{
			++count;
			refreshLocation(false, true);
			// The interval field is read at each run, so a changed interval applies from the next
			// repost.
			handler.postDelayed( this, interval );
		}
	};

	private void stopUpdates()
	{
		// Only while tracking; mode is set to tracking only after updates were registered on a
		// connected client.
		if (mode != TrackingMode.MODE_OFF)
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);

			handler.removeCallbacks( pollRunnable );

			mode = TrackingMode.MODE_OFF;
			// Clearing the state makes the next refresh fetch the last location anew.
			state.reset();
		}
	}

	/**
	 * No forced fetch, but a null address still starts a lookup, and that lookup posts callbacks
	 * when it finishes.
	 */
	public final synchronized LocationState getLocation()
	{
		AppLog.trace(TAG);
		return refreshLocation(false, false);
	}

	/// just refresh
	public final synchronized LocationState refreshLocation(boolean force, boolean resolveAddress)
	{
		// Before a successful connection the shared state is returned as it stands.
		if (connectionErrorCode != ConnectionResult.SUCCESS)
			return state;

		synchronized (state)
		{
			// getLastLocation may return null. The lookup then gets a null location and stores an
			// empty address, and the next refresh fetches again because the location is still
			// null.
			if (state.location == null || force)
			{
				AppLog.info(TAG, "update location");
				state.location = LocationServices.FusedLocationApi.getLastLocation( apiClient );
				state.address = null;
				state.timestamp = System.currentTimeMillis();
			}

			if (state.address == null)
			{
				AppLog.info(TAG, "address is null, need to update");

				// Passes singleLine false, so stored addresses join their first two lines with a
				// newline.
				fetchAddressAsync(state.location, false, resolveAddress);
			}
			else if (resolveAddress)
			{
				// With an address already known, callbacks are posted only when the caller asks
				// for them.
				postCallbacks();
			}
		} // sync for state

		// Returns the shared instance, not a copy; later fixes change it in place.
		return state;
	}

	public void registerCallback(@NonNull String tag, LocationCallback callback)
	{
		callbackCount.incrementAndGet();

		// A null callback or empty key is counted but never stored, so it gets no notifications.
		if (callback != null && StringUtils.isNotEmpty(callback.getPrefs()))
			callbacks.put(callback.getPrefs(), callback);

		ensureStarted();
	}

	public void unregisterCallback(@NonNull String tag, LocationCallback callback)
	{
		if (callback != null && StringUtils.isNotEmpty(callback.getPrefs()))
		{
			AppLog.debug(TAG, "remove " + callback.getPrefs());
			callbacks.remove(callback.getPrefs());
		}

		// Release runs when the count reaches zero or below, then clears the singleton.
		if (callbackCount.decrementAndGet() <= 0)
		{
			AppLog.info(TAG, "Cleanup required");
			release();
		}
	}

	/**
	 * Runs on the main looper. Callbacks receive the shared state while its lock is held, and
	 * nothing is sent while the location is null. A throw from any callback ends this round, so
	 * later callbacks are not called. An address that is still null (a failed lookup) is sent as
	 * it is: the geocoder blocks, so the next refresh looks it up again off the main thread.
	 */
	Runnable notifyRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (state)
			{
				if (state.location != null)
				{
					try
					{
						if (callbacks.size() > 0)
						{
							Iterator<Map.Entry<String, LocationCallback>> it = callbacks.entrySet().iterator();
							while (it.hasNext())
							{
								Map.Entry<String, LocationCallback> pair = it.next();
								pair.getValue().onStateChanged(state);
							}
						}
					}
					catch (Throwable e)
					{
						AppLog.error(TAG, "failed", e);
					}
				}
			}
		}
	};

	private void postCallbacks()
	{
		AppLog.trace(TAG);
		handler.post(notifyRunnable);
	}

	private String resolveAddress(@NonNull Location location, boolean singleLine)
	{
		StringBuilder sb = new StringBuilder();

		// A null location skips the geocoder and yields an empty string, not null.
		if (location != null)
		{
			double lat = location.getLatitude();
			double lon = location.getLongitude();

			Geocoder gcd = new Geocoder(appContext, Locale.getDefault());
			List<Address> addresses;
			try
			{
				// Asks for at most one result; the Geocoder call blocks, which is why it runs on
				// the getaddr thread.
				addresses = gcd.getFromLocation(lat, lon, 1);
			}
			catch (Exception e)
			{
				AppLog.error(TAG, "failed", e);
				// Null instead of an empty string, so the next refresh sees a null address and
				// looks it up again.
				return null;
			}

			// With address lines "1 Main St", "Springfield" and "USA" and singleLine false, the
			// result is "1 Main St\nSpringfield, USA".
			if (addresses != null && addresses.size() > 0)
			{
				sb.append(addresses.get(0).getAddressLine(0));

				String line = addresses.get(0).getAddressLine(1);
				if (!StringUtils.isEmpty(line))
					sb.append(singleLine ? ", " : "\n").append(line);

				line = addresses.get(0).getAddressLine(2);
				if (!StringUtils.isEmpty(line))
					sb.append(", ").append(line);
			}
		}

		return sb.toString();
	}

	public void fetchAddressAsync(final Location location, final boolean singleLine, final boolean callCallbacks)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Resolved outside the state lock so the slow geocoder call does not block
				// refreshes or fixes.
				String address = resolveAddress(location, singleLine);
				synchronized (state)
				{
					// a newer fix has cleared the address for its own lookup
					if (state.location == location)
						state.address = address;
				}
				// Posted whether or not the address was stored, so callbacks still run after a
				// newer fix replaced the location.
				postCallbacks();
			}
		}, "getaddr").start();
	}
}
