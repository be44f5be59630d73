/*
 * Runs the app's XMPP client on one looper thread. Screens send numbered commands to messenger,
 * handleMessage dispatches them, and connect builds, connects and logs in a single
 * XMPPTCPConnection, then attaches the roster and loads the contacts. Incoming chat messages and
 * location updates are posted onto the same thread, so sessions and the connection are driven in
 * order there; Smack's connection events call setCode directly from Smack threads. Screens receive
 * the connection code as message 22, received or auto-sent chat messages as 23, and contact
 * changes as 21. stopClient tears everything down on that thread and can end it.
 */
package com.garvodor;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

import locat.im.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import unnamed.AppLog;
import unnamed.BuddyIds;
import unnamed.ChatMessage;
import unnamed.ChatSession;
import unnamed.ChatState;
import unnamed.ConnectivityLiveData;
import unnamed.Contact;
import unnamed.ContactLoader;
import unnamed.DeviceIdProvider;
import unnamed.DeviceInfo;
import unnamed.LocationCallback;
import unnamed.LocationTracker;
import unnamed.NotificationStore;
import unnamed.Notifications;
import unnamed.PrefsStore;
import unnamed.RemoteSettings;
import unnamed.RosterManager;
import unnamed.StatusResolver;
import unnamed.WeakHandler;

/**
 * The service core: one XMPP connection on its own thread, the registered screens' messengers and
 * the chat sessions. Screens talk to it through {@link #messenger} (what 1, 2, 10, 11, 12); every
 * reply carries the connection code under "as1" (0 none, 1 connecting, 2 logging in, 3 connected).
 */
public class HManager implements Handler.Callback, ConnectionListener, ChatManagerListener, ChatMessageListener,
		LocationCallback, RosterManager.PresenceListener {
	/**
	 * TAG is also the key this object registers under with LocationTracker, the value getPrefs
	 * returns and the key stopClient passes to removeListener.
	 */
	private static final String TAG = "HManager";

	private final Context context;
	private final Looper looper;
	private final WeakHandler handler;
	/**
	 * Commands sent to this messenger run in handleMessage on the looper thread, one at a time.
	 */
	public final Messenger messenger;

	/* registered screens by name */
	private final Map<String, Messenger> clients = new ConcurrentHashMap<>();
	/* chat sessions by chat id */
	private final Map<String, ChatSession> sessions = new ConcurrentHashMap<>();
	/**
	 * Volatile because setCode writes it from Smack threads while reply reads it on the looper
	 * thread.
	 */
	private volatile int connectionCode = 0;
	private XMPPTCPConnection connection;
	/**
	 * Makes the vCard save, roster attach and first contact load happen once per HManager, even
	 * when connect runs again after a drop.
	 */
	private boolean rosterAttached = false;
	/**
	 * Set by createConnection and used by getSession to qualify chat ids; it is null until the
	 * first connect attempt.
	 */
	private String server;

	/**
	 * Registered forever in the constructor and removed in stopClient; command 3 moves the work to
	 * the looper thread, and connect returns at once when already logged in, so repeated network
	 * events are cheap.
	 */
	private final Observer<NetworkInfo> networkObserver = new Observer<NetworkInfo>() {
		@Override
		public void onChanged(@Nullable NetworkInfo info) {
			// a returning network reconnects
			if (info != null && info.isConnected()) {
				sendCommand(3);
			}
		}
	};

	/**
	 * LiveData hands a newly added observer its current value, if it holds one, so a network that
	 * is already up triggers command 3 right away.
	 */
	public HManager(@NonNull Context context) {
		this.context = context;
		looper = WeakHandler.createThreadLooper(TAG);
		handler = new WeakHandler(looper, this);
		messenger = new Messenger(handler);
		ConnectivityLiveData.getInstance(context).observeForever(networkObserver);
		LocationTracker.getInstance(context).registerCallback(TAG, this);
	}

	/**
	 * The message carries no data or replyTo, so only commands 3, 11 (with no reply) and 12 do
	 * anything.
	 */
	public void sendCommand(int what) {
		handler.sendEmptyMessage(what);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// getData returns an empty bundle when none was set, so name is simply null for bare
		// commands.
		Bundle data = msg.getData();
		String name = data.getString("name");
		switch (msg.what) {
			// Registering a name again replaces its messenger; the immediate 22 reply tells the
			// screen the current code.
			case 1:
				if (name != null && msg.replyTo != null) {
					clients.put(name, msg.replyTo);
					reply(msg.replyTo, 22, new Bundle());
				}
				break;
			case 2:
				if (name != null) {
					clients.remove(name);
				}
				break;
			case 3:
				connect();
				break;
			case 10:
				// A command 10 without a ChatMessage under "cxm1" is ignored.
				ChatMessage message = (ChatMessage) data.getSerializable("cxm1");
				if (message != null) {
					send(message);
				}
				break;
			case 11:
				// connect runs synchronously here, so the reply carries the code after the
				// attempt: 3 on success, 0 on failure, or unchanged when already logged in.
				connect();
				if (msg.replyTo != null) {
					reply(msg.replyTo, 22, new Bundle());
				}
				break;
			case 12:
				refreshContacts();
				break;
		}
		// Every code, including unknown ones, is reported as handled.
		return true;
	}

	private void connect() {
		// Stages are broadcast as codes 1, 2 and 3 in that order; any exception drops to 0 and
		// shows a warning.
		if (connection != null && connection.isAuthenticated()) {
			return;
		}
		setCode(1);
		try {
			if (connection == null) {
				connection = createConnection();
			}
			if (!connection.isConnected()) {
				// after a lost connection this logs in again by itself
				connection.connect();
			}
			// Reached only after the socket connected, so code 2 means logging in.
			setCode(2);
			if (!connection.isAuthenticated()) {
				login();
			}
			if (!rosterAttached) {
				// the server's user directory finds only users with a vCard
				VCardManager.getInstanceFor(connection).saveVCard(new VCard());
				RosterManager.getInstance().attachConnection(connection);
				RosterManager.getInstance().addListener(this);
				rosterAttached = true;
				// once connected, the phone's contacts are looked up (the tab's refresh waits 3 minutes)
				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshContacts();
					}
				});
			}
			setCode(3);
		} catch (Exception e) {
			AppLog.error(TAG, "connect failed", e);
			setCode(0);
			Notifications.showWarning(context, context.getString(StatusResolver.getStatusResource(0)),
					e.getMessage(), null);
		}
	}

	private XMPPTCPConnection createConnection() {
		RemoteSettings settings = RemoteSettings.getInstance(context);
		// The server address doubles as the XMPP domain and the host.
		server = settings.getServerAddress();
		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
				.setServiceName(server).setHost(server).setPort(settings.getPort());
		// With SSL on, the default SSL socket factory opens TLS directly on the configured port;
		// otherwise TLS negotiation is turned off.
		if (settings.isSslEnabled()) {
			builder.setSocketFactory(SSLSocketFactory.getDefault());
		} else {
			builder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		}
		XMPPTCPConnection result = new XMPPTCPConnection(builder.build());
		// Registered once per connection so that chat creation and connection events reach this
		// object; automatic reconnection reports through reconnectingIn and
		// reconnectionSuccessful, which map to codes 1 and 3.
		result.addConnectionListener(this);
		ChatManager.getInstanceFor(result).addChatListener(this);
		ReconnectionManager.getInstanceFor(result).enableAutomaticReconnection();
		return result;
	}

	private void login() throws Exception {
		// Both credentials come from device identifiers, so the same device logs into the same
		// account each run.
		String user = BuddyIds.toBuddyId(DeviceInfo.getInstance(context).getUniqueId());
		String password = DeviceIdProvider.getInstance(context).getDeviceId();
		AccountManager accounts = AccountManager.getInstance(connection);
		accounts.sensitiveOperationOverInsecureConnection(true);
		try {
			// registers the account in-band when it does not exist yet
			accounts.createAccount(user, password);
		} catch (XMPPException.XMPPErrorException e) {
			AppLog.info(TAG, "registered already");
		}
		connection.login(user, password);
	}

	public void stopClient(final boolean quit) {
		AppLog.trace(TAG);
		// Unregistered on the calling thread at once, so no new commands arrive from the network
		// or the tracker.
		ConnectivityLiveData.getInstance(context).removeObserver(networkObserver);
		LocationTracker.getInstance(context).unregisterCallback(TAG, this);
		// Posted so the teardown runs after commands already queued.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connection != null) {
					// Removed before disconnecting so connectionClosed does not fire; code 0 is
					// set explicitly below instead.
					connection.removeConnectionListener(HManager.this);
					ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
					try {
						connection.disconnect(new Presence(Presence.Type.unavailable));
					} catch (Exception e) {
						AppLog.error(TAG, "failed", e);
					}
				}
				RosterManager.getInstance().removeListener(TAG);
				RosterManager.getInstance().dispose();
				for (ChatSession session : sessions.values()) {
					session.close();
				}
				sessions.clear();
				setCode(0);
				if (quit) {
					// quitSafely lets messages that are already due run and then stops the looper,
					// so the object takes no more commands.
					looper.quitSafely();
				}
			}
		});
	}

	// --- screens

	private void setCode(int code) {
		// Only a change is broadcast; for example, repeated reconnectingIn calls send code 1 once.
		if (connectionCode != code) {
			connectionCode = code;
			broadcast(22, new Bundle());
		}
	}

	private void reply(Messenger to, int what, Bundle data) {
		Message msg = Message.obtain(null, what);
		// Every outgoing message is stamped with the current code under "as1".
		data.putInt("as1", connectionCode);
		msg.setData(data);
		try {
			to.send(msg);
		} catch (RemoteException e) {
			AppLog.error(TAG, "failed", e);
		}
	}

	private void broadcast(int what, Bundle data) {
		for (Messenger client : clients.values()) {
			// Each client gets its own copy because reply writes "as1" into the bundle it is
			// given.
			reply(client, what, new Bundle(data));
		}
	}

	// --- chats

	private ChatSession getSession(String chatId) {
		// Sessions are created once per chat id and kept until stopClient closes them.
		ChatSession session = sessions.get(chatId);
		if (session == null) {
			// an id with no contact in the remote admin list is read only: stored where the chat screen reads it
			boolean admin = ContactLoader.getInstance(context).getContact(chatId) == null
					&& Arrays.asList(RemoteSettings.getInstance(context).getAdmList()).contains(chatId);
			session = new ChatSession(context, chatId, server, admin);
			sessions.put(chatId, session);
		}
		// A session made before any connection existed gets its Chat on a later call.
		if (session.getChat() == null && connection != null) {
			session.setChat(ChatManager.getInstanceFor(connection).createChat(BuddyIds.qualify(chatId, server)));
		}
		return session;
	}

	/** Sends the message as chat body and stores it in the contact's history. */
	private void send(ChatMessage message) {
		// The message's name is its chat id.
		ChatSession session = getSession(message.getName());
		org.jivesoftware.smack.packet.Message stanza = new org.jivesoftware.smack.packet.Message();
		// the receiver takes the message uid from the stanza id
		stanza.setStanzaId(message.getUid());
		stanza.setBody(message.serialize());
		session.sendMessage(stanza);
		// The message is stored after the stanza is handed to the session.
		session.store.addMessage(message);
	}

	/** Answers with the own location, as an automatic message. */
	private void sendLocation(String chatId, Location location, String address) {
		ChatMessage answer = ChatMessage.createWithLocation(context, chatId, context.getString(R.string.im_here),
				location, address, true);
		send(answer);
		Bundle data = new Bundle();
		data.putSerializable("cxm1", answer);
		// Broadcast as 23 so the screens show the automatic answer like any other message.
		broadcast(23, data);
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		// Locally and remotely created chats both get this listener, so every chat's messages
		// arrive in processMessage.
		chat.addMessageListener(this);
	}

	@Override
	public void processMessage(Chat chat, final org.jivesoftware.smack.packet.Message message) {
		// Called on a Smack thread; stanzas without a body are dropped, and the rest move to the
		// looper thread.
		if (message.getBody() == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				receive(message);
			}
		});
	}

	private void receive(org.jivesoftware.smack.packet.Message stanza) {
		ChatMessage message = new ChatMessage(stanza, false);
		// presence requests are neither stored nor shown
		if (message.getState() == ChatMessage.STATE_NEW) {
			return;
		}
		String chatId = message.getName();
		// The message is stored before notifying and broadcasting, so a screen reacting to 23
		// finds it in the history.
		getSession(chatId).store.addMessage(message);
		if (message.getState() == ChatMessage.STATE_TRACK_STOP) {
			// stop tracking ends full tracking as Decline does
			NotificationStore store = new NotificationStore(context);
			ChatState record = store.findRecord(chatId);
			// Only full tracking is lowered, to disabled (1); auto-response (2) is left as it is.
			if (record != null && record.trackMode == 3) {
				record.trackMode = 1;
				store.add(record);
			}
		}
		if (PrefsStore.getInstance(context).isNotificationEnabled()) {
			Contact contact = ContactLoader.getInstance(context).getContact(chatId);
			// Without a matching phone contact, the title falls back to a phone form of the chat
			// id.
			String name = (contact != null) ? contact.getName() : BuddyIds.buddyIdToPhone(TAG, chatId);
			// tracking requests carry no text: the line says what the chat row says
			String text = message.getState() == ChatMessage.STATE_TRACK_START ? context.getString(R.string.ask_track_start)
					: message.getState() == ChatMessage.STATE_TRACK_STOP ? context.getString(R.string.ask_track_stop)
					: message.getText();
			Notifications.addMessage(context, name, chatId, text);
		}
		Bundle data = new Bundle();
		data.putSerializable("cxm1", message);
		broadcast(23, data);

		// The auto-answer is sent after the question is broadcast, so the screens see the question
		// first and then the answer; for example, trackMode 2 answers, while trackMode 1 or no
		// record sends nothing.
		if (message.getState() == ChatMessage.STATE_WHERE_YOU) {
			ChatState record = new NotificationStore(context).findRecord(chatId);
			// auto-response (2) and full tracking (3) answer, disabled (1) does not
			if (record != null && (record.trackMode == 2 || record.trackMode == 3)) {
				LocationTracker.LocationState state = LocationTracker.getInstance(context).getLocation();
				sendLocation(chatId, state.location, state.address);
			}
		}
	}

	// --- location

	@Override
	public String getPrefs() {
		return TAG;
	}

	/** Full tracking: every tracker update goes to each contact whose record has trackMode 3. */
	@Override
	public void onStateChanged(LocationTracker.LocationState state) {
		// The Location is copied before posting, so later changes to the tracker's object do not
		// change what is sent.
		final Location location = new Location(state.location);
		final String address = state.address;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Updates that arrive while offline are dropped, not queued.
				if (connection == null || !connection.isAuthenticated()) {
					return;
				}
				NotificationStore store = new NotificationStore(context);
				for (RosterEntry entry : Roster.getInstanceFor(connection).getEntries()) {
					// Roster JIDs are normalised so they match the chat ids the records are stored
					// under.
					String chatId = BuddyIds.normalizeKey(entry.getUser());
					ChatState record = store.findRecord(chatId);
					if (record != null && record.trackMode == 3) {
						sendLocation(chatId, location, address);
					}
				}
			}
		});
	}

	// --- contacts

	/** Loads the phone's contacts, adds the ones the user directory knows, tells the screens. */
	private void refreshContacts() {
		// Without a login, only the phone's contacts are reloaded before the screens are told.
		ContactLoader loader = ContactLoader.getInstance(context);
		loader.loadContacts(context);
		if (connection != null && connection.isAuthenticated()) {
			UserSearchManager search = new UserSearchManager(connection);
			for (Contact contact : loader.getBuddies(false)) {
				String buddyId = contact.getAddressText();
				// Only contacts the server's directory finds are added to the roster, using the
				// address code as the id.
				if (buddyId != null && RosterManager.getInstance().searchUser(buddyId, search)) {
					RosterManager.getInstance().addBuddy(contact.getAddress().code, contact.getName());
				}
			}
		}
		loader.getEntries();
		// The screens are told even when nothing changed.
		notifyBuddies();
	}

	private void notifyBuddies() {
		Bundle data = new Bundle();
		// Message 21 with "b_bu" set tells the screens to reload the buddy list.
		data.putBoolean("b_bu", true);
		broadcast(21, data);
	}

	@Override
	public void onPresence(Presence presence) {
		// Every presence change updates the stored contact and is pushed to the screens.
		ContactLoader.getInstance(context).updatePresence(presence);
		notifyBuddies();
	}

	// --- connection events (Smack threads)

	@Override
	public void connected(XMPPConnection c) {
	}

	@Override
	public void authenticated(XMPPConnection c, boolean resumed) {
	}

	@Override
	public void connectionClosed() {
		// Fires on an orderly close; stopClient removes the listener before its own disconnect.
		setCode(0);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// After an error, automatic reconnection may follow and move the code to 1 through
		// reconnectingIn.
		setCode(0);
		Notifications.showWarning(context, context.getString(StatusResolver.getStatusResource(0)), e.getMessage(), null);
	}

	@Override
	public void reconnectionSuccessful() {
		setCode(3);
	}

	@Override
	public void reconnectingIn(int seconds) {
		setCode(1);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		setCode(0);
	}
}
