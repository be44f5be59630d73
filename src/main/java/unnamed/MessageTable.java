/*
 * Stores and reads one contact's chat messages, mapping ChatMessage fields to single-letter
 * columns and back, with columns in the order _id, a, b, d, g, j, h, c, e, f, k. The first
 * addMessage on an instance also checks that HistoryStore has an entry for the contact. It creates
 * one if none matches and returns true only in that case. Reads go through SqlTable.rawQuery and
 * are ordered by timestamp, which has its own index. Write methods open the writable database from
 * the helper and close it when done.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import locat.im.R;

import org.json.JSONObject;

/**
 * Messages for one contact, in table "hc" of that contact's own database. String columns go
 * through encryptValue on write and decryptValue on read.
 */
public class MessageTable extends SqlTable {
	/**
	 * readMessage reads columns by position, so these must keep the order used in createTable.
	 */
	private final String uidColumn = "a";
	private final String timestampColumn = "b";
	private final String localColumn = "d";
	private final String typeColumn = "g";
	private final String sentColumn = "j";
	private final String stateColumn = "h";
	private final String jidColumn = "c";
	private final String textColumn = "e";
	private final String extraColumn = "f";
	private final String statusColumn = "k";
	/**
	 * contact is the raw id compared with history labels; synced turns true once addMessage has
	 * checked the history, so later inserts skip that check.
	 */
	private String contact;
	private String displayName;
	private boolean synced;
	private boolean service;

	/**
	 * This constructor uses prefix directly as the database name and resolves the display name
	 * through ContactLoader at once.
	 */
	public MessageTable(Context ctx, String contactId, String prefix) {
		super(ctx);
		contact = contactId;
		dbName = prefix;
		tableName = "hc";
		dbHelper = new MessageDbHelper(getContext(), 1, dbName);
		resolveDisplayName();

		createTable();
	}

	public MessageTable(@NonNull Context ctx, String contactId, boolean system) {
		super(ctx);
		this.service = system;
		this.contact = contactId;
		// The database name is derived from the contact id and the system flag, so each contact
		// gets its own database.
		this.dbName = DatabaseHelper.tableName(tag, contactId, system);
		tableName = "hc";
		// A service table gets the ui_service label up front; otherwise displayName stays null
		// until resolveDisplayName runs.
		this.displayName = system ? ctx.getResources().getString(R.string.ui_service) : null;

		dbHelper = new MessageDbHelper(ctx, 1, dbName);
		synced = false;

		createTable();
	}

	public final String getContact() {
		return contact;
	}

	/**
	 * Caches the first result: the contact's name from ContactLoader, else the service label or
	 * the phone form of the id, else an empty string when that lookup throws.
	 */
	public final String resolveDisplayName() {
		if (displayName == null) {
			Contact ct = ContactLoader.getInstance(getContext()).getContact(contact);
			if (ct != null) {
				displayName = ct.getName();
			} else {
				try {
					displayName = service ? getContext().getResources().getString(R.string.ui_service) :
							BuddyIds.buddyIdToPhone(tag, contact);
				} catch (Exception e) {
					AppLog.error(tag, "Failed", e);
					displayName = "";
				}
			}
		}

		return displayName;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	protected void createTable() {
		// IF NOT EXISTS on both the table and the index lets this run on every construction
		// without changing an existing schema.
		SQLiteDatabase wdb = dbHelper.getWritableDb();
		if (wdb != null) {
			StringBuilder q = new StringBuilder();
			q.append("CREATE TABLE IF NOT EXISTS ").append(getTableName());
			q.append(" (");
			q.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
			q.append(", ").append(uidColumn).append(" VARCHAR(128) NOT NULL");
			q.append(",").append(timestampColumn).append(" INTEGER NOT NULL");
			q.append(", ").append(localColumn).append(" TINYINT(1) NOT NULL");
			q.append(", ").append(typeColumn).append(" TINYINT(1) NOT NULL");
			q.append(",").append(sentColumn).append(" TINYINT(1) NOT NULL");
			q.append(",").append(stateColumn).append(" TINYINT(1) NOT NULL");

			q.append(",").append(jidColumn).append(" VARCHAR(64) NOT NULL");
			q.append(",").append(textColumn).append(" TEXT NOT NULL");
			// Only the extra column accepts null; it holds the encrypted place JSON.
			q.append(",").append(extraColumn).append(" TEXT");
			q.append(",").append(statusColumn).append(" TINYINT(1) NOT NULL");

			q.append(");");

			dbHelper.execSafely(wdb, q.toString());

			// index
			q = new StringBuilder();
			q.append("CREATE INDEX IF NOT EXISTS ");
			q.append(getTableName()).append("_ts_idx0");
			q.append(" ON ").append(getTableName());
			q.append(" (").append(timestampColumn).append(");");
			dbHelper.execSafely(wdb, q.toString());

			wdb.close();
		} else {
			AppLog.warning(tag, "failed to create");
		}
	}

	/**
	 * inserts message
	 *
	 * @param msg message to insert
	 * @return true if a new history entry was created
	 */
	public boolean addMessage(@NonNull ChatMessage msg) {
		boolean result = false;
		if (msg == null) {

			return result;
		}
		// A message without a uid is not stored.
		if (StringUtils.isEmpty(msg.getUid())) {
			return result;
		}

		// The placeholder from ChatMessage.createNew is never stored.
		if ((msg.getType() == ChatMessage.TYPE_TEXT) && (msg.getState() == ChatMessage.STATE_NEW)) {
			return result;
		}

		// Runs until one history check completes; if HistoryStore cannot be obtained, nothing is
		// inserted and the check is tried again on the next call.
		if (!synced) {
			resolveDisplayName();

			HistoryStore hst;
			try {
				hst = HistoryStore.getInstance(getContext());
			} catch (Exception e) {
				AppLog.error(tag, "Failed", e);
				return false;
			}
			// true while no history entry for this contact exists
			boolean missing = true;
			for (HistoryStore.HistoryEntry he : hst.getAll()) {
				// History labels are compared to the contact id after trimming, and null entries
				// are skipped.
				if ((he == null) || (!he.label.trim().equals(contact))) {
					continue;
				}
				missing = false;
				break;
			}
			if (missing) {
				// The new entry carries the service flag, the contact id, the database name and
				// the display name resolved above.
				HistoryStore.HistoryEntry h = new HistoryStore.HistoryEntry(
						-1, System.currentTimeMillis(),
						service, true, contact, dbName, "", displayName);
				hst.add(h);
				result = true;
			}

			synced = true;
		}

		ContentValues values = toValues(msg);
		// The row is inserted whether or not a history entry was created; the return value reports
		// only the history entry.
		insert(values);

		return result;
	}

	private ContentValues toValues(ChatMessage msg) {
		ContentValues result = new ContentValues();

		result.put(uidColumn, dbHelper.encryptValue(msg.getUid()));
		result.put(timestampColumn, msg.getTimestamp());
		// local is stored as 1 or 2, and readMessage treats any value other than 1 as false.
		result.put(localColumn, msg.isLocal() ? 1 : 2);
		result.put(typeColumn, msg.getType());
		result.put(sentColumn, msg.isSent() ? 1 : 0);
		result.put(stateColumn, msg.getState());

		result.put(jidColumn, dbHelper.encryptValue(msg.getJid()));
		result.put(textColumn, dbHelper.encryptValue(msg.getText()));

		PlaceData loc = msg.getLocation();
		// A message without a place stores the encrypted text "{}" rather than null.
		JSONObject json = (loc != null) ? loc.toJson() : new JSONObject();
		result.put(extraColumn, dbHelper.encryptValue(json.toString()));

		result.put(statusColumn, msg.getStatus());

		return result;
	}

	private ChatMessage readMessage(Cursor r) {
		ChatMessage result = null;
		if (r.getCount() > 0) {
			try {
				// Column 0 is _id, read and discarded; columns 1 to 10 follow createTable's order.
				r.getInt(0);
				final String uid = dbHelper.decryptValue(r.getString(1));
				final long time = r.getLong(2);
				final boolean local = r.getInt(3) == 1;
				final int type = r.getInt(4);
				final boolean sent = r.getInt(5) == 1;
				final int state = r.getInt(6);

				final String jid = dbHelper.decryptValue(r.getString(7));
				final String text = dbHelper.decryptValue(r.getString(8));
				final String json = dbHelper.decryptValue(r.getString(9));
				final int status = r.getInt(10);

				result = new ChatMessage(type, uid, local, jid, time, text, json, state, sent, status);
				// The location is rebuilt from the same JSON and the timestamp set from the row
				// again after construction.
				result.setLocation(new PlaceData(json));
				result.setTimestamp(time);
			} catch (Exception e) {
				AppLog.error(tag, "failed", e);
			}
		} else {
			AppLog.warning(tag, "empty cursor");
		}

		return result;
	}

	/**
	 * read messages in database ordered by time
	 *
	 * @param limit maximum count, all when not positive
	 * @return message list
	 */
	public ArrayList<ChatMessage> getMessages(int limit) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM ").append(getTableName());
		query.append(" ORDER BY ").append(timestampColumn).append(" ASC ");
		// A limit of 0 or less reads every row; because the order is ascending, a limit of 20
		// keeps the 20 oldest messages.
		query.append((limit > 0) ? (" LIMIT " + limit) : "").append(";");

		ArrayList<ChatMessage> result = new ArrayList<>();
		Cursor r = rawQuery(query);
		if (r != null) {
			if (r.moveToFirst()) {
				do {
					ChatMessage msg = readMessage(r);
					if (msg != null) {
						result.add(msg);
					} else {
						AppLog.warning(tag, "got bad data");
					}
				} while (r.moveToNext());
			}

			r.close();
		}
		AppLog.verbose(tag, "[" + getTableName() + "] count=" + result.size());

		return result;
	}

	public int countUnread() {
		SQLiteDatabase db = dbHelper.getReadableDb();
		int result = 0;
		// Counts rows whose status is STATUS_SEEN, the status the stanza constructor gives
		// received messages.
		if (db != null) {
			long s = DatabaseUtils.queryNumEntries(db, getTableName(),
					statusColumn + "=?", new String[]{String.valueOf(ChatMessage.STATUS_SEEN)}
			);
			result = (int) s;
			db.close();
		}

		return result;
	}

	public void markRead() {
		StringBuilder query = new StringBuilder();
		query.append("UPDATE ").append(getTableName());
		// The CASE turns SEEN and NONE into READ and keeps NEW and READ unchanged.
		query.append(" SET ").append(statusColumn).append(" = CASE ").append(statusColumn).append(" ");
		query.append("WHEN ").append(ChatMessage.STATUS_SEEN).append(" THEN ").append(ChatMessage.STATUS_READ).append(" ");
		query.append("WHEN ").append(ChatMessage.STATUS_NEW).append(" THEN ").append(ChatMessage.STATUS_NEW).append(" ");
		query.append("WHEN ").append(ChatMessage.STATUS_NONE).append(" THEN ").append(ChatMessage.STATUS_READ).append(" ");
		query.append("WHEN ").append(ChatMessage.STATUS_READ).append(" THEN ").append(ChatMessage.STATUS_READ).append(" ");
		query.append("END;");

		SQLiteDatabase wdb = dbHelper.getWritableDb();
		if (wdb != null) {
			dbHelper.execSafely(wdb, query.toString());

			wdb.close();
		}
	}

	public long getLatestTime() {
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM ").append(getTableName());
		query.append(" ORDER BY ").append(timestampColumn).append(" DESC LIMIT 1;");

		// Only the newest row is read; -1 means the table is empty or that row could not be read.
		long result = -1;
		Cursor r = rawQuery(query);
		if (r != null) {
			if (r.moveToFirst()) {
				do {
					ChatMessage msg = readMessage(r);
					if ((msg != null) && (result == -1)) {
						result = msg.getTimestamp();
					} else {
						AppLog.info(tag, "got bad data, rec=" + msg);
					}
				} while (r.moveToNext());
			}

			r.close();
		}

		return result;
	}

	class MessageDbHelper extends DatabaseHelper {
		public MessageDbHelper(Context ctx, int version, String dbName) {
			// Binds the helper to this table's tag and the given database name at schema version
			// 1.
			super(ctx, tag, version, dbName);
		}
	}
}
