/*
 * Holds one chat message, text or location, and converts it between three forms: the wire string
 * built by serialize and read back by parse, the JSON inside that string, and a MapMarker record.
 * The static factories build outgoing messages through create, which qualifies a bare buddy id
 * with the server address. They then use the public type/text constructor, which gives each
 * message a random UUID and the current time. The stanza constructor rebuilds a received message
 * by running parse on its body. The wire form is "1#type#uid#json", where the JSON keeps text and
 * timestamp under "a", the place under "b", the state under "c" and the sent flag under "d". jid,
 * local and uid are fixed at construction, while the other fields change through setters or parse.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.UUID;

import locat.im.R;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements Serializable {
	private static final String TAG = ChatMessage.class.getSimpleName();

	/**
	 * State values for the "c" key and the state column; MessageTable.addMessage refuses to store
	 * a TYPE_TEXT message whose state is STATE_NEW.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_WHERE_YOU = 1;
	public static final int STATE_TRACK_START = 2;
	public static final int STATE_TRACK_STOP = 3;
	public static final int STATE_NEW = 6;

	public static final int TYPE_TEXT = 1;
	public static final int TYPE_LOCATION = 2;

	/**
	 * Delivery status values; MessageTable.markRead turns STATUS_SEEN and STATUS_NONE into
	 * STATUS_READ and leaves STATUS_NEW as it is, and countUnread counts STATUS_SEEN rows.
	 */
	public final static int STATUS_NOTHING = -1;
	public final static int STATUS_NONE = 0;
	public final static int STATUS_NEW = 1;
	public final static int STATUS_SEEN = 2;
	public final static int STATUS_READ = 3;

	private final String jid;
	/**
	 * True for messages built through the public type/text constructor and false for stanza
	 * messages; MessageTable stores it as 1 or 2.
	 */
	private final boolean local;
	private final String uid;
	@Nullable
	private PlaceData location;
	private String text = null;
	private long timestamp;
	private int state = STATE_NONE;
	private int type = 0;
	private int status = STATUS_NOTHING;
	private boolean read;
	private boolean sent;

	/**
	 * Builds an outgoing message with a new random uid, the current time, no location and
	 * STATE_NONE; source passes through BuddyIds.normalizeKey before it is stored as the jid.
	 */
	public ChatMessage(int type, String source, String text, boolean sent, int status) {
		super();
		this.type = type;
		local = true;
		uid = newUid();
		this.text = text;
		timestamp = System.currentTimeMillis();
		this.jid = BuddyIds.normalizeKey(source);
		this.state = STATE_NONE;
		this.sent = sent;
		this.status = status;
		this.read = false;
	}

	/**
	 * Restores every field from stored values as given, without generating a uid or normalizing
	 * the jid; read always starts false.
	 */
	private ChatMessage(int type, String uid, boolean local, String jid, long time, String message, PlaceData location,
	                    int state, boolean sent, int status) {
		super();
		this.type = type;
		this.local = local;
		this.uid = uid;
		this.text = message;
		this.timestamp = time;
		this.jid = jid;
		this.location = location;
		this.state = state;
		this.sent = sent;
		this.status = status;
		this.read = false;
	}

	/**
	 * creates a message from a received stanza
	 *
	 * @param msg   message object
	 * @param sent  sent flag
	 */
	public ChatMessage(Message msg, boolean sent) {
		super();
		// Messages from a stanza are never local; the sent argument is stored as given, and parse
		// may overwrite it from key "d".
		this.local = false;
		this.jid = BuddyIds.normalizeKey(msg.getFrom());
		this.uid = msg.getStanzaId();
		// TYPE_LOCATION stays only when the body has fewer than four '#' fields; otherwise parse
		// replaces it with the parsed type, or 0 if that field is not a number.
		this.type = TYPE_LOCATION;
		this.sent = sent;
		this.status = STATUS_SEEN;
		this.read = false;

		// parse first resets text to the whole body, so a body that is not in the wire form still
		// keeps its raw text.
		parse(msg.getBody());
	}

	public ChatMessage(int type, String messageId, boolean local, String jid, long timestamp, String text, String json,
	                   int state,
	                   boolean sent, int status) {
		// A null json leaves location null; otherwise PlaceData parses the string.
		this(type, messageId, local, jid, timestamp, text, (json != null) ? new PlaceData(json) : null, state, sent,
				status);
	}

	/**
	 * initializes new message
	 *
	 * @return initialized object
	 */
	@NonNull
	public static ChatMessage createNew(@NonNull Context context, @NonNull String buddyId) {
		// The text "new" together with STATE_NEW makes a TYPE_TEXT placeholder, which
		// MessageTable.addMessage skips.
		ChatMessage result = create(context, buddyId, TYPE_TEXT,
				"new", false);
		result.setState(STATE_NEW);

		return result;
	}

	@NonNull
	public static ChatMessage createWithLocation(@NonNull Context context, @NonNull String buddyJid,
	                                             @NonNull String id,
	                                             @Nullable Location location,
	                                             String locationData, boolean sent) {

		// A null id falls back to the localized im_here string as the text; without a Location no
		// PlaceData is attached, so locationData is then dropped as well.
		ChatMessage result = create(context, buddyJid, TYPE_LOCATION,
				(id == null ? context.getString(R.string.im_here) : id),
				sent);
		if (location != null) {
			result.setLocation(new PlaceData(locationData, location.getLatitude(), location.getLongitude()));
		}

		return result;
	}

	/**
	 * initializes new message
	 *
	 * @return initialized object
	 */
	@NonNull
	public static ChatMessage createWhereAreYou(@NonNull Context context, @NonNull String buddyId) {
		ChatMessage result = create(context, buddyId, TYPE_TEXT,
				context.getString(R.string.where_are_you),
				false);
		result.setState(STATE_WHERE_YOU);

		return result;
	}

	/**
	 * initializes new message
	 *
	 * @return initialized object
	 */
	public static ChatMessage createWithStatus(Context context, String buddyId, boolean start, boolean wasRead) {
		// The text stays null, so toJson writes no "a1" key; start picks STATE_TRACK_START or
		// STATE_TRACK_STOP.
		ChatMessage result = create(context, buddyId, TYPE_TEXT,
				null, false);
		result.setState(start ? STATE_TRACK_START : STATE_TRACK_STOP);

		return result;
	}

	/**
	 * initializes new message
	 *
	 * @return initialized object
	 */
	@NonNull
	public static ChatMessage create(@NonNull Context context, @NonNull String buddyId, int type,
	                                 @Nullable String message, boolean sent) {
		// An id without '@' is passed to BuddyIds.qualify together with the server address from
		// RemoteSettings before the message is built.
		if (!buddyId.contains("@")) {
			buddyId = BuddyIds.qualify(buddyId, RemoteSettings.getInstance(context).getServerAddress());
		}
		ChatMessage msg = new ChatMessage(type, buddyId, message, sent, STATUS_NONE);
		msg.setTimestamp(System.currentTimeMillis());

		return msg;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isRead() {
		return read;
	}

	public String getText() {
		return text;
	}

	public void setText(String str) {
		this.text = str;
	}

	public final String getUid() {
		return this.uid;
	}

	public final PlaceData getLocation() {
		return location;
	}

	public void setLocation(PlaceData data) {
		this.location = data;
	}

	public final String getJid() {
		return this.jid;
	}

	public String getName() {
		return BuddyIds.normalizeEmail(this.jid);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long time) {
		timestamp = time;
	}

	public boolean isLocal() {
		return local;
	}

	public int getState() {
		return this.state;
	}

	public void setState(int s) {
		this.state = s;
	}

	public int getType() {
		return this.type;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int i) {
		this.status = i;
	}

	public boolean isSent() {
		return sent;
	}

	@NonNull
	protected String newUid() {
		// Called from the public constructor, so each message built there gets a fresh random UUID
		// string.
		return UUID.randomUUID().toString();
	}

	/**
	 * encode to json object
	 *
	 * @return json
	 */
	@NonNull
	public final JSONObject toJson() {
		// "a1" is written only for non-null text and "a2" only for a timestamp above zero; "b" is
		// the place JSON or an empty object, "c" is left out for STATE_NONE, and "d" always
		// carries the sent flag. On a JSONException the partial object is dropped and an empty one
		// is returned.
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			if (text != null) {
				data.put("a1", text);
			}
			if (timestamp > 0) {
				data.put("a2", timestamp);
			}

			json.put("d", sent);
			json.put("a", data);
			json.put("b", (location != null) ? location.toJson() : new JSONObject());
			if (state != STATE_NONE) {
				json.put("c", state);
			}
		} catch (JSONException e) {
			AppLog.error(TAG, "failed", e);
			json = new JSONObject();
		}

		return json;
	}

	/**
	 * fills data fields
	 *
	 * @param encoded encoded message
	 */
	public void parse(@NonNull String encoded) {
		// Text becomes the whole input, the time becomes now, the location is cleared and the
		// state becomes STATE_NONE, so every early return below leaves a plain text message.
		reset(encoded, STATE_NONE);

		final String delims = "#";
		// Example: "1#2#abc#{"a":{}}" splits into "1", "2", "abc" and the JSON.
		String[] parts = encoded.split(delims, 4);
		// At least four fields are needed: version, type, uid, JSON; the JSON is the whole rest,
		// so a '#' in the text stays in it.
		if ((parts == null) || (parts.length <= 3)) {
			return;
		}

		// versions
		int version = STATE_NONE;
		// type is cleared before parsing, so an unreadable type field leaves 0 and the check below
		// returns with only the reset fields.
		type = STATE_NONE;
		try {
			version = Integer.valueOf(parts[0]);
		} catch (Exception e) {
			AppLog.error(TAG, "failed", e);
		}
		try {
			type = Integer.valueOf(parts[1]);
		} catch (Exception e) {
			AppLog.error(TAG, "failed", e);
		}
		// Zero means the field was missing or not a number; the uid field parts[2] is not read
		// here, since uid comes from the stanza id.
		if ((version == STATE_NONE) || (type == STATE_NONE)) {
			return;
		}

		String data = parts[3];
		JSONObject json;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			AppLog.error(TAG, "failed", e);
			// Invalid JSON keeps only the JSON part as text, dropping the version, type and uid
			// fields from it.
			reset(data, STATE_NONE);

			return;
		}
		// A missing "d" gives false and replaces the sent flag passed to the constructor.
		sent = JsonUtils.getBoolean(TAG, json, "d", false);
		if (json.has("a")) {
			JSONObject dets;
			try {
				dets = json.getJSONObject("a");
			} catch (JSONException e) {
				AppLog.error(TAG, "failed", e);
				dets = null;
				// An "a" that is not an object gives empty text and the current time; a missing
				// "a" keeps the whole encoded string from reset as text.
				text = "";
				timestamp = System.currentTimeMillis();
			}
			if (dets != null) {
				text = JsonUtils.getString(TAG, dets, "a1", "");
				// A missing "a1" or "a2" defaults to empty text or the current time.
				timestamp = JsonUtils.getLong(TAG, dets, "a2", System.currentTimeMillis());
			}
		}
		// A "b" that is absent or not an object leaves no location.
		if (json.has("b")) {
			JSONObject placeJson;
			try {
				placeJson = json.getJSONObject("b");
			} catch (JSONException e) {
				AppLog.error(TAG, "failed", e);
				placeJson = null;
			}
			if (placeJson != null) {
				location = new PlaceData(placeJson);
			} else {
				location = null;
			}
		} else {
			location = null;
		}
		if (json.has("c")) {
			// A missing "c" falls back to STATE_NONE, the same value toJson leaves out.
			state = JsonUtils.getInt(TAG, json, "c", STATE_NONE);
		} else {
			state = STATE_NONE;
		}
	}

	private void reset(@NonNull String message, int state) {
		this.text = message;
		this.timestamp = System.currentTimeMillis();
		this.location = null;
		this.state = state;
	}

	@NonNull
	public String serialize() {
		// The version is always 1 and the uid sits between the type and the JSON, matching the
		// fields parse splits; type 2 with uid u1 gives "1#2#u1#{...}".
		return "1#" + type + "#" + getUid() + "#" + toJson().toString();
	}

	/**
	 * converts to a map marker record
	 *
	 * @return map marker
	 */
	@NonNull
	public MapMarker toRecord() {
		// The fourth argument is always an empty string; the remaining fields are handed over as
		// they are.
		return new MapMarker(
				local,
				text,
				jid,
				"",
				location,
				timestamp,
				state,
				sent,
				status);
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
