/*
 * Holds a label and code pair that cannot be reassigned; ContactStore stores both parts encrypted
 * and rebuilds the pair from them when reading a contact.
 */
package unnamed;

/**
 * A label and code pair whose fields cannot be reassigned.
 */
public class Address {
    public static final String TAG = "es";
    private static String KEY_D = "d";
    private static String KEY_N = "n";
    public final String label;
    public final String code;

    /**
     * other must not be null. The copy shares the same strings.
     */
    public Address(Address other) {
        this.label = other.label;
        this.code = other.code;
    }

    public Address(String label, String code) {
        this.label = label;
        this.code = code;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
