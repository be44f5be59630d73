/*
 * Runs the real service against an XMPP server on localhost, with a second client acting as the
 * peer phone. Each test starts from bindService: it fakes the phone number, location and server
 * settings, creates and binds HService, registers with what 1 and waits for the connected reply
 * (what 22, code 3). quit sends the quit extra and waits for code 0. Tests talk to the service
 * through toService, collect its replies on the main looper through screen, and match them with
 * await, which idles the looper while polling.
 */
package com.garvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.garvodor.service.HService;
import com.garvodor.ui.HomeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import locat.im.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import phone.ContactsProvider;
import unnamed.ChatMessage;
import unnamed.ChatState;
import unnamed.Contact;
import unnamed.ContactLoader;
import unnamed.LocationJobsTest;
import unnamed.MessageTable;
import unnamed.NotificationStore;
import unnamed.PrefsStore;
import unnamed.RemoteSettings;
import unnamed.RosterManager;

/** HService/HManager against the local ejabberd (bash server/xmpp-server.sh start), XmppTestPeer as the other phone. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * The own account; its digits match the line-1 number set in bindService.
	 */
	private static final String OWN = "h1mq16505552001";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds copies of all service replies. await removes each one it returns, so a reply is
	 * matched only once.
	 */
	private final List<Message> replies = new ArrayList<>();
	/**
	 * Its handler runs on the main looper, so replies arrive only while the test idles that
	 * looper.
	 */
	private final Messenger screen = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			replies.add(Message.obtain(msg));
			return true;
		}
	}));
	private HService service;
	private Messenger toService;
	private LocationManager locations;

	@Before
	public void bindService() throws Exception {
		// Phone-state and location permissions are granted before the service starts reading the
		// number and the fixes.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
		phone.setLine1Number("+16505552001");
		phone.setNetworkCountryIso("us");
		locations = app.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The initial network fix is at 48.85, 2.35, and the where-are-you test expects that
		// latitude back.
		shadowOf(locations).simulateLocation(location(48.85, 2.35));
		RemoteSettings settings = RemoteSettings.getInstance(app);
		settings.setServerAddress("localhost");
		settings.setPort(5222);
		// A plain connection to port 5222 on localhost; the failed-connection test later changes
		// the port.
		settings.setSslEnabled(false);

		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContactsProvider.clear(); // the service looks the phone's contacts up once connected
		// The service is created through Robolectric and bound directly via onBind, and what 1
		// then registers this screen.
		service = Robolectric.buildService(HService.class).create().get();
		toService = new Messenger(service.onBind(new Intent(app, HService.class)));
		toService(1, new Bundle());
		// Setup fails here unless the connected reply comes within about 10 s.
		assertNotNull(await(22, 3));
	}

	/** Quits the service and waits for the disconnect, so the next test's login replaces no live session. */
	@After
	public void quit() throws Exception {
		if (service != null) {
			replies.clear();
			// Quit goes through onStartCommand with the quit extra rather than through the
			// messenger.
			service.onStartCommand(HService.createStartIntent(app, "test").putExtra("quit", true), 0, 1);
			service = null;
			assertNotNull(await(22, 0));
		}
	}

	@Test
	public void connectsAndAnswersTheStatusTapConnected() throws Exception {
		replies.clear();
		// what 11 asks for the status, and the answer is again what 22 with code 3.
		toService(11, new Bundle());
		assertNotNull(await(22, 3));
	}

	@Test
	public void aTypedMessageReachesThePeerAndTheChatHistory() throws Exception {
		try (XmppTestPeer peer = new XmppTestPeer("h1mq16505552101")) {
			ChatMessage sent = ChatMessage.createWithLocation(app, peer.user, "hello", null, null, false);
			Bundle data = new Bundle();
			// The message goes under the key cxm1, and what 10 asks the service to send it.
			data.putSerializable("cxm1", sent);
			toService(10, data);

			org.jivesoftware.smack.packet.Message got = peer.poll(5000);
			assertTrue(got.getBody().startsWith("1#"));
			// The sender is compared as a bare JID, with the resource after the slash dropped.
			assertEquals(OWN + "@localhost", got.getFrom().split("/")[0]);
			assertEquals("hello", new ChatMessage(got, false).getText());
			// history polls the local chat table until the message is stored, and the stored uid
			// must then match.
			assertEquals(sent.getUid(), history(peer.user, 1).get(0).getUid());
		}
	}

	@Test
	public void anIncomingMessageIsStoredNotifiedAndShownButAPresenceRequestIsNot() throws Exception {
		try (XmppTestPeer peer = new XmppTestPeer("h1mq16505552102")) {
			replies.clear();
			// The presence request goes first, so the later count shows it was skipped and not
			// just still on its way.
			peer.send(OWN + "@localhost", ChatMessage.createNew(app, OWN).serialize());
			peer.send(OWN + "@localhost", ChatMessage.createWithLocation(app, OWN, "hi there", null, null, false).serialize());

			ChatMessage shown = (ChatMessage) await(23, 3).getData().getSerializable("cxm1");
			assertEquals("hi there", shown.getText());
			assertEquals(peer.user, shown.getName());
			// the presence request came first: neither shown (above) nor stored
			assertEquals(1, history(peer.user, 1).size());
			// Notification id 1 is the chat notification that NotificationJobsTest also inspects.
			assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
		}
	}

	@Test
	public void whereAreYouIsAnsweredWithTheLocationOnlyWhileAutoResponseIsOn() throws Exception {
		try (XmppTestPeer peer = new XmppTestPeer("h1mq16505552103")) {
			ChatState record = new ChatState();
			record.label = peer.user;
			// With trackMode 2 stored before the question arrives, the question is answered
			// automatically.
			record.trackMode = 2;
			NotificationStore store = new NotificationStore(app);
			store.insert(record);
			peer.send(OWN + "@localhost", ChatMessage.createWhereAreYou(app, OWN).serialize());

			ChatMessage answer = new ChatMessage(peer.poll(5000), false);
			assertTrue(answer.isSent());
			assertEquals(48.85, answer.getLocation().latitude, 1e-6);
			// Two stored messages: the question and the automatic answer.
			assertEquals(2, history(peer.user, 2).size());

			record.trackMode = 1;
			// add finds the same row by label and updates it to trackMode 1, so later questions
			// are no longer answered.
			store.add(record);
			replies.clear();
			peer.send(OWN + "@localhost", ChatMessage.createWhereAreYou(app, OWN).serialize());
			// The question is still shown (state 1), but the peer must receive nothing within 1 s.
			assertEquals(1, ((ChatMessage) await(23, 3).getData().getSerializable("cxm1")).getState());
			assertNull(peer.poll(1000));
		}
	}

	@Test
	public void fullTrackingSendsTheLocationAtEachTrackerUpdate() throws Exception {
		try (XmppTestPeer peer = new XmppTestPeer("h1mq16505552106")) {
			RosterManager.getInstance().addBuddy("+16505552106", "Tracked");
			for (int i = 0; i < 10; i++) { // the start-up update passes before tracking is on
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			ChatState record = new ChatState();
			record.label = peer.user;
			// trackMode 3 turns on full tracking for this peer, and the interval read below is
			// whatever the settings hold.
			record.trackMode = 3;
			new NotificationStore(app).insert(record);
			long interval = PrefsStore.getInstance(app).getTrackingTimeout();

			for (double lat : new double[]{48.86, 48.87}) {
				shadowOf(locations).simulateLocation(location(lat, 2.35));
				// Advancing the looper clock by one interval lets the tracker fire and send the
				// new fix.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval));
				org.jivesoftware.smack.packet.Message got = null;
				for (int i = 0; i < 50 && got == null; i++) {
					shadowOf(Looper.getMainLooper()).idle();
					got = peer.poll(100);
				}
				assertEquals(lat, new ChatMessage(got, false).getLocation().latitude, 1e-6);
				// A second message within 500 ms would mean more than one fix was sent in the
				// interval.
				assertNull(peer.poll(500));
			}

			// stop tracking ends it: the record gets 1 and no further fix goes out
			replies.clear();
			peer.send(OWN + "@localhost", ChatMessage.createWithStatus(app, OWN, false, false).serialize());
			// Replies shown before the stop message (state 3) are fixes and are discarded.
			while (((ChatMessage) await(23, 3).getData().getSerializable("cxm1")).getState() != 3) {
				// fixes sent before it are shown too
			}
			// The stop request has set the stored record back to trackMode 1.
			assertEquals(1, new NotificationStore(app).findRecord(peer.user).trackMode);
			shadowOf(locations).simulateLocation(location(48.88, 2.35));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval));
			for (int i = 0; i < 10; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				// Ten idle rounds of 100 ms each must bring no further fix.
				assertNull(peer.poll(100));
			}
		}
	}

	@Test
	public void refreshAddsTheRegisteredContactAndFollowsItsPresence() throws Exception {
		ContactsProvider.add("Anna", "+16505552105");
		// Two phone contacts, and only the first has a peer account on the server.
		ContactsProvider.add("Boris", "+16505552199");
		try (XmppTestPeer peer = new XmppTestPeer("h1mq16505552105")) {
			// what 12 requests a refresh of the contact list.
			toService(12, new Bundle());
			ContactLoader loader = ContactLoader.getInstance(app);
			Contact anna = null;
			// the refresh and then the contact's presence each end in what 21 with "b_bu"
			for (int i = 0; i < 20 && (anna == null || anna.getTrack() == null || !anna.getTrack().isAvailable()); i++) {
				assertTrue(await(21, 3).getData().containsKey("b_bu"));
				anna = loader.getContact(peer.user);
			}
			assertTrue(anna.getTrack().isAvailable());
			toService(12, new Bundle()); // a later refresh keeps the presence seen since
			toService(11, new Bundle()); // answered after the refresh, on the same thread
			assertNotNull(await(22, 3));
			assertTrue(loader.getContact(peer.user).getTrack().isAvailable());
			// Both phone contacts are listed, but only the registered one has a track.
			assertEquals(2, loader.getBuddies(false).size());
			assertNull(loader.getContact("h1mq16505552199").getTrack());
		}
	}

	@Test
	public void onceConnectedThePhonesContactsAreLookedUpWithoutARefresh() throws Exception {
		// The session from setup is ended first, so the contact added next is already present
		// before the new service connects.
		quit();
		ContactsProvider.add("Vera", "+16505552123");
		service = Robolectric.buildService(HService.class).create().get();
		toService = new Messenger(service.onBind(new Intent(app, HService.class)));
		toService(1, new Bundle());
		// The contact list update arrives without any what 12 request.
		assertTrue(await(21, 3).getData().containsKey("b_bu"));
		assertEquals("Vera", ContactLoader.getInstance(app).getBuddies(false).get(0).getName());
	}

	@Test
	public void aFailedConnectionShowsTheOfflineWarningTillHomeOpens() throws Exception {
		quit();
		RemoteSettings.getInstance(app).setPort(5299); // nothing listens there
		service = Robolectric.buildService(HService.class).create().get();
		Notification warning = null;
		// Polls up to 100 × 100 ms for the warning with notification id 2.
		for (int i = 0; i < 100 && warning == null; i++) {
			Thread.sleep(100);
			warning = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
		}
		assertEquals(app.getString(R.string.status_offline), shadowOf(warning).getContentText());
		// The service is stopped and cleared before the activity opens, so quit in teardown does
		// nothing for this test.
		XmppTestPeer.quit(service);
		service = null;
		// tapping it opens the home screen, which clears it; the test's messenger stands in for the quit service
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HService.class), screen.getBinder());
		// The saved intent behind the warning's content intent opens the home screen as a tap
		// would.
		Robolectric.buildActivity(HomeActivity.class, shadowOf(warning.contentIntent).getSavedIntent()).setup();
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
	}

	@Test
	public void quitStopsTheClient() throws Exception {
		int running = XmppTestPeer.managers(); // other tests' services may still run theirs
		quit(); // answered with code 0 once disconnected
		// Allows up to 5 s for the count to drop by one.
		for (int i = 0; i < 50 && XmppTestPeer.managers() == running; i++) {
			Thread.sleep(100);
		}
		assertEquals(running - 1, XmppTestPeer.managers());
	}

	private void toService(int what, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what);
		// Every message carries the caller name and the reply messenger.
		data.putString("name", "ServiceJobsTest");
		msg.setData(data);
		msg.replyTo = screen;
		toService.send(msg);
	}

	/** The first reply with this what and code within 10 s (removed from the list), else null. */
	private Message await(int what, int code) throws InterruptedException {
		// 100 rounds of idling plus a 100 ms sleep give the roughly 10 s limit.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : replies) {
				if (m.what == what && m.getData().getInt("as1") == code) {
					// Returning right after remove keeps the for-each loop from stepping over the
					// changed list, so no ConcurrentModificationException is raised.
					replies.remove(m);
					return m;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	private List<ChatMessage> history(String chatId, int count) throws InterruptedException {
		MessageTable table = new MessageTable(app, chatId, false);
		// Polls up to 50 × 100 ms until count messages are stored, then returns whatever is there,
		// even if it is fewer.
		for (int i = 0; i < 50 && table.getMessages(0).size() < count; i++) {
			Thread.sleep(100);
		}
		return table.getMessages(0);
	}

	private static Location location(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Both the wall-clock and the elapsed-realtime times are set to now, so the fix carries
		// current timestamps.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		return l;
	}
}
