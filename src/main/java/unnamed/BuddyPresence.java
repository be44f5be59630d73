/*
 * Holds one buddy's normalized jid with its own Presence object, built anew from the source. It
 * converts to and from a small JSON object whose keys u, ps, pt and pm are shared by toJson and
 * the string constructor. isAvailable reduces the stored presence to a yes/no answer that follows
 * the same online modes RosterManager.toStatusCode uses.
 */
package unnamed;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Easy to use class to represent current buddy status
 */
public class BuddyPresence {

    /* log tag */
    private final String tag = this.getClass().getSimpleName();
    /* buddy jid, normalized */
    public final String jid;
    /* current presence, if any */
    public Presence presence;

    /**
     * Copy constructor
     * @param from source
     */
    public BuddyPresence(BuddyPresence from) {
        jid = from.jid;
        presence = from.presence != null ? new Presence(from.presence) : null;
    }

    /**
     * Constructor from a json source
     * @param json string with serialized jid and presence
     */
    public BuddyPresence(String json) {
        // The jid is read before the presence fields, so a record holding only "u" still yields a
        // jid. toJson writes such a record when there is no presence. The missing "pt" then
        // throws, is logged, and presence stays null. A record that is not valid JSON leaves jid
        // null.
        String _jid = null;
        try {
            JSONObject jo = new JSONObject(json);
            _jid = jo.getString("u");
            /* create presence */
            Presence.Type type = Presence.Type.fromString(jo.getString("pt"));

            presence = new Presence(type);
            presence.setMode(Presence.Mode.fromString(jo.getString("pm")));
            presence.setStatus(jo.getString("ps"));
        } catch (JSONException e) {
            AppLog.error(tag, "failed: " + json, e);
        }
        jid = _jid;
    }

    public BuddyPresence(String address, Presence p)
    {
        // Falls back to the raw address when normalization gives null or empty, so jid keeps a
        // value, only unnormalized.
        String _jid = BuddyIds.normalizeEmail(address);
        if (StringUtils.isNotEmpty(_jid))
            jid = _jid;
        else
            jid = address;

        presence = p != null ? new Presence(p) : null;
    }

    public boolean isAvailable()
    {
        // An unavailable type is false whatever the mode; otherwise only the four listed modes
        // count, so xa gives false.
        if (presence != null && presence.getType() != Presence.Type.unavailable)
        {
            switch (presence.getMode()) {
                case available: /* steady online */
                case dnd: /* do not disturb */
                case away: /* probably out of desk */
                case chat: /* need to chat */
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    public JSONObject toJson()
    {
        JSONObject res = new JSONObject();

        try {
            // A null jid is written as an empty string, which the string constructor reads back as
            // an empty jid.
            res.put("u", jid != null ? jid : "");
            // without a presence only the jid is written, and reading it back gives no presence
            if (presence != null) {
                res.put("ps", presence.getStatus() != null ? presence.getStatus() : "");
                res.put("pt", presence.getType().toString());
                res.put("pm", presence.getMode().toString());
            }
        } catch (JSONException e) {
            AppLog.error(tag, "failed: " + this.toString(), e);
        }

        return res;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
