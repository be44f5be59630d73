/*
 * Exercises the map screen against the real service and the shared location tracker. phone() fakes
 * a device able to run the map, a location fix, and local server settings. It registers a callback
 * under "home" on the tracker, creates and binds the service, and waits for the first tracker
 * state. close() unregisters that callback and quits the service, so the shared tracker does not
 * carry it into the next test. open() builds the activity, asks its MapView for the map and idles
 * until the callback hands it over; the tests then check camera, markers, footer text and the
 * header menu.
 */
package com.garvodor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garvodor.XmppTestPeer;
import com.garvodor.service.HService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.shehabic.droppy.views.DroppyMenuItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import locat.im.R;
import unnamed.LocationCallback;
import unnamed.LocationJobsTest;
import unnamed.LocationTracker;
import unnamed.MapMarker;
import unnamed.PlaceData;
import unnamed.RemoteSettings;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/**
	 * The own position fed to the location manager; the markers, footer and shared text are
	 * checked against it.
	 */
	private static final LatLng OWN = new LatLng(52.52, 13.405);
	private Application app;
	private LocationTracker tracker;
	private ActivityController<MapActivity> controller;
	private ServiceController<HService> service;
	/**
	 * States the tracker reports to the test's callback; setup waits until one has arrived.
	 */
	private final List<Object> seen = new ArrayList<>();
	private final LocationCallback home = new LocationCallback() {
		@Override
		public String getPrefs() {
			// The same key the callback is registered and unregistered under.
			return "home";
		}

		@Override
		public void onStateChanged(LocationTracker.LocationState state) {
			seen.add(state);
		}
	};

	/**
	 * The phone: location permission, OpenGL ES 2, a network fix, the app's service to bind (at the local server); the
	 * tracker runs (as the home screen has it) before the map opens.
	 */
	@Before
	public void phone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		// The map view checks the GL version from ActivityManager's device configuration before it
		// will run.
		shadowOf(app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(LocationJobsTest.fix(OWN.latitude, OWN.longitude));
		RemoteSettings.getInstance(app).setServerAddress("localhost");
		RemoteSettings.getInstance(app).setPort(5222);
		RemoteSettings.getInstance(app).setSslEnabled(false);
		tracker = LocationTracker.getInstance(app);
		tracker.registerCallback("home", home);
		service = Robolectric.buildService(HService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HService.class), service.get().onBind(new Intent(app, HService.class)));
		// Blocks until the tracker has reported one state, so it is already running with a fix
		// before any map opens.
		LocationJobsTest.awaitSize(seen, 1);
	}

	@After
	public void close() throws Exception {
		// Null when a test destroyed its activity itself and cleared the field.
		if (controller != null)
			controller.destroy();
		tracker.unregisterCallback("home", home);
		XmppTestPeer.quit(service.get());
	}

	private GoogleMap open(Intent intent) {
		controller = Robolectric.buildActivity(MapActivity.class, intent);
		controller.setup();
		// One-element array so the anonymous callback can hand the map out; it stays null unless
		// the callback runs during the idle below.
		final GoogleMap[] map = new GoogleMap[1];
		((MapView) controller.get().findViewById(R.id.map_view)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private void menu(int row) {
		// The header button opens a drop-down whose rows are DroppyMenuItemView instances. They
		// are collected from the decor view in tree order, and the row at the given index is
		// clicked.
		controller.get().findViewById(R.id.header_menu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<View> rows = new ArrayList<>();
		collectRows(controller.get().getWindow().getDecorView(), rows);
		rows.get(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void collectRows(View v, List<View> out) {
		if (v instanceof DroppyMenuItemView)
			out.add(v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectRows(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void chatLocationOpensMapWithTargetFooterAndDistance() throws Exception {
		// Chat marker for a point about 2.5 km west of OWN: 0.0051° north ≈ 0.57 km and 0.0356°
		// west ≈ 2.41 km at this latitude, √(0.57² + 2.41²) ≈ 2.47 km.
		MapMarker line = new MapMarker(true, "at the station", "h1mq4917", "", new PlaceData("", 52.5251, 13.3694), 0, 0, false, 0);
		GoogleMap map = open(new Intent(app, MapActivity.class).putExtras(MapActivity.buildArguments("Bob", line)));

		LatLng target = new LatLng(52.5251, 13.3694);
		// The camera centres on the chat target at zoom 15. The target's marker comes first,
		// titled with the sender and the message as snippet.
		assertEquals(target, map.getCameraTarget());
		assertEquals(15f, map.getZoom(), 0);
		List<Marker> markers = map.getMarkers();
		assertEquals(2, markers.size());
		assertEquals(target, markers.get(0).getPosition());
		assertEquals("Bob", markers.get(0).getTitle());
		assertEquals("at the station", markers.get(0).getSnippet());
		assertEquals(OWN, markers.get(1).getPosition()); // own position once the fused client connects

		assertEquals("Bob", text(R.id.map_footer_title));
		assertEquals("at the station", text(R.id.map_footer_message));
		assertEquals("Latitude: 52.525100, Longitude: 13.369400", text(R.id.map_footer_loc));
		View distanceRow = controller.get().findViewById(R.id.map_footer_dist_ll);
		// The distance row shows only once the own fix is known; polls up to 300 times, 10 ms
		// apart.
		for (int i = 0; i < 300 && distanceRow.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The 2.47 km worked out above, shown to one decimal.
		assertEquals("2.5 km", text(R.id.map_footer_dist));
	}

	@Test
	public void withoutTargetTheMapShowsOwnLocationWithItsAddressOrCoordinates() {
		tracker.getLocation().address = "Alexanderplatz 1, Berlin"; // what the geocoder lookup left in the tracker
		GoogleMap map = open(new Intent(app, MapActivity.class));

		assertEquals(OWN, map.getCameraTarget());
		assertEquals(1, map.getMarkers().size());
		assertEquals(app.getString(R.string.ur_here), map.getMarkers().get(0).getTitle());
		assertEquals(app.getString(R.string.ui_ur_location), text(R.id.map_footer_title));
		assertEquals("Alexanderplatz 1, Berlin", text(R.id.map_footer_loc));
		// With no target there is no distance to show.
		assertEquals(View.GONE, controller.get().findViewById(R.id.map_footer_dist_ll).getVisibility());

		// close() destroys only the controller's current activity, so the first one is destroyed
		// here before reopening.
		controller.destroy();
		tracker.getLocation().address = ""; // the geocoder found no address
		open(new Intent(app, MapActivity.class));
		// With an empty address the footer falls back to the coordinates, printed to six decimals.
		assertEquals("Latitude: 52.520000, Longitude: 13.405000", text(R.id.map_footer_loc));
	}

	@Test
	public void leavingWhileTheLocationClientConnectsLeavesNoUpdatesBehind() {
		LocationManager manager = app.getSystemService(LocationManager.class);
		// Listener count before the screen opens; leaving must bring it back to this value.
		int before = shadowOf(manager).getLocationUpdateListeners().size();
		controller = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class)).create().start().resume();
		final boolean[] ready = new boolean[1];
		((MapView) controller.get().findViewById(R.id.map_view)).getMapAsync(m -> ready[0] = true);
		// Runs one task at a time, so the activity is torn down the moment the map is ready,
		// before later queued work runs.
		while (!ready[0]) // the map is ready and its location client is still connecting
			shadowOf(Looper.getMainLooper()).runOneTask();
		controller.pause().stop().destroy();
		// Cleared so close() does not destroy the activity a second time.
		controller = null;
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, shadowOf(manager).getLocationUpdateListeners().size());
	}

	@Test
	public void headerMenuChangesMapTypeShowsCoordinatesAndSharesTheLocation() {
		GoogleMap map = open(new Intent(app, MapActivity.class));

		// Row 0 opens the map-type list, where position 1 sets terrain.
		menu(0);
		MaterialDialog types = (MaterialDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		types.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

		// Row 1 shows the own coordinates in a dialog.
		menu(1);
		MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
		String content = info.getContentView().getText().toString();
		assertTrue(content, content.contains("Latitude : 52.52\nLongitude : 13.405"));

		// Row 2 shares the own coordinates with a maps search link through a chooser started from
		// the activity.
		menu(2);
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("52.52,13.405 https://www.google.com/maps/search/?api=1&query=52.52,13.405"));
	}
}
