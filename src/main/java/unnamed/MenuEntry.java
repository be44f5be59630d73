/*
 * Pairs a menu item id with its title; toString joins them with a colon, for example "3:Copy".
 */
package unnamed;

/** One row of a popup menu: the id the click handler switches on and the title shown. */
public class MenuEntry {
	public final int id;
	public final String title;

	public MenuEntry(int id, String title) {
		this.id = id;
		this.title = title;
	}

	@Override
	public String toString() {
		return id + ":" + title;
	}
}
