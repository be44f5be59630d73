/*
 * Tracks the XMPP roster of one connection: it keeps a map of buddy presences, answers
 * subscription requests and sends this client's own presence to buddies. attachConnection must run
 * first. It loads the roster, switches subscriptions to manual handling and registers this object
 * as roster listener. Roster callbacks then keep the presence map current and forward every
 * presence change to registered PresenceListeners. getBuddies fills the map on demand, and the
 * send helpers all go through sendPresence, which qualifies the target and needs a connection. One
 * process-wide instance comes from getInstance and is emptied by dispose.
 */
package unnamed;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garvodor.exception.HNonFatalConnectionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;

/**
 * Roster manager, handles connection with server if available and
 * monitors buddies presences.
 */
public class RosterManager implements RosterListener, RosterLoadedListener {

    /**
     * Presence listener
     */
    public interface PresenceListener {
        String getPrefs();
        void onPresence(Presence presence);
    }

    /* Base tag for logging */
    private final String logTag = this.getClass().getSimpleName();

    /* Roster state */
    enum RosterState {
        EMPTY,
        NOT_READY,
        LOADING,
        READY,
    }

    /* link to current roster */
    private Roster roster;
    /* link to the connection */
    private XMPPConnection connection;
    /* local buddies map */
    private Map<String, BuddyPresence> presences = new ConcurrentHashMap<>();
    /* true if manager was initialized */
    private boolean initialized = false;
    /* list of listeners */
    private ArrayList<PresenceListener> listeners = new ArrayList<>();
    /* current roster state status */
    private RosterState rosterState = RosterState.EMPTY;

    /**
     * Base constructor
     */
    private RosterManager() {
    }

    private static volatile RosterManager instance;

    /**
     * Double-checked lazy creation; the constructor takes no connection, so the instance does
     * roster work only after attachConnection.
     */
    public static RosterManager getInstance() {
        RosterManager result = instance;
        if (result == null) {
            synchronized (RosterManager.class) {
                result = instance;
                if (result == null) {
                    result = new RosterManager();
                    instance = result;
                }
            }
        }
        return result;
    }

    @Override
    public void onRosterLoaded(Roster roster) {
        AppLog.trace(logTag);
    }

    public void addListener(@NonNull PresenceListener pl) {
        synchronized (listeners) {
            // Listeners are unique by getPrefs: one whose key is already present replaces the old
            // listener at the same position; otherwise it is appended.
            int pos = 0;
            boolean notFound = true;
            for (; pos < listeners.size(); ++pos) {
                if (listeners.get(pos).getPrefs().equals(pl.getPrefs())) {
                    notFound = false;
                    break;
                }
            }
            if (notFound)
                listeners.add(pl);
            else if (pos < listeners.size())
                listeners.set(pos, pl);
        }
    }

    public void removeListener(@NonNull String prefs) {
        synchronized (listeners) {
            // Removes only the first listener with the given key, which addListener keeps unique.
            for (int i = 0; i < listeners.size(); ++i) {
                if (listeners.get(i).getPrefs().equals(prefs)) {
                    listeners.remove(i);
                    break;
                }
            }

            listeners.remove(prefs);
        }
    }

    public void attachConnection(@NonNull XMPPConnection connection) {
        AppLog.trace(logTag);

        // A null connection instead detaches from the current roster and resets the state to
        // EMPTY, leaving initialized and the connection field as they were.
        if (connection != null) {
            this.connection = connection;
            roster = Roster.getInstanceFor(this.connection);
            if (roster != null) {
                if (!roster.isLoaded()) {
                    try {
                        // Blocks the caller until the roster arrives; a failure is logged and
                        // setup continues with whatever the roster holds.
                        roster.reloadAndWait();
                    } catch (Exception e) {
                        AppLog.error(logTag, "failed", e);
                    }
                }

                // Manual mode leaves incoming subscription requests to the stanza listener below
                // instead of the library's automatic handling.
                roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
                this.connection.addAsyncStanzaListener(new StanzaListener() {
                    @Override
                    public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
                        if (stanza instanceof Presence) {
                            Presence p = (Presence) stanza;
                            // An incoming subscribe is accepted and answered with our own
                            // subscribe, making the subscription mutual.
                            if (p.getType().equals(Presence.Type.subscribe)) {
                                sendSubscribed(p.getFrom());
                                sendSubscribe(p.getFrom());
                            } else if (p.getType().equals(Presence.Type.unsubscribe)) {
                                // The unsubscribe reply is sent directly rather than through
                                // sendPresence, so the sender's address is used as received.
                                Presence res = new Presence(Presence.Type.unsubscribed);
                                res.setMode(Presence.Mode.available);
                                res.setPriority(24);
                                res.setTo(p.getFrom());
                                RosterManager.this.connection.sendStanza(res);
                            }
                        }
                    }
                }, new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza stanza) {
                        if (stanza instanceof Presence) {
                            Presence p = (Presence) stanza;
                            // subscribed and unsubscribed also pass the filter, but the listener
                            // acts only on subscribe and unsubscribe.
                            return p.getType().equals(Presence.Type.subscribed) ||
                                    p.getType().equals(Presence.Type.subscribe) ||
                                    p.getType().equals(Presence.Type.unsubscribed) ||
                                    p.getType().equals(Presence.Type.unsubscribe);
                        } else
                            return false;
                    }
                });
                roster.addRosterListener(this);
                this.rosterState = RosterState.NOT_READY;
            }
            initialized = true;
        }
        else {
            AppLog.warning(logTag, "bad connection!");

            if (roster != null)
                roster.removeRosterListener(this);
            roster = null;
            rosterState = RosterState.EMPTY;
        }
    }

    public void dispose() {
        AppLog.trace(logTag);
        // Only a manager that has been given a connection is cleared; the connection and roster
        // references are kept.
        if (initialized) {
            if (roster != null)
                roster.removeRosterListener(this);
            presences.clear();
            synchronized (listeners) {
                listeners.clear();
            }
            rosterState = RosterState.EMPTY;
        } else
            AppLog.info(logTag, "not initialized");
    }

    @NonNull
    public ArrayList<BuddyPresence> getBuddies(boolean forced)
    {
        AppLog.trace(logTag);
        // A non-empty cache is returned as a copy without touching the roster, so only the first
        // caller, or one passing forced true, pays for a rebuild.
        if (forced == false && presences.size() > 0) {
            AppLog.verbose(logTag, "already have");
            return new ArrayList<>(presences.values());
        }

        /* initial retrieval */
        rosterState = RosterState.LOADING;
        // Without a roster the state stays LOADING and the current map, possibly empty, is
        // returned.
        if (roster != null) {
            // Cleared before iterating, so a failure midway leaves a partial map and the state
            // NOT_READY.
            presences.clear();
            try {
                Collection<RosterEntry> entries = roster.getEntries();
                for (RosterEntry e : entries) {
                    String jid = e.getUser();

                    /* get current presence */
                    Presence rp = getPresence(jid);
                    // Only entries with a presence are cached, and each cached buddy is sent this
                    // client's available presence, so every rebuild also announces us to them.
                    if (rp != null) {

                        presences.put(jid, new BuddyPresence(jid, rp));

                        /* send available presence to every contact */
                        sendAvailable(jid);
                    }
                }
                rosterState = RosterState.READY;
            } catch (Exception e) {
                AppLog.trace(logTag, "failed", e);
                rosterState = RosterState.NOT_READY;
            }
        }

        return new ArrayList<>(presences.values());
    }

    /**
     * Add buddy to the connected roster
     * @param value email based user id or domain based id
     */
    public void addBuddy(@NonNull String value, @NonNull String name) {
        if (connection != null) {
            // The value becomes a jid for the connected host before the roster entry is made.
            String buddy = BuddyIds.toBuddyJid(value, connection.getHost());
            addBuddyEntry(buddy, name);
        } else
            AppLog.warning(logTag, "no connection");
    }

    public void addBuddyEntry(@NonNull String jid, @NonNull String name)
    {
        // Normalized first so lookup, creation and subscription all use the same key.
        String key = BuddyIds.normalizeEmail(jid);
        if (StringUtils.isEmpty(key)) {
            AppLog.warning(logTag, "bad buddy");
            return;
        }

        // A failed creation is only logged; if the entry still does not exist afterwards the
        // method returns without sending anything.
        if (!roster.contains(key)) {
            try {
                roster.createEntry(key, name, null);
            } catch (Exception e) {
                AppLog.error(logTag, "failed", e);
            }
        }

        RosterEntry entry = roster.getEntry(key);
        if (entry == null)
            return;

        /* get entry type, if present */
        RosterPacket.ItemType et = entry.getType();
        // from means the buddy already receives our presence, so only our subscribe is sent. to
        // means we receive theirs, so only subscribed is sent. none and both send both.
        switch (et) {
            case from:
                sendSubscribe(key);
            break;
            case to:
                sendSubscribed(key);
            break;
            case none:
            case both:
                sendSubscribed(key);
                sendSubscribe(key);
            break;
        }
    }

    /**
     * Send acknowledge back to client
     * @param jid target jid
     */
    private void sendSubscribed(@NonNull String jid)
    {
        // Subscription presences carry mode available, status Online and priority 128, the same as
        // in sendSubscribe.
        Presence respond = new Presence(Presence.Type.subscribed);
        respond.setMode(Presence.Mode.available);
        respond.setStatus("Online");
        respond.setPriority(128);

        sendPresence(jid, respond);
    }

    /**
     * Send subscribe message back to client
     * @param jid target jid
     */
    private void sendSubscribe(@NonNull String jid)
    {
        Presence respond = new Presence(Presence.Type.subscribe);
        respond.setMode(Presence.Mode.available);
        respond.setStatus("Online");
        respond.setPriority(128);

        sendPresence(jid, respond);
    }

    private void sendPresence(@NonNull String jid, @NonNull Presence p)
    {
        if (connection != null) {
            // A bare name is completed with the connection's host; a null or empty jid leaves the
            // stanza without an addressee, which XMPP treats as a broadcast to subscribers.
            if (jid != null)
                jid = BuddyIds.withDomain(jid, connection.getHost());
            if (StringUtils.isNotEmpty(jid))
                p.setTo(jid);
            try {
                connection.sendStanza(p);
            } catch (SmackException.NotConnectedException e) {
                AppLog.error(logTag, "Failed", e);
            }
        } else {
            // Without a connection nothing is sent; the loss is only reported to the crash
            // reporter.
            CrashReporter.logException(new HNonFatalConnectionException("Bad connection. Unable to send presence."));
        }
    }

    /**
     * Send available presence to the given jid
     */
    public void sendAvailable(String jid) {

        Presence p = new Presence(Presence.Type.available);
        p.setStatus("Online");
        p.setPriority(128);
        // chat is one of the modes isAvailable and toStatusCode count as online.
        p.setMode(Presence.Mode.chat);

        sendPresence(jid, p);
    }

    public void sendUnavailable(String jid)
    {
        // An empty jid sends nothing here, whereas sendAvailable with a null jid sends a
        // broadcast.
        if (StringUtils.isNotEmpty(jid)) {
            Presence p = new Presence(Presence.Type.unavailable);
            p.setMode(Presence.Mode.xa);
            p.setStatus("Offline");
            p.setPriority(128);

            sendPresence(jid, p);
        }
    }

    public int getStatusCode(@NonNull String jid) {
        if (roster != null) {
            try {
                // A missing presence or mode surfaces as NullPointerException and maps to 0, the
                // same as having no roster.
                return toStatusCode(roster.getPresence(jid).getMode());
            } catch (NullPointerException ignore) {
            }
        }
        return 0;
    }

    @Nullable
    public Presence getPresence(@NonNull String jid)
    {
        Presence result = null;
        if (roster != null) {
            try {
                result = roster.getPresence(jid);
            } catch (NullPointerException ignore) {
            }
        }
        return result;
    }

    /**
     * 3 is the code StatusResolver shows as online; every other mode, xa included, gives 0, which
     * it shows as offline.
     */
    public int toStatusCode(Presence.Mode p) {
        int res = 0;
        switch (p) {
            case available:
            case dnd:
            case away:
            case chat:
                res = 3;
                break;
            default:
                break;
        }
        return res;
    }

    @Override
    public void entriesDeleted(@NonNull Collection<String> addresses) {

    }

    @Override
    public void entriesAdded(@NonNull Collection<String> addresses) {

        for (String jid : addresses) {
            Presence rp = getPresence(jid);
            // Only added entries whose current presence carries a status text enter the cache.
            if (rp != null) {
                String status = rp.getStatus();
                if (status != null)
                    presences.put(jid, new BuddyPresence(jid, rp));
            }
        }
    }

    @Override
    public void entriesUpdated(@NonNull Collection<String> addresses) {
        for (String jid : addresses)
        {
            getStatusCode(jid);
        }
    }

    @Override
    public void presenceChanged(Presence presence) {

        try {
            // the cached presences follow the changes (an empty cache is read whole from the roster)
            String jid = BuddyIds.normalizeEmail(presence.getFrom());
            // The cache is keyed by the normalized jid, while listeners receive the original
            // stanza with its full sender address.
            if (presences.size() > 0 && roster != null && roster.contains(jid))
                presences.put(jid, new BuddyPresence(jid, getPresence(jid)));


            // Listeners run on the connection's stanza thread while the list is locked, so
            // addListener and removeListener wait for the dispatch. An exception from any listener
            // ends the loop and is logged.
            synchronized (listeners) {
                for (PresenceListener l : listeners) {
                    l.onPresence(presence);
                }
            }
        } catch (Exception e) {
            AppLog.error(logTag, "failed", e);
        }
    }

    /**
     * Queries server for given term, returns true if
     * at least one result was found
     * @param term search string
     * @return true if anything was found
     */
    public boolean searchUser(String term, UserSearchManager usm)
    {
        // The connection must already be attached; this check only turns a dropped link into
        // false.
        if (!connection.isConnected()) {
            AppLog.warning(logTag, "not connected");
            return false;
        }

        boolean res = false;
        String realTerm = term;
        // Terms already starting with h1m are searched as given; any other term is converted by
        // BuddyIds.toBuddyId.
        if (!realTerm.startsWith("h1m"))
            realTerm = BuddyIds.toBuddyId(term);

        Form searchForm = null;
        // Up to three tries to fetch the form, pausing 100 ms after a timeout; any other failure
        // ends the search as not found.
        for (int i = 0; i < 3; ++i) {
            try {
                searchForm = usm.getSearchForm("vjud." + connection.getServiceName());
            } catch (SmackException.NoResponseException e) {
                SystemClock.sleep(100);
            } catch (Exception e) {
                return false;
            }
            if (searchForm != null)
                break;
        }

        if (searchForm != null) {
            Form searchAnswerForm = searchForm.createAnswerForm();
            searchAnswerForm.setAnswer("user", realTerm);
            ReportedData data = null;
            // Results also get up to three tries, but here any failure leads to another try, not
            // only a timeout.
            for (int i = 0; i < 3; ++i) {
                try {
                    data = usm.getSearchResults(searchAnswerForm, "vjud." + connection.getServiceName());
                } catch(SmackException.NoResponseException e) {
                    SystemClock.sleep(100);
                } catch (Exception e) {
                    data = null;
                }
                if (data != null)
                    break;
            }

            if (data != null) {
                // A row counts as a hit when it holds at least one jid or nick value; the values
                // themselves are not kept, so the result only says whether something matched.
                if (data.getRows() != null)
                    for (ReportedData.Row r : data.getRows()) {
                        if (r != null) {
                            try {
                                Iterator<String> iterator = r.getValues("jid").iterator();
                                if (iterator.hasNext()) {
                                    iterator.next();
                                    res = true;
                                }
                            } catch (Exception e) {
                                AppLog.error(logTag, "failed", e);
                            }
                            try {
                                Iterator<String> iterator = r.getValues("nick").iterator();
                                if (iterator.hasNext()) {
                                    iterator.next();
                                    res = true;
                                }
                            } catch (Exception e) {
                                AppLog.error(logTag, "failed", e);
                            }
                        }
                    }
            }
        }

        return res;
    }
}
