/*
 * Stores chat history entries in a single-table SQLite database and reads them all back in
 * insertion order. One shared instance creates the table when it is built. add writes one row and
 * encrypts the four text fields through the database helper. getAll returns every row ordered by
 * its autoincrement id and decodes the text columns through getStringColumn. Timestamps and the
 * two flags are stored as plain numbers.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Chat history: one entry per conversation, in the order the entries were added.
 */
public class HistoryStore extends SqlTable {
    /**
     * Declared volatile so that a thread which sees a non-null instance also sees it fully
     * constructed, as the double-checked locking in getInstance requires.
     */
    private static volatile HistoryStore instance;

    public static class HistoryEntry {
        public final long id;
        public final long timestamp;
        public final boolean system;
        /**
         * This is the only mutable field. Changing it in memory leaves the stored row as it was,
         * because the class offers no update.
         */
        public boolean dismissed;
        public final String label;
        /** name of the conversation's message database */
        public final String detail;
        public final String extra;
        /** display name */
        public final String note;

        public HistoryEntry(long id, long timestamp, boolean system, boolean dismissed, String label,
                            String detail, String extra, String note) {
            this.id = id;
            this.timestamp = timestamp;
            this.system = system;
            this.dismissed = dismissed;
            this.label = label;
            this.detail = detail;
            this.extra = extra;
            this.note = note;
        }
    }

    private HistoryStore(@NonNull Context ctx) {
        super(ctx);
        // The database takes the inherited tag as its name. createTable runs once per instance,
        // and the singleton keeps that to once.
        dbName = tag;
        tableName = "hh";
        dbHelper = new DatabaseHelper(getContext(), tag, 1, dbName);
        createTable();
    }

    public static HistoryStore getInstance(@NonNull Context context) {
        HistoryStore result = instance;
        if (result == null) {
            synchronized (HistoryStore.class) {
                // The field is read again under the lock, so two threads racing past the first
                // check still build only one store. Later callers get that store whatever context
                // they pass.
                result = instance;
                if (result == null) {
                    instance = result = new HistoryStore(context);
                }
            }
        }
        return result;
    }

    @Override
    protected void createTable() {
        SQLiteDatabase wdb = dbHelper.getWritableDb();
        if (wdb != null) {
            dbHelper.execSafely(wdb, "CREATE TABLE IF NOT EXISTS " + getTableName()
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, b INTEGER NOT NULL, s TINYINT(1) NOT NULL,"
                    + " d TINYINT(1) NOT NULL, l TEXT NOT NULL, t TEXT NOT NULL, x TEXT, n TEXT);");
            wdb.close();
        }
    }

    public void add(@NonNull HistoryEntry entry) {
        ContentValues values = new ContentValues();
        values.put("b", entry.timestamp);
        // Booleans are stored as 1 or 0, matching the == 1 test in getAll.
        values.put("s", entry.system ? 1 : 0);
        values.put("d", entry.dismissed ? 1 : 0);
        values.put("l", dbHelper.encryptValue(entry.label));
        values.put("t", dbHelper.encryptValue(entry.detail));
        // A null extra or note is written as an encrypted empty string, so these two columns never
        // hold SQL NULL from this method.
        values.put("x", dbHelper.encryptValue(entry.extra != null ? entry.extra : ""));
        values.put("n", dbHelper.encryptValue(entry.note != null ? entry.note : ""));
        insert(values);
    }

    @NonNull
    public ArrayList<HistoryEntry> getAll() {
        ArrayList<HistoryEntry> result = new ArrayList<>();
        // Because of AUTOINCREMENT, ids only grow, so ORDER BY _id always lists newer entries
        // after older ones.
        Cursor r = rawQuery("SELECT _id, b, s, d, l, t, x, n FROM " + getTableName() + " ORDER BY _id;");
        // A null cursor gives an empty list rather than an error.
        if (r != null) {
            while (r.moveToNext()) {
                result.add(new HistoryEntry(r.getLong(0), r.getLong(1), r.getInt(2) == 1, r.getInt(3) == 1,
                        getStringColumn(4, r, true, ""), getStringColumn(5, r, true, ""),
                        getStringColumn(6, r, true, ""), getStringColumn(7, r, true, "")));
            }
            r.close();
        }
        return result;
    }
}
