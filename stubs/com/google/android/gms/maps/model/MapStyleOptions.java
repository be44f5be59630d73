// Stand-in for Google Play services' com.google.android.gms.maps.model.MapStyleOptions (play-services-maps): a map
// style in Google's JSON style format.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

public final class MapStyleOptions {
	/**
	 * Public here so the style can be read back; Play services' class keeps its JSON private.
	 */
	public final String json;

	public MapStyleOptions(String json) {
		this.json = json;
	}

	public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
		try (InputStream in = context.getResources().openRawResource(resourceId); Scanner s = new Scanner(in, "UTF-8")) {
			return new MapStyleOptions(s.useDelimiter("\\A").hasNext() ? s.next() : "");
		} catch (java.io.IOException e) {
			throw new android.content.res.Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
		}
	}
}
