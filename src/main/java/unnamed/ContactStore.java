/*
 * Keeps the phone's contacts in the SQLite table "cs" of its own database, behind a lazily created
 * singleton. Column k holds the normalised buddy id in plain text for lookups, while name, address
 * parts and presence are stored encrypted through DatabaseHelper and read back by readContact.
 * Writers and readers each take and close their own database reference.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * The phone's contacts that have an address, each with its presence, keyed by its buddy id
 * normalised with BuddyIds.normalizeKey (so a buddy id, a bare or a full JID find it).
 */
public class ContactStore extends SqlTable {
    private static volatile ContactStore instance;
    /**
     * The order must match the indexes readContact uses: n=0, y=1, q=2, al=3, ac=4, tr=5.
     */
    private static final String COLUMNS = "n, y, q, al, ac, tr";

    private ContactStore(@NonNull Context ctx) {
        super(ctx);
        dbName = tag;
        tableName = "cs";
        dbHelper = new DatabaseHelper(getContext(), tag, 1, dbName);
        createTable();
    }

    public static ContactStore getInstance(@NonNull Context context) {
        // Double-checked locking on the volatile field builds one instance even when several
        // threads ask first.
        ContactStore result = instance;
        if (result == null) {
            synchronized (ContactStore.class) {
                result = instance;
                if (result == null) {
                    instance = result = new ContactStore(context);
                }
            }
        }
        return result;
    }

    @Override
    protected void createTable() {
        SQLiteDatabase wdb = dbHelper.getWritableDb();
        if (wdb != null) {
            // k is NOT NULL, so inserting a contact whose address gives no key fails; that is why
            // addContact needs an address.
            dbHelper.execSafely(wdb, "CREATE TABLE IF NOT EXISTS " + getTableName()
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, k TEXT NOT NULL, n TEXT, y INTEGER NOT NULL,"
                    + " q INTEGER NOT NULL, al TEXT, ac TEXT, tr TEXT);");
            wdb.close();
        }
    }

    private ContentValues toValues(Contact c) {
        ContentValues values = new ContentValues();
        // The key stays in plain text because the random prefix of encrypted values would never
        // match a "k = ?" lookup.
        values.put("k", BuddyIds.normalizeKey(c.getAddressText()));
        values.put("n", encrypt(c.getName()));
        values.put("y", c.getContactId());
        values.put("q", c.getSequence());
        values.put("al", encrypt(c.getAddress().label));
        values.put("ac", encrypt(c.getAddress().code));
        // A contact without a track is stored with a null tr, and readContact gives it back with
        // no track.
        values.put("tr", (c.getTrack() != null) ? encrypt(c.getTrack().toJson().toString()) : null);
        return values;
    }

    private String encrypt(String value) {
        return (value != null) ? dbHelper.encryptValue(value) : null;
    }

    private Contact readContact(Cursor r) {
        // The contact id comes from column y (index 1).
        Contact c = new Contact(r.getInt(1));
        c.setName(getStringColumn(0, r, true, null));
        c.setSequence(r.getInt(2));
        c.setAddress(new Address(getStringColumn(3, r, true, null), getStringColumn(4, r, true, null)));
        String track = getStringColumn(5, r, true, null);
        c.setTrack((track != null) ? new BuddyPresence(track) : null);
        return c;
    }

    /** Adds a contact; it must have an address. */
    public void addContact(@NonNull Contact c) {
        insert(toValues(c));
    }

    /** Saves the contact's name, type, sequence and presence over the stored one with its id. */
    public void updateContact(@NonNull Contact c) {
        SQLiteDatabase wdb = dbHelper.getWritableDb();
        if (wdb != null) {
            // Rows are matched by the address key, so every row with that key is overwritten, and
            // a contact whose address changed matches nothing and is not saved.
            wdb.update(getTableName(), toValues(c), "k = ?", new String[]{BuddyIds.normalizeKey(c.getAddressText())});
            wdb.close();
        }
    }

    @Nullable
    public Contact findContact(String id) {
        String key = BuddyIds.normalizeKey(id);
        // A null key returns null without opening the database.
        SQLiteDatabase db = (key != null) ? dbHelper.getReadableDb() : null;
        if (db == null) {
            return null;
        }
        Contact result = null;
        // With duplicate keys, the oldest row by _id wins.
        Cursor r = db.rawQuery("SELECT " + COLUMNS + " FROM " + getTableName() + " WHERE k = ? ORDER BY _id LIMIT 1;",
                new String[]{key});
        if (r.moveToFirst()) {
            result = readContact(r);
        }
        r.close();
        db.close();
        return result;
    }

    @NonNull
    public ArrayList<Contact> getContacts() {
        ArrayList<Contact> result = new ArrayList<>();
        // Contacts come back in insertion order; when the query fails, the result is an empty
        // list.
        Cursor r = rawQuery("SELECT " + COLUMNS + " FROM " + getTableName() + " ORDER BY _id;");
        if (r != null) {
            while (r.moveToNext()) {
                result.add(readContact(r));
            }
            r.close();
        }
        return result;
    }

    /** Removes every contact (before the phone's contacts are loaded again). */
    public void removeAll() {
        deleteAll();
    }

    /** Removes every contact and closes the database (on an account reset). */
    public void clearAll() {
        // Unlike removeAll, this also closes the database.
        deleteAll();
        closeDatabase();
    }
}
