/*
 * Base for tables kept through a DatabaseHelper. Subclasses set dbHelper, dbName and tableName in
 * their constructors and define createTable. This class runs raw queries, inserts, updates,
 * deletes and counts against getTableName(). Most failures are logged and turned into null, -1 or
 * 0 results instead of being thrown, and clearing the context closes the helper's database first.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class SqlTable extends ContextHolder {
	/**
	 * Set by the subclass constructor; every method here dereferences it.
	 */
	protected DatabaseHelper dbHelper;
	protected String dbName;
	protected String tableName;

	public SqlTable(@NonNull Context ctx) {
		super(ctx);
	}

	@Nullable
	protected Cursor rawQuery(StringBuilder query) {
		return rawQuery(query.toString());
	}

	@Nullable
	protected Cursor rawQuery(String query) {
		// Opens a readable database from the helper and leaves it open; the caller must close the
		// returned cursor.
		return query(null, query);
	}

	@Nullable
	protected Cursor query(@Nullable SQLiteDatabase db, @NonNull String query) {
		Cursor data = null;
		if (db == null) {
			db = dbHelper.getReadableDb();
		}
		if (db != null) {
			try {
				// An error leaves null, so callers must check the cursor before using it.
				data = db.rawQuery(query, null);
			} catch (Exception e) {
				AppLog.error(tag, "failed", e);
			}
		}

		return data;
	}

	/**
	 * inserts a row
	 *
	 * @param values data to insert
	 * @return row id
	 */
	public long insert(ContentValues values) {
		SQLiteDatabase wdb = dbHelper.getWritableDb();
		long result = -1;
		if (wdb != null) {
			try {
				// SQLiteDatabase.insert returns -1 on failure; corruption is logged and other
				// SQLite errors are ignored, and in both cases the result stays -1.
				result = wdb.insert(getTableName(), null, values);
			} catch (SQLiteDatabaseCorruptException e) {
				AppLog.error(tag, "corrupted", e);
			} catch (SQLiteException ignored) {
			}
			wdb.close();
		}
		if (result > 0) {
			AppLog.debug(tag, "success: " + result);
		} else {
			AppLog.warning(tag, "failed to add");
		}

		return result;
	}

	public void closeDatabase() {
		AppLog.trace(tag);
		dbHelper.close();
	}

	public void deleteAll() {
		SQLiteDatabase db = dbHelper.getWritableDb();
		if (db != null) {
			StringBuilder q = new StringBuilder();
			q.append("DELETE FROM ").append(getTableName());
			dbHelper.execSafely(db, q.toString());

			db.close();
		}
	}

	protected int update(int rowId, ContentValues values) {
		int result = 0;
		if (values == null) {
			AppLog.warning(tag, "empty values");
			return result;
		}

		SQLiteDatabase wdb = dbHelper.getWritableDb();
		if (wdb != null) {
			// A negative row id changes nothing and returns 0; otherwise the result is the number
			// of rows updated.
			if (rowId >= 0) {
				try {
					result = wdb.update(getTableName(), values, "_id=" + rowId, null);
				} catch (SQLiteDatabaseCorruptException e) {
					AppLog.error(tag, "corrupted", e);
				} catch (Exception e) {
					AppLog.error(tag, "failed", e);
				}
			}
			wdb.close();
		}

		return result;
	}

	public int count() {
		StringBuilder query = new StringBuilder();
		query.append("SELECT COUNT(*) FROM ").append(getTableName());

		int result = 0;
		SQLiteDatabase db = dbHelper.getReadableDb();
		if (db != null) {
			Cursor r = query(db, query.toString());
			if (r != null) {
				// COUNT(*) always returns exactly one row, so moveToFirst is not checked.
				r.moveToFirst();
				result = r.getInt(0);
				r.close();
			}

			db.close();
		}

		return result;
	}

	public final String getTableName() {
		return tableName;
	}

	protected abstract void createTable();

	/**
	 * Each of these helpers returns the default when reading the column throws.
	 */
	protected int getIntColumn(int column, Cursor r, int defaultValue) {
		int result;
		try {
			result = r.getInt(column);
		} catch (Exception e) {
			result = defaultValue;
		}

		return result;
	}

	protected long getLongColumn(int column, Cursor r, long defaultValue) {
		long result;
		try {
			result = r.getLong(column);
		} catch (Exception e) {
			result = defaultValue;
		}

		return result;
	}

	protected String getStringColumn(int column, Cursor r, boolean decrypt, String defaultValue) {
		String result;
		try {
			result = r.getString(column);
		} catch (Exception e) {
			result = defaultValue;
		}

		// With decrypt set, the value goes through dbHelper.decryptValue, as readMessage does
		// with stored columns.
		return decrypt ? dbHelper.decryptValue(result) : result;
	}

	@Override
	public void clearContext() {
		// The database is closed before the base class clears its context.
		closeDatabase();
		super.clearContext();
	}
}
