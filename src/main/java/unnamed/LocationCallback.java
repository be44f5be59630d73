/*
 * Listener contract: getPrefs supplies the registration key, and onStateChanged receives the
 * shared location state.
 */
package unnamed;

public interface LocationCallback
{
	String getPrefs();
	void onStateChanged(LocationTracker.LocationState state);
}
