/*
 * Keeps one row of tracking state per contact in its own SQLite table and maps rows to and from
 * ChatState objects. Rows are found by the normalised contact key, stored in a UNIQUE column next
 * to the encrypted original label. findRecord reads one row, insert stamps both times and writes a
 * new row, and add chooses between insert and an update by row id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Per-contact tracking state (ChatState records), keyed by the contact id normalised with
 * BuddyIds.normalizeKey, so a buddy id and its JID find the same record. A record's
 * lastMessageId is its row id.
 */
public class NotificationStore extends SqlTable {

    public NotificationStore(@NonNull Context ctx) {
        super(ctx);
        dbName = tag;
        tableName = "ns";
        dbHelper = new DatabaseHelper(getContext(), tag, 1, dbName);
        createTable();
    }

    @Override
    protected void createTable() {
        SQLiteDatabase wdb = dbHelper.getWritableDb();
        if (wdb != null) {
            dbHelper.execSafely(wdb, "CREATE TABLE IF NOT EXISTS " + getTableName()
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, k TEXT NOT NULL UNIQUE, l TEXT NOT NULL,"
                    + " c INTEGER NOT NULL, u INTEGER NOT NULL, v INTEGER NOT NULL, p INTEGER NOT NULL,"
                    + " m INTEGER NOT NULL);");
            wdb.close();
        }
    }

    @Nullable
    public ChatState findRecord(String id) {
        String key = BuddyIds.normalizeKey(id);
        // A key that normalises to null returns null before any database is opened.
        SQLiteDatabase db = (key != null) ? dbHelper.getReadableDb() : null;
        if (db == null) {
            return null;
        }
        ChatState result = null;
        Cursor r = db.rawQuery("SELECT _id, l, c, u, v, p, m FROM " + getTableName() + " WHERE k = ?;",
                new String[]{key});
        if (r.moveToFirst()) {
            result = new ChatState();
            // The row id is kept as lastMessageId, and add later passes it to update.
            result.lastMessageId = r.getInt(0);
            result.label = getStringColumn(1, r, true, "");
            result.createdAt = r.getLong(2);
            result.updatedAt = r.getLong(3);
            result.trackMode = r.getInt(4);
            result.pendingCount = r.getInt(5);
            result.friendType = r.getInt(6);
        }
        // Cursor and database are both closed before returning, so the caller gets a plain object
        // with no open handle.
        r.close();
        db.close();
        return result;
    }

    /** Adds a new record; its lastMessageId becomes the row id. */
    public void insert(@NonNull ChatState record) {
        record.createdAt = record.updatedAt = System.currentTimeMillis();
        long id = insert(toValues(record));
        // Only a positive row id is copied into the record; otherwise lastMessageId keeps its
        // previous value.
        if (id > 0) {
            record.lastMessageId = (int) id;
        }
    }

    /** Saves the record's changes to its stored record, or inserts it when there is none. */
    public void add(@NonNull ChatState record) {
        ChatState stored = findRecord(record.label);
        if (stored == null) {
            insert(record);
        } else {
            record.updatedAt = System.currentTimeMillis();
            // Every column is rewritten from the passed record, including createdAt, so the stored
            // creation time becomes whatever this record holds.
            update(stored.lastMessageId, toValues(record));
        }
    }

    private ContentValues toValues(ChatState record) {
        ContentValues values = new ContentValues();
        // The key is derived from the label on every write, so an update with a changed label also
        // moves the row to the new key.
        values.put("k", BuddyIds.normalizeKey(record.label));
        values.put("l", dbHelper.encryptValue(record.label));
        values.put("c", record.createdAt);
        values.put("u", record.updatedAt);
        values.put("v", record.trackMode);
        values.put("p", record.pendingCount);
        values.put("m", record.friendType);
        return values;
    }
}
