/*
 * Static helpers for the map screen: a search link for a point, coordinate and distance texts, and
 * the OpenGL ES major version.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import locat.im.R;

/** Map links, coordinate and distance texts, and the device's OpenGL ES version for the map view. */
public class GeoUtils {

	public static String buildMapsUrl(LatLng point) {
		return "https://www.google.com/maps/search/?api=1&query=" + point.latitude + "," + point.longitude;
	}

	/** The major OpenGL ES version the device configuration reports (upper 16 bits of reqGlEsVersion). */
	public static int getGlEsMajorVersion(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The major version sits in the upper 16 bits, so a value of 0x00030000 shifts down to 3.
		return am.getDeviceConfigurationInfo().reqGlEsVersion >> 16;
	}

	public static String formatCoordinates(Context context, double lat, double lon) {
		return String.format("%s: %.6f, %s: %.6f", context.getString(R.string.latitude), lat, context.getString(R.string.longitude), lon);
	}

	/** Below 1 km in whole metres ("850 m"), else in kilometres with one decimal ("12.3 km"). */
	public static String formatDistance(LatLng from, LatLng to) {
		float[] result = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
		// Rounding happens before the unit is chosen, so 999.6 m becomes 1000 and prints as "1.0
		// km", while 849.4 m prints "849 m". String.format uses the default locale, so the decimal
		// separator follows it.
		long metres = Math.round(result[0]);
		return metres < 1000 ? metres + " m" : String.format("%.1f km", metres / 1000.0);
	}
}
