/*
 * Opens one SQLite file through SQLiteOpenHelper and hands callers their own counted references.
 * It also encrypts and decrypts column values with CipherHelper, using the tag as the key.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

/**
 * One database file. Tables are created by their SqlTable; string values are encrypted with the
 * tag as key.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final String tag;
    private final Context context;

    public DatabaseHelper(Context ctx, String tag, int version, String dbName) {
        super(ctx, dbName, null, version);
        this.tag = tag;
        this.context = ctx;
    }

    /**
     * For example, tableName("m", "42", true) gives "m_42_1".
     */
    public static String tableName(String tag, String contactId, boolean system) {
        return String.format(Locale.ENGLISH, "%s_%s_%d", tag, contactId, system ? 1 : 0);
    }

    /**
     * Tables come from SqlTable.createTable with IF NOT EXISTS, so neither creation nor a version
     * change runs anything here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getWritableDb() {
        try {
            // each caller closes its own reference: the helper's one keeps the file open for other threads
            SQLiteDatabase db = getWritableDatabase();
            db.acquireReference();
            return db;
        } catch (Exception e) {
            AppLog.error(tag, "failed", e);
            return null;
        }
    }

    /**
     * Same reference rule as getWritableDb: each caller closes what it receives, and null means
     * the database could not be opened.
     */
    public SQLiteDatabase getReadableDb() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            db.acquireReference();
            return db;
        } catch (Exception e) {
            AppLog.error(tag, "failed", e);
            return null;
        }
    }

    /**
     * Errors are logged and swallowed, so a failed CREATE shows up only when later queries fail.
     */
    public void execSafely(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            AppLog.error(tag, "failed: " + sql, e);
        }
    }

    public String encryptValue(String value) {
        // status messages carry no text: stored as ""
        return CipherHelper.encrypt(context, (value != null) ? value : "", tag);
    }

    /** Decrypts a value written by encryptValue; null stays null. */
    public String decryptValue(String value) {
        // getBytes uses the default charset, which leaves Base64's ASCII text unchanged; a value
        // stored from null comes back as "", not null.
        return (value == null) ? null : CipherHelper.decrypt(context, value.getBytes(), tag);
    }
}
