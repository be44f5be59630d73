/*
 * Builds and caches the device address book as contacts in a ContactStore, and links them to
 * roster presences supplied by RosterManager. loadContacts reads the platform contacts provider
 * and refills the store, reporting IDLE, LOADING and READY to listeners through setState.
 * getEntries and updatePresence then attach BuddyPresence tracks to stored contacts by jid. The
 * static LOCK serializes the store rebuild against those presence updates, so they never run on a
 * half-filled store. One shared instance is created lazily by getInstance and dropped by reset.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Presence;

/**
 * Contact loader.
 * Provides access to cached information about device's contacts.
 */
public class ContactLoader extends ContextHolder {

    /**
     * Contact change listener.
     */
    public interface ContactListener {
        String getPrefs();
        void onStateChanged(LoadState newState);
    }

    /**
     * Contact entry
     */
    public static class ContactEntry {
        public final String label;
        public final String jid;

        ContactEntry(String l, String j) {
            label = l;
            jid = j;
        }
    }

    /**
     * Simple state enumeration
     */
    public enum LoadState {
        IDLE, LOADING, READY,
    }

    /* columns requested from the cursor */
    private static final String[] CONTACT_COLUMNS = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
    };

    /**
     * Static, so the same lock is used even after reset lets getInstance build a new loader.
     */
    private static Object LOCK = new Object();

    private DeviceInfo profile;
    private ContactStore rosterStore;
    private boolean cancelled;
    private HashMap<String, String> phoneByHash = null;

    private ConcurrentHashMap<String, ContactListener> listeners = new ConcurrentHashMap<>();
    private LoadState state = LoadState.IDLE;

    private ContactLoader(Context context) {
        super(context);

        AppLog.trace(tag);

        profile = DeviceInfo.getInstance(getContext());
        rosterStore = ContactStore.getInstance(getContext());
        cancelled = false;
    }

    private static volatile ContactLoader instance;

    /**
     * Double-checked locking on the volatile field; a context passed after the instance exists is
     * ignored.
     */
    public static ContactLoader getInstance(Context context) {
        ContactLoader result = instance;
        if (result == null) {
            synchronized (ContactLoader.class) {
                result = instance;
                if (result == null) {
                    result = new ContactLoader(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    public void addListener(ContactListener l) {
        // Listeners are keyed by getPrefs, so a second listener with the same key replaces the
        // first.
        listeners.put(l.getPrefs(), l);
    }

    public void cancel() {
        cancelled = true;
    }

    public void reset(String email, String password) {
        listeners.clear();
        cancelled = false;
        rosterStore.clearAll();
        clearContext();
        // Dropping the shared instance makes the next getInstance build a fresh loader with a new
        // context.
        instance = null;
    }

    @NonNull
    public ArrayList<Contact> getBuddies(boolean registeredOnly)
    {
        ArrayList<Contact> res = new ArrayList<>();

        ArrayList<Contact> all;
        try {
            all = rosterStore.getContacts();
        } catch (Exception e) {
            AppLog.error(tag, "Failed", e);
            return res;
        }

        // A contact counts as registered only once a presence track has been attached to it; with
        // registeredOnly false the store's own list is returned.
        if (registeredOnly) {
            for (Contact c : all) {
                if (c.getTrack() != null)
                    res.add(c);
            }
        } else
            res = all;

        return res;
    }

    @Nullable
    public Contact getContact(String jid) {
        return rosterStore.findContact(jid);
    }

    public LoadState getState()
    {
        return state;
    }

    /**
     * Listeners run synchronously on the calling thread, which during loadContacts is the thread
     * doing the queries.
     */
    private void setState(LoadState ns) {
        state = ns;
        for (Map.Entry<String, ContactListener> l : listeners.entrySet()) {
            l.getValue().onStateChanged(ns);
        }
    }

    @Nullable
    public final Contact updatePresence(@NonNull Presence p) {
        if (p != null) {
            synchronized (LOCK) {
                // Looks the contact up by the stanza's raw sender, while the stored track gets the
                // normalized jid built by BuddyPresence; an unknown sender returns null and
                // changes nothing.
                Contact c = rosterStore.findContact(p.getFrom());
                if (c != null) {
                    c.setTrack(new BuddyPresence(p.getFrom(), p));
                    rosterStore.updateContact(c);
                }
                return c;
            }
        }
        return null;
    }

    public ArrayList<ContactEntry> getEntries() {
        AppLog.trace(tag);
        ArrayList<ContactEntry> result = new ArrayList<>();
        synchronized (LOCK) {
            // RosterManager returns its cached presences unless that cache is empty, in which case
            // it rebuilds it from the roster. Only buddies matching a stored contact produce an
            // entry, labelled with the contact's name.
            ArrayList<BuddyPresence> pr = RosterManager.getInstance().getBuddies(false);
            if (pr == null || pr.size() <= 0)
                AppLog.warning(tag, "Buddies list is empty");
            else {
                for (BuddyPresence bp : pr)
                {
                    if (bp != null) {
                        Contact c = rosterStore.findContact(bp.jid);
                        if (c != null) {
                            c.setTrack(bp);

                            result.add(new ContactEntry(c.getName(), bp.jid));
                            rosterStore.updateContact(c);
                        }
                    }
                }
            }
        }
        return result;
    }

    public int loadContacts(@NonNull Context context) {
        // -1 tells the caller a load is already running and nothing was done.
        if (state == LoadState.LOADING)
            return -1;

        setState(LoadState.LOADING);

        ContentResolver cr = context.getContentResolver();

        Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_COLUMNS, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        // Both the null-cursor and empty cases go back to IDLE and reach the final return 0, so 0
        // covers both nothing loaded and no contacts.
        if (contacts == null) {
            AppLog.warning(tag, "Failed to get contacts!!");
            setState(LoadState.IDLE);
        }
        else if (contacts.getCount() == 0) {
            contacts.close();
            setState(LoadState.IDLE);
        }
        else {
            int loaded = 0;
            // A phone number equal to this id is treated as the device's own and skipped.
            String my_phone = DeviceInfo.getInstance(context).getUniqueId();
            synchronized (LOCK) {
                // The store is emptied first, so a load replaces rather than merges; presence
                // tracks come back only through getEntries or updatePresence.
                rosterStore.removeAll();
                phoneByHash = new HashMap<>();
                while (contacts.moveToNext()) {
                    String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    /* skip contacts without a name or with a name starting with '#' */
                    if (name == null || name.startsWith("#"))
                        continue;

                    int hasPhone = contacts.getInt(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasPhone > 0) {
                        int cid = Integer.valueOf(id);
                        Contact roster_contact = new Contact(cid);
                        roster_contact.setName(name);
                        Cursor phoneCursor = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id},
                                null
                        );
                        if (phoneCursor == null)
                            AppLog.warning(tag, "Unable to get data for " + id);
                        else {
                            while (phoneCursor.moveToNext()) {
                                String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                String phoneNo = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));

                                if (phoneNo != null && phoneNo.equals(my_phone)) {
                                    AppLog.info(tag, "this is mine, skip");
                                    continue;
                                }

                                // Only numbers that PhoneUtils accepts are kept, each converted to
                                // E.164 with the device's own phone number passed as reference.
                                if (PhoneUtils.isPhoneNumber(phoneNo)) {
                                    String normalizedPhone = PhoneUtils.toE164(tag, phoneNo, profile.getPhoneNumber());
                                    roster_contact.setAddressParts(number, normalizedPhone);
                                    // Deduplicates across the whole load by normalized number: if
                                    // two contacts share +15551234567, only the first met in name
                                    // order is stored. A contact with two distinct numbers is
                                    // passed to addContact once per number, each time with its
                                    // latest address parts, so loaded counts numbers rather than
                                    // people.
                                    if (!phoneByHash.containsKey(normalizedPhone)) {
                                        rosterStore.addContact(roster_contact);
                                        ++loaded;
                                        phoneByHash.put(normalizedPhone, number);
                                    }
                                }
                            }
                            phoneCursor.close();
                        }
                    }
                }
                contacts.close();

                // The map lives only for one load and is released while the lock is still held.
                phoneByHash.clear();
                phoneByHash = null;
            }
            // READY is set even when no number passed the filters, in which case 0 is returned.
            setState(LoadState.READY);
            return loaded;
        }
        return 0;
    }
}
