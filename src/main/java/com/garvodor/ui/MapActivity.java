/*
 * Shows a Google map that either centers on a target location passed in the launching intent, with
 * a footer giving recipient, message, coordinates and distance, or follows the device's own
 * position. onCreate reads the intent extras and, if Play Services and OpenGL ES 2 are available,
 * asks the MapView for its map. onMapReady then stores the map, builds and connects the location
 * API client, draws the target or current-position marker and applies a day or night style. Fused
 * location fixes arrive in onConnected and onLocationChanged and redraw one user marker through
 * showMarker. A header popup offers map type, current-location details and sharing, while
 * DistanceTask formats the footer distance off the main thread.
 */
package com.garvodor.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.shehabic.droppy.DroppyMenuPopup;

import java.util.ArrayList;

import locat.im.R;

import unnamed.AppLog;
import com.afollestad.materialdialogs.DialogAction;
import com.shehabic.droppy.DroppyMenuItem;
import unnamed.GeoUtils;
import unnamed.LocationCallback;
import unnamed.LocationTracker;
import unnamed.MapMarker;
import com.afollestad.materialdialogs.MaterialDialog;
import unnamed.MenuEntry;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.animations.DroppyFadeInAnimation;
import unnamed.PlaceData;
import unnamed.StringUtils;
import unnamed.TimeIntervals;
import unnamed.AppUtils;

public class MapActivity extends BaseServiceActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback, LocationCallback {

	public static final String TAG = "MapActivity";

	private LocationRequest locationRequest;
	private GoogleApiClient apiClient;
	private MapView mapView;
	private ProgressBar progressBar;
	private RelativeLayout footerLayout;
	private LinearLayout footerDistanceLayout;
	private TextView footerTitle, footerMessage, footerLocation, footerDistance;

	private GoogleMap googleMap;
	private LocationTracker locationHelper;
	/**
	 * The single marker for the device position. showMarker removes the previous one before adding
	 * a new one, so at most one exists at a time.
	 */
	private Marker userMarker = null;

	private String message, recipientName;

	/**
	 * Target decoded from the "ex_ul" extra. It stays null when the extra is absent or its
	 * coordinates are NaN, and then the camera follows the user's own position instead.
	 */
	private LatLng initialLatLng;
	private LatLng userLatLng = null;
	/**
	 * Raw style resource for applyMapStyle, where 0 means the default style. onMapReady overwrites
	 * it before applyMapStyle reads it.
	 */
	private int mapStyleRes = 1;

	/**
	 * Labels for the map type dialog. Their order must match the index switch in
	 * showMapTypeDialog.
	 */
	@NonNull
	private String[] mapTypeNames;

	@NonNull
	private MapTypeItem[] mapTypeItems;

	/**
	 * The running distance computation, kept so onDestroy can cancel it. showResult sets it back
	 * to null when the task finishes.
	 */
	private DistanceTask distanceTask;

	/**
	 * Packs a marker into the extras that onCreate reads. "ex_ul" holds the marker location as
	 * JSON and is written only when the location exists, "ex_m" holds the text and "ex_rcp" the
	 * recipient name. A null marker yields an empty bundle.
	 */
	@NonNull
	public static Bundle buildArguments(String recipientName, MapMarker marker) {
		Bundle bundle = new Bundle();
		if (marker != null) {
			if (marker.location != null) {
				bundle.putString("ex_ul", marker.location.toJson().toString());
			}
			bundle.putString("ex_m", marker.text);
			bundle.putString("ex_bd", marker.jid);

			// An explicit recipientName wins, and marker.url is used only when it is null.
			bundle.putString("ex_rcp", recipientName != null ? recipientName : marker.url);
		}

		return bundle;
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		if (location != null) {
			LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
			showMarker(target, null);
		}

		// request periodic location updates
		locationRequest = new LocationRequest();
		locationRequest.setInterval(TimeIntervals.oneMinute);
		locationRequest.setFastestInterval(TimeIntervals.fortyFiveSeconds);
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Only logs the failure, so no marker is drawn and no updates are requested.
		Crashlytics.log(connectionResult.toString());
	}

	/**
	 * Replaces the user marker at target and records target in userLatLng. With null options it
	 * builds an azure marker titled with the ur_here string. It needs googleMap to be set, which
	 * setupMap does before the API client that triggers these calls is connected.
	 */
	private void showMarker(LatLng target, MarkerOptions markerOptions) {

		if (userMarker != null) {
			userMarker.remove();
		}

		this.userLatLng = target;

		if (markerOptions == null) {
			markerOptions = new MarkerOptions();
			markerOptions.position(userLatLng);
			markerOptions.title(getString(R.string.ur_here));
			markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
		}

		userMarker = googleMap.addMarker(markerOptions);

		// zoom in only when no target location was given
		if (initialLatLng == null) {
			// Jumps to zoom 15 at the target, then animates the zoom over 2000 ms. Both finish and
			// cancel hide the progress bar. Because this runs on every fix while there is no
			// target, the camera keeps following the user.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onCancel() {
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fused update replaces the marker and, without a target, recenters the camera.
		showMarker(new LatLng(location.getLatitude(), location.getLongitude()), null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.trace(TAG);

		TextView tv = (TextView) findViewById(R.id.header_title);
		tv.setText(getString(R.string.map));

		Intent intent = getIntent();
		// The target is decoded before the views are looked up. applySearchTarget also builds the
		// map type labels, which need getString and therefore this Activity.
		String targetLocation = intent.getStringExtra("ex_ul");
		applySearchTarget(targetLocation);

		footerDistanceLayout = (LinearLayout) findViewById(R.id.map_footer_dist_ll);
		footerDistanceLayout.setVisibility(View.GONE);

		footerLayout = (RelativeLayout) findViewById(R.id.map_footer_rl);
		footerLayout.setVisibility(View.GONE);

		footerTitle = (TextView) findViewById(R.id.map_footer_title);
		footerMessage = (TextView) findViewById(R.id.map_footer_message);
		footerLocation = (TextView) findViewById(R.id.map_footer_loc);
		footerDistance = (TextView) findViewById(R.id.map_footer_dist);

		View headerMenu = findViewById(R.id.header_menu);
		headerMenu.setVisibility(View.VISIBLE);

		message = intent.getStringExtra("ex_m");
		recipientName = intent.getStringExtra("ex_rcp");

		progressBar = (ProgressBar) findViewById(R.id.map_progress);
		// The bar is stretched to twice its height and stays visible until onMapReady or a camera
		// animation hides it.
		progressBar.setScaleY(2f);
		progressBar.setVisibility(View.VISIBLE);

		// Without Play Services or OpenGL ES 2 the MapView is never created. mapView then stays
		// null, the lifecycle forwards below skip it, and onMapReady, and with it the API client,
		// never runs.
		if (checkPlayServices()) {
			mapView = (MapView) findViewById(R.id.map_view);
			mapView.onCreate(savedInstanceState);
			mapView.getMapAsync(this);
		}

		locationHelper = LocationTracker.getInstance(getApplicationContext());
		// Registered under TAG; onDestroy unregisters with the same key.
		locationHelper.registerCallback(TAG, this);
	}

	/**
	 * Builds the dialog labels and parses the location JSON through PlaceData. initialLatLng is
	 * set only when both coordinates are real numbers, so an empty string or a NaN coordinate
	 * leaves it null.
	 */
	private void applySearchTarget(String location) {

		mapTypeNames = new String[] {
				getString(R.string.ui_satellite),
				getString(R.string.ui_terrain),
				getString(R.string.ui_hybrid),
				getString(R.string.ui_normal)
		};

		mapTypeItems = new MapTypeItem[] {
				new MapTypeItem(R.string.ui_none, GoogleMap.MAP_TYPE_NONE),
				new MapTypeItem(R.string.ui_normal, GoogleMap.MAP_TYPE_NORMAL
				),
				new MapTypeItem(R.string.ui_satellite, GoogleMap.MAP_TYPE_SATELLITE),
				new MapTypeItem(R.string.ui_hybrid, GoogleMap.MAP_TYPE_HYBRID),
				new MapTypeItem(R.string.ui_terrain, GoogleMap.MAP_TYPE_TERRAIN)
		};

		if (StringUtils.isNotEmpty(location)) {
			PlaceData place = new PlaceData(location);
			if (!Double.isNaN(place.latitude) && !Double.isNaN(place.longitude)) {
				this.initialLatLng = new LatLng(place.latitude, place.longitude);
			}
		}
	}

	/**
	 * Builds the header popup from three entries whose ids, not their labels, select the action.
	 * The click position indexes the same list, and positions beyond its size are ignored.
	 */
	public void showPopupMenu(@NonNull View anchor) {
		DroppyMenuPopup.Builder menuBuilder = new DroppyMenuPopup.Builder(this, anchor);
		final ArrayList<MenuEntry> entries = new ArrayList<>();

		entries.add(new MenuEntry(0, getString(R.string.ui_map_type)));
		entries.add(new MenuEntry(1, getString(R.string.ui_menu_map_my_loc)));
		entries.add(new MenuEntry(2, getString(R.string.ui_share_ur_location)));

		for (MenuEntry m : entries) {
			menuBuilder.addMenuItem(new DroppyMenuItem(m.title));
			menuBuilder.addSeparator();
		}

		menuBuilder.setOnClick(new DroppyClickCallbackInterface() {
			@Override
			public void call(View view, int position) {
				AppLog.debug(TAG, "clicked on " + String.valueOf(position));

				if (entries != null) {
					if (entries.size() > position) {
						MenuEntry m = entries.get(position);
						if (m != null) {
							switch (m.id) {
								case 0 :
									showMapTypeDialog();
									break;
								case 1 :
									showLocationInfo();
									break;
								case 2 :
									shareLocation();
									break;
								default :
									break;
							}
						}
					}
				}
			}
		}).setOnDismissCallback(new DroppyMenuPopup.OnDismissCallback() {
			@Override
			public void call() {
				AppLog.debug(TAG, "dismissed");
			}
		})
				.setPopupAnimation(new DroppyFadeInAnimation())
				.setXOffset(5)
				.setYOffset(5);

		DroppyMenuPopup droppy = menuBuilder.build();
		droppy.show();
	}

	/**
	 * Reads the tracker's current state and, only when it holds a fix, fills the sms_location_body
	 * format and opens the system share chooser. The format gets the address, or the unknown label
	 * when the address is empty, then "lat,lng", then a maps link. Without a fix nothing happens.
	 */
	private void shareLocation() {

		LocationTracker.LocationState location = locationHelper.refreshLocation(false, false);
		if (location != null) {
			if (location.location != null) {
				StringBuilder sb = new StringBuilder();
				String mapsURL = GeoUtils.buildMapsUrl(new LatLng(location.location.getLatitude(), location.location.getLongitude()));

				// Plain "latitude,longitude" text, for example 52.5 and 13.4 give "52.5,13.4".
				sb.append(location.location.getLatitude()).append(",").append(location.location.getLongitude());
				String body = String.format(getString(R.string.sms_location_body), StringUtils.isNotEmpty(location.address) ? location.address : getString(R.string.unknown), sb.toString(), mapsURL);
				ShareCompat.IntentBuilder.from(this)
						.setType("text/plain")
						.setChooserTitle(getString(R.string.ui_share_ur_location))
						.setText(body)
						.startChooser();
			}
		}
	}

	/**
	 * Same lookup as shareLocation, but it shows the address and labelled latitude and longitude
	 * lines in a dismissable dialog. Without a fix nothing happens.
	 */
	private void showLocationInfo() {
		LocationTracker.LocationState location = locationHelper.refreshLocation(false, false);
		if (location != null) {
			if (location.location != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.latitude)).append(" : ").append(location.location.getLatitude()).append("\n").append(getString(R.string.longitude)).append(" : ").append(location.location.getLongitude());

				String body = String.format(getString(R.string.ui_my_location), StringUtils.isNotEmpty(location.address) ? location.address : getString(R.string.unknown), sb.toString());
				new MaterialDialog.Builder(this)
						.backgroundColorRes(R.color.white)
						.titleColorRes(R.color.primary_text)
						.title(R.string.ui_ur_location)
						.contentColorRes(R.color.grey_text)
						.content(body)
						.positiveText(R.string.ok)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								dialog.dismiss();
							}
						})
						.build()
						.show();
			}
		}
	}

	/**
	 * Returns early until onMapReady has stored the map. The selected index follows mapTypeNames
	 * order: 0 satellite, 1 terrain, 2 hybrid, 3 normal.
	 */
	private void showMapTypeDialog() {

		if (googleMap == null) {
			AppLog.info(TAG, "map is not ready yet");
			return;
		}

		new MaterialDialog.Builder(this)
				.backgroundColorRes(R.color.white)
				.titleColorRes(R.color.primary_text)
				.title(R.string.ui_map_type)
				.cancelable(true)
				.autoDismiss(true)
				.items(mapTypeNames)
				.itemsCallback(new MaterialDialog.ListCallback() {

					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						switch (which) {
							case 0:
								googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
								break;
							case 1:
								googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
								break;
							case 2:
								googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
								break;
							case 3:
								googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
								break;
						}
					}
				}).show();
	}

	@Override
	public void onResume() {
		AppLog.trace(TAG);
		super.onResume();
		// The MapView only renders when lifecycle calls are forwarded to it. It is null when the
		// Play Services check failed.
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		AppLog.trace(TAG);
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		AppLog.trace(TAG);
		super.onDestroy();

		// cancel distance task if not finished
		if (distanceTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so the footer is not touched after
			// destruction.
			distanceTask.cancel(true);
		}

		// unregister callback
		locationHelper.unregisterCallback(TAG, this);

		// disconnect location API, also while it is still connecting
		if (apiClient != null) {
			// Disconnecting also covers a connection that is still pending, and it ends the
			// location updates requested in onConnected.
			if (apiClient.isConnected() || apiClient.isConnecting()) {
				apiClient.disconnect();
			}
		}
		apiClient = null;

		// release map instance
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	protected void onHeaderMenuClick(@NonNull View view) {
		showPopupMenu(view);
	}

	@Override
	public void onHeaderCloseClick(@NonNull View view) {
		onBackPressed();
	}

	/**
	 * Returns true only when Play Services report SUCCESS and the OpenGL ES major version is at
	 * least 2. A resolvable error shows Google's dialog with request code 3000, which
	 * onActivityResult handles. Any other failure shows a toast.
	 */
	protected boolean checkPlayServices() {
		AppLog.trace(TAG);
		GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();

		int status = playServices.isGooglePlayServicesAvailable(this);
		if (status == ConnectionResult.SUCCESS) {

			if (GeoUtils.getGlEsMajorVersion(this) >= 2) {
				return true;
			}
			Toast.makeText(this, "Old maps", Toast.LENGTH_LONG).show();
		} else {

			if (playServices.isUserResolvableError(status)) {

				playServices.getErrorDialog(this, status, 3000).show();
			} else {
				Toast.makeText(this, "Maps not found", Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	@NonNull
	protected GoogleApiClient buildApiClient() {
		// Stored in apiClient so that onConnected and onDestroy use the same instance.
		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		return apiClient;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Recenters on the tapped point and keeps the current zoom.
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
	}

	@Override
	public void onMapReady(GoogleMap map) {
		AppLog.trace(TAG);
		buildApiClient().connect();

		// hide loader
		progressBar.setVisibility(View.GONE);

		// setup basic map
		boolean canShowUserMarker = initialLatLng != null;
		// With a target, the built-in my-location layer is turned on. Without one, showMarker
		// draws the user's position itself instead.
		setupMap(map, canShowUserMarker);

		// Cached tracker state. It may be null or lack a fix.
		LocationTracker.LocationState locationState = locationHelper.getLocation();

		// do we have initial location?
		if (initialLatLng != null) {
			footerLayout.setVisibility(View.VISIBLE);
			// The target gets an orange marker titled with the recipient name and the message as
			// its snippet.
			showLocation(initialLatLng, recipientName, message, false);

			footerTitle.setText(recipientName);
			footerMessage.setText(message);
			footerLocation.setText(GeoUtils.formatCoordinates(this, initialLatLng.latitude, initialLatLng.longitude));

			// The distance is computed only when a current fix is known. Otherwise the distance
			// row stays hidden.
			if (locationState != null && locationState.location != null) {
				distanceTask = new DistanceTask();
				LatLng current = new LatLng(locationState.location.getLatitude(), locationState.location.getLongitude());

				// The pair goes in as a single LatLng[] argument, so computeDistance reads it as
				// params[0], with the current position first and the target second.
				distanceTask.execute(new LatLng[] { current, initialLatLng });
			}
		} else {

			// show user's location
			if (locationState != null && locationState.location != null) {
				footerLayout.setVisibility(View.VISIBLE);

				footerTitle.setText(getString(R.string.ui_ur_location));
				footerMessage.setVisibility(View.GONE);
				footerDistanceLayout.setVisibility(View.GONE);

				// With userLocation true, showLocation delegates to showMarker, which replaces the
				// single user marker.
				showLocation(new LatLng(locationState.location.getLatitude(), locationState.location.getLongitude()), getString(R.string.ur_here), null, true);

				if (StringUtils.isNotEmpty(locationState.address)) {
					footerLocation.setText(locationState.address);
				} else {
					footerLocation.setText(GeoUtils.formatCoordinates(this, locationState.location.getLatitude(), locationState.location.getLongitude()));
				}
			} else {
				AppLog.warning(TAG, "bad location");
			}
		}

		// pick custom map style, 0 means default style
		if (AppUtils.isNightTime()) {
			mapStyleRes = R.raw.mapstyle_aub;
		} else {
			mapStyleRes = 0;
		}

		applyMapStyle();
	}

	/**
	 * Stores the map for the rest of the activity and enables gestures, compass, zoom controls and
	 * the toolbar. The my-location layer is only requested when asked for. If neither location
	 * permission is granted, it logs a SecurityException and skips the layer instead of throwing.
	 */
	private void setupMap(@NonNull GoogleMap map, boolean showUserLocation) {
		googleMap = map;
		googleMap.setIndoorEnabled(true);

		googleMap.getUiSettings().setScrollGesturesEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setRotateGesturesEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.getUiSettings().setMapToolbarEnabled(true);

		if (showUserLocation) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				SecurityException e = new SecurityException("No location permission(s)");
				Crashlytics.logException(e);

				return;
			}

			googleMap.setMyLocationEnabled(true);
		}

	}

	/**
	 * With userLocation true the work goes to showMarker. Otherwise an orange marker with an
	 * optional title and snippet is added and never removed, and the camera zooms to 15 over 2000
	 * ms. The progress bar shown here is hidden by the camera callbacks.
	 */
	void showLocation(LatLng location, String title, String body, boolean userLocation) {
		progressBar.setVisibility(View.VISIBLE);

		if (userLocation) {
			showMarker(location, null);
		} else {
			MarkerOptions markerOptions = new MarkerOptions();

			float color = userLocation ? BitmapDescriptorFactory.HUE_BLUE : BitmapDescriptorFactory.HUE_ORANGE;
			markerOptions.icon(BitmapDescriptorFactory.defaultMarker(color));
			markerOptions.position(location);

			if (title != null) {
				markerOptions.title(title);
			}
			if (body != null) {
				markerOptions.snippet(body);
			}

			googleMap.addMarker(markerOptions);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onCancel() {
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 3000 comes from checkPlayServices. Cancelling that dialog shows a toast and
		// closes the screen, and any other result for it is ignored. Other request codes go to the
		// superclass.
		switch (requestCode) {
			case 3000 : // Play services error dialog
				if (resultCode == RESULT_CANCELED) {
					Toast.makeText(this, getString(R.string.err_no_google), Toast.LENGTH_LONG).show();
					finish();
				}
				break;
			default :
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void applyMapStyle() {
		// A null style passed to setMapStyle restores the default map look.
		MapStyleOptions mapStyleOptions = null;
		if (mapStyleRes != 0) {
			mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, mapStyleRes);
		}

		googleMap.setMapStyle(mapStyleOptions);
	}

	@NonNull
	@Override
	protected String getScreenName() {
		return "map_ac";
	}

	@Override
	public String getPrefs() {
		return TAG;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.map;
	}

	@Override
	public void onStateChanged(LocationTracker.LocationState current) {

	}

	/**
	 * Pairs a label string resource with a GoogleMap map type constant.
	 */
	static class MapTypeItem {
		int labelRes;
		int mapType;

		public MapTypeItem(int labelRes, int type) {
			this.labelRes = labelRes;
			this.mapType = type;
		}
	}

	/**
	 * Formats the distance between two points off the main thread and shows it in the footer.
	 * distanceText is written in doInBackground and read in onPostExecute. A null value means
	 * fewer than two points were given, and the distance row is then hidden.
	 */
	public class DistanceTask extends AsyncTask<LatLng[], Void, Void> {
		String distanceText = null;

		protected DistanceTask() {
		}

		@Override
		protected Void doInBackground(LatLng[]... params) {
			return computeDistance(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			// Hides the distance row until a result arrives.
			footerDistanceLayout.setVisibility(View.GONE);
		}

		// compute
		protected Void computeDistance(LatLng[]... params) {

			// Only the first array is used. A pair is needed, so with one point distanceText stays
			// null.
			LatLng[] points = params[0];
			if (points.length > 1) {
				distanceText = GeoUtils.formatDistance(points[0], points[1]);
			}

			return null;
		}

		// refresh UI
		protected void showResult(Void result) {
			try {

				if (distanceText != null) {
					footerDistanceLayout.setVisibility(View.VISIBLE);
					footerDistance.setText(distanceText);
				} else {
					footerDistanceLayout.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				AppLog.error(TAG, "failed", e);
			} finally {
				// Cleared in finally, even if updating the views throws, so that onDestroy does
				// not cancel a finished task.
				distanceTask = null;
			}
		}
	}
}
