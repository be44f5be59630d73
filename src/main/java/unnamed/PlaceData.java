/*
 * Holds a labelled latitude and longitude point that converts to and from a JSON object with keys
 * b1 for the label, b2 for latitude and b3 for longitude. Unreadable JSON and a null source both
 * give NaN coordinates, so NaN marks a missing coordinate throughout.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceData implements Serializable
{
	public final static String TAG = "fb";
	public String label; // json b1
	public Double latitude; // json b2
	public Double longitude; // json b3

	public PlaceData( String label, double lat, double lon )
	{
		this.label = label;
		this.latitude = lat;
		this.longitude = lon;
	}

	public PlaceData(@NonNull JSONObject json)
	{
		// Goes through the string constructor, so the object is turned to text and parsed again
		// rather than read directly.
		this( json.toString() ); // default ctor with json string as json object
	}

	public PlaceData(@NonNull String json)
	{
		JSONObject obj;

		try
		{
			obj =  new JSONObject( json );
		}
		catch (JSONException ignore)
		{
			obj = null;
			AppLog.warning(TAG, "failed" );
		}

		applyJson(obj);
	}

	public PlaceData(@NonNull PlaceData pd)
	{
		if(pd != null)
		{
			label = pd.label;
			latitude = pd.latitude;
			longitude = pd.longitude;
		}
		else
		{
			// Copying null keeps the label null, unlike unreadable JSON, which applyJson turns
			// into an empty label.
			label = null;
			latitude = Double.NaN;
			longitude = Double.NaN;
		}
	}

	@NonNull
	public JSONObject toJson()
	{
		JSONObject result = new JSONObject();

		try
		{
			// A null label is written as an empty string and NaN coordinates are left out: a place
			// labelled "Home" at 1.5 with a NaN longitude gives only b1 and b2.
			result.put("b1", (label != null ? label : ""));
				if( !Double.isNaN(latitude) )
					result.put("b2", latitude.doubleValue());
				if( !Double.isNaN( longitude) )
					result.put("b3", longitude.doubleValue());
		}
		catch (JSONException e)
		{
			AppLog.error(TAG, "failed", e);
		}

		return result;
	}

	void applyJson(@NonNull JSONObject obj)
	{
		if(obj != null)
		{
			label = JsonUtils.getString(TAG, obj, "b1", "");
			// Missing keys fall back to NaN, which toJson then omits again, so the gaps survive a
			// round trip.
			latitude = JsonUtils.getDouble(TAG, obj, "b2", Double.NaN);
			longitude = JsonUtils.getDouble(TAG, obj, "b3", Double.NaN);
		}
		else
		{
			AppLog.warning(TAG, "failed, " + obj);
			label = "";
			latitude = Double.NaN;
			longitude = Double.NaN;
		}
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
