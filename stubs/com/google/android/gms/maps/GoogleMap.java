// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (play-services-maps): a renderer-less map
// keeping the markers, camera target and zoom, map type, style and flags the app sets.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LatLng cameraTarget = new LatLng(0, 0);
	private float zoom = 2;
	private int mapType = MAP_TYPE_NORMAL;
	private MapStyleOptions style;
	private boolean indoorEnabled, myLocationEnabled;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			cameraTarget = update.target;
		if (!Float.isNaN(update.zoom))
			zoom = update.zoom;
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** The camera ends where the update says; the callback hears onFinish when the duration has passed. */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		// The camera jumps at once and onCancel is never called here, whereas Play services moves
		// it over the duration and calls onCancel if another camera change interrupts it.
		moveCamera(update);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.onFinish();
			}
		}, durationMs);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setIndoorEnabled(boolean enabled) {
		indoorEnabled = enabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public boolean setMapStyle(MapStyleOptions style) {
		this.style = style;
		// Always true here; Play services returns false when the style fails to parse.
		return true;
	}

	public MapStyleOptions getMapStyle() {
		return style;
	}

	public List<Marker> getMarkers() {
		return new ArrayList<>(markers);
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getZoom() {
		return zoom;
	}
}
