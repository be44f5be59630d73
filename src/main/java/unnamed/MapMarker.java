/*
 * Immutable value holder pairing a place with text, identifiers, a time and status flags, plus a
 * check that the place has real coordinates.
 */
package unnamed;

public class MapMarker{
    public  final String tag = MapMarker.class.getSimpleName();

    public final boolean local;
    public final String text;
    public final String jid;
    public final String url;
    public final PlaceData location;
    public final long timestamp;
    public final int state;
    public final boolean sent;
    public final int status;

    public MapMarker(boolean local, String text, String jid, String url,
                     PlaceData location, long timestamp, int state, boolean sent, int status){
        this.local = local;
        this.text = text;
        this.jid = jid;
        this.url = url;
        // Stores a new PlaceData built from the argument rather than the caller's object itself.
        this.location = new PlaceData(location);
        this.timestamp = timestamp;
        this.state = state;
        this.sent = sent;
        this.status = status;
    }

    public boolean isValid(){
        // A NaN latitude or longitude marks the marker as unusable.
        if(this.location == null || Double.isNaN(this.location.latitude.doubleValue()) || Double.isNaN(this.location.longitude.doubleValue())){
            return false;
        }
        return true;
    }

    @Override
    public String toString(){
        // Falls through to Object's default form, the class name and hash code.
        return super.toString();
    }
}
