package unnamed;

/** App-wide switches. */
public class GlobalFlags {
	/** Shows the history tab's network and GPS warning footer. */
	public static boolean enabled = true;
}
