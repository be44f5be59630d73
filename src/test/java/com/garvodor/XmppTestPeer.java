/*
 * Drives a second XMPP account for tests and watches a running HService. The constructor works in
 * a fixed order. The message listener and the subscription mode go in before connect, so no early
 * stanza or request is missed. Then the account is registered and logged in, and a vCard is
 * stored. Messages with a body land in one queue, which poll drains in arrival order. The static
 * helpers count HManager threads by name, so quit can wait for one to end.
 */
package com.garvodor;

import com.garvodor.service.HService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * The "other phone" for tests: a plain Smack client on the local ejabberd (127.0.0.1:5222, domain
 * localhost, no TLS). Registers (or reuses) the user, logs in, stores an empty vCard (the user
 * directory then finds it), accepts subscriptions, queues received bodies for {@link #poll}.
 * <p>
 * Binding HService under Robolectric (screens call bindService(intent, connection, 0)):
 * <pre>
 * Application app = RuntimeEnvironment.getApplication();
 * HService service = Robolectric.buildService(HService.class).create().get();
 * shadowOf(app).setComponentNameAndServiceForBindService(
 *         new ComponentName(app, HService.class), service.onBind(new Intent(app, HService.class)));
 * // then Robolectric.buildActivity(...).setup(); shadowOf(Looper.getMainLooper()).idle() delivers
 * // onServiceConnected and the replies (the screens' handlers run on the main looper).
 * </pre>
 */
public class XmppTestPeer implements AutoCloseable {
	public final String user;
	public final XMPPTCPConnection connection;
	/**
	 * Listener threads fill it and poll empties it; the blocking queue lets the test thread wait
	 * for what those threads add.
	 */
	private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

	public XmppTestPeer(String user) throws Exception {
		this.user = user;
		connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setServiceName("localhost").setHost("127.0.0.1").setPort(5222)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		connection.addAsyncStanzaListener(new StanzaListener() {
			@Override
			public void processPacket(Stanza stanza) {
				// The filter admits only messages, so the cast holds; messages without a body are
				// dropped.
				if (((Message) stanza).getBody() != null) received.add((Message) stanza);
			}
		}, StanzaTypeFilter.MESSAGE);
		// Set before connect, so subscription requests from the app are accepted from the first
		// one.
		Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		connection.connect();
		AccountManager accounts = AccountManager.getInstance(connection);
		// Smack refuses registration over an unencrypted connection unless this is allowed, and
		// this connection has security disabled.
		accounts.sensitiveOperationOverInsecureConnection(true);
		try {
			// An XMPP error is ignored here, so an account left by an earlier run is reused; login
			// then uses the same fixed password.
			accounts.createAccount(user, "peer-secret");
		} catch (XMPPException.XMPPErrorException exists) {
			}
		connection.login(user, "peer-secret");
		VCardManager.getInstanceFor(connection).saveVCard(new VCard());
	}

	/** Bare JID, user@localhost. */
	public String jid() {
		return user + "@localhost";
	}

	/** Sends a chat message with this body to a bare JID. */
	public void send(String to, String body) throws Exception {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		connection.sendStanza(m);
	}

	/** Next received message with a body, or null after timeoutMs. */
	public Message poll(long timeoutMs) throws InterruptedException {
		// Returns null on timeout, which tests use to assert that nothing was sent.
		return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** Quits a test's HService and waits until its manager thread has ended, so the next manager runs alone. */
	public static void quit(HService service) throws InterruptedException {
		// Counted before quitting, so the wait below ends when the total drops below this
		// snapshot, whatever else is running.
		int running = managers(); // other tests' managers may still run theirs
		service.onStartCommand(HService.createStartIntent(service, "test").putExtra("quit", true), 0, 1);
		// Checks every 100 ms for at most 100 rounds, about 10 s; if no thread has ended by then,
		// it returns without failing.
		for (int i = 0; i < 100 && managers() >= running; i++) {
			Thread.sleep(100);
		}
	}

	/** Running HManager threads. */
	static int managers() {
		int count = 0;
		// The keys of getAllStackTraces cover every live thread, so this counts threads named
		// HManager across the whole JVM, not only this test's.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("HManager")) count++;
		}
		return count;
	}

	@Override
	public void close() {
		connection.disconnect();
	}
}
