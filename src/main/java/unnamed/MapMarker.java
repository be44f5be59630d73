package unnamed;

/**
 * All fields are final and set once in the constructor.
 */
public class MapMarker{
    public  final String tag = MapMarker.class.getSimpleName();

    public final boolean visible;
    public final String title;
    public final String message;
    public final String url;
    public final PlaceData location;
    public final long timestamp;
    public final int type;
    public final boolean sticky;
    public final int priority;

    public MapMarker(boolean visible, String title, String message, String url,
                     PlaceData location, long timestamp, int type, boolean sticky, int priority){
        this.visible = visible;
        this.title = title;
        this.message = message;
        this.url = url;
        // A new PlaceData is built from the argument instead of keeping the caller's object.
        this.location = new PlaceData(location);
        this.timestamp = timestamp;
        this.type = type;
        this.sticky = sticky;
        this.priority = priority;
    }

    /**
     * The marker is invalid when either coordinate is NaN.
     */
    public boolean isValid(){
        if(this.location == null || Double.isNaN(this.location.latitude.doubleValue()) || Double.isNaN(this.location.longitude.doubleValue())){
            return false;
        }
        return true;
    }

    @Override
    public String toString(){
        return super.toString();
    }
}
