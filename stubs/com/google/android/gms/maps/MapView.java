// Stand-in for Google Play services' com.google.android.gms.maps.MapView (play-services-maps): an empty view holding
// one stand-in GoogleMap, handed to getMapAsync callbacks on the main thread once the view is created.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		// Posted even before onCreate here, where Play services holds the map back until onCreate
		// has run.
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/** Pending getMapAsync deliveries are dropped with the view. */
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onLowMemory() {
	}
}
