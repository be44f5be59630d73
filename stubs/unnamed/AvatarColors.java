// Stand-in for the text-drawable library's ColorGenerator (not served): picks a material colour for a key.
package unnamed;

public class AvatarColors {
    public static final AvatarColors INSTANCE = new AvatarColors(new int[]{
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6, 0xff4fc3f7, 0xff4dd0e1,
            0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65, 0xffd4e157, 0xffffd54f, 0xffffb74d, 0xffa1887f,
            0xff90a4ae});

    private final int[] colors;

    private AvatarColors(int[] colors) {
        this.colors = colors;
    }

    /** The same key always gives the same colour. */
    public int getColor(Object key) {
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}
