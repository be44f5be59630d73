package unnamed;

/**
 * A contact entry with name, address, contact id, sequence and presence.
 */
public class Contact {
    private String name;
    private Address address;
    private int contactId;
    private int sequence;

    private BuddyPresence track;

    public Contact() {
    }

    /**
     * This constructor sets sequence to -1. The no-argument one leaves contactId and sequence at 0.
     */
    public Contact(int contactId) {
        this.contactId = contactId;
        this.sequence = -1;
    }

    public String getAddressText() {
        String result = null;
        if (this.address != null) {
            // Built from the address code, not the label. Returns null without an address.
            result = BuddyIds.toBuddyId(this.address.code);
        }
        return result;
    }

    public BuddyPresence getTrack() {
        return track;
    }

    public void setTrack(BuddyPresence track) {
        // Stores a new object built from the argument, not the argument itself.
        this.track = (track != null) ? new BuddyPresence(track) : null;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getContactId() {
        return this.contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        // Copies label and code into a new Address, so the caller's object is not kept.
        this.address = (address != null)
            ? new Address(address)
            : null;
    }

    /**
     * A null number leaves the current address unchanged. The number becomes the label and address
     * becomes the code.
     */
    public void setAddressParts(String number, String address) {
        if (number != null) {
            this.address = new Address(number, address);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
