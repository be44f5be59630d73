// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (play-services-maps): a marker on the
// stand-in map, with what its MarkerOptions gave.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final MarkerOptions options;
	private final List<Marker> map;

	/** map: the markers of the GoogleMap this one is added to */
	public Marker(MarkerOptions options, List<Marker> map) {
		this.options = options;
		this.map = map;
	}

	public void remove() {
		map.remove(this);
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}
}
