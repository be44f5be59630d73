/*
 * Tests the location tracker's timing with simulated fixes, and the distance formatter. The
 * tracker test stores a three-minute interval, feeds fixes through the shadow LocationManager and
 * advances the main looper clock to see when the callback fires. Callbacks come through posts from
 * an address lookup thread, so awaitSize alternates real sleeps with running the main looper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

	/**
	 * Both the wall clock time and the elapsed realtime are set to now.
	 */
	public static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** Runs the main looper until the address lookup thread's posts have brought the expected callbacks. */
	public static void awaitSize(List<?> list, int size) throws InterruptedException {
		// Up to 300 rounds of 10 ms, about three seconds, then the exact size is asserted, so an
		// extra callback fails the test as well.
		for (int i = 0; i < 300 && list.size() < size; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(size, list.size());
	}

	@Test
	public void trackerDeliversFixesToCallbacksAtTheSettingsInterval() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Three minutes is 180 seconds. The idles below add 100 + 79 = 179 s, one short, so the
		// second callback is still held back; the next second reaches 180.
		PrefsStore.getInstance(app).setTrackingTimeout(TimeIntervals.threeMinutes);
		ShadowLocationManager phone = shadowOf(app.getSystemService(LocationManager.class));
		phone.simulateLocation(fix(52.52, 13.405));

		final List<Double> seen = new ArrayList<>();
		LocationCallback callback = new LocationCallback() {
			@Override
			public String getPrefs() {
				return "test";
			}

			@Override
			public void onStateChanged(LocationTracker.LocationState state) {
				seen.add(state.location.getLatitude());
			}
		};
		LocationTracker tracker = LocationTracker.getInstance(app);
		tracker.registerCallback("test", callback);
		try {
			awaitSize(seen, 1); // the last known fix, right after connecting
			assertEquals(52.52, seen.get(0), 0);

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
			phone.simulateLocation(fix(52.53, 13.405));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(79));
			assertEquals(1, seen.size()); // a new fix is kept, callbacks wait for the interval
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			awaitSize(seen, 2);
			assertEquals(52.53, seen.get(1), 0);

			// Another full interval brings a third callback even without a new fix, and the
			// tracker still holds the latitude of the last fix, 52.53.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
			awaitSize(seen, 3);
			assertTrue(tracker.getLocation().location.getLatitude() == 52.53);
		} finally {
			// The tracker is a shared instance, so the callback is removed even when an assertion
			// fails.
			tracker.unregisterCallback("test", callback);
		}
	}

	@Test
	public void distanceReadsInMetresBelowOneKilometreAndInKilometresAbove() {
		LatLng from = new LatLng(52.52, 13.405);
		// A 0.005 degree step in latitude is about 556 m and is shown in whole metres. A 0.1
		// degree step is about 11.12 km and is shown as kilometres with one decimal, "11.1 km".
		assertEquals("556 m", GeoUtils.formatDistance(from, new LatLng(52.525, 13.405)));
		assertEquals("11.1 km", GeoUtils.formatDistance(from, new LatLng(52.62, 13.405)));
	}
}
