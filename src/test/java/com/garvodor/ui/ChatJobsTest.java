/*
 * Runs the chat screen, the chat row adapter and the home screen's history tab under Robolectric
 * against the local XMPP server, with an XmppTestPeer as the other party. The peer connects once
 * per class. Before each test, phone() sets the phone number, the server settings and a one-entry
 * contact store. After each test, the bound HService is quit, so its manager thread ends before
 * the next one starts. Tests drive the screens through clicks, key and touch events, pump the main
 * looper with await, and check both the views and what the peer receives.
 */
package com.garvodor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvodor.XmppTestPeer;
import com.garvodor.service.HService;
import com.shehabic.droppy.views.DroppyMenuItemView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import locat.im.R;
import unnamed.Address;
import unnamed.ChatAdapter;
import unnamed.BuddyPresence;
import unnamed.ChatMessage;
import unnamed.Contact;
import unnamed.ContactStore;
import unnamed.DeviceInfo;
import unnamed.HistoryStore;
import unnamed.HistoryTab;
import unnamed.LetterAvatar;
import unnamed.LocationJobsTest;
import unnamed.MapMarker;
import unnamed.MessageTable;
import unnamed.NotificationStore;
import unnamed.RemoteSettings;
import unnamed.TabFragment;

/** The chat screen and the history tab against the local ejabberd; the peer is a known, online contact. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * The peer's user name; the screens are opened with it as the chat id.
     */
    static final String PEER = "h1mq15550166101";
    /**
     * Shared by all tests in the class and closed once, in closePeer.
     */
    static XmppTestPeer peer;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by bindService; it stays null in tests that never bind, which quit checks.
     */
    HService service;

    @BeforeClass
    public static void peer() throws Exception {
        peer = new XmppTestPeer(PEER);
    }

    @AfterClass
    public static void closePeer() {
        peer.close();
    }

    @Before
    public void phone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Context device = DeviceInfo.getInstance(app).getContext();
        // The number goes to the TelephonyManager that DeviceInfo's context returns.
        shadowOf((TelephonyManager) device.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550166001");
        RemoteSettings settings = RemoteSettings.getInstance(app);
        settings.setServerAddress("localhost");
        settings.setPort(5222);
        settings.setSslEnabled(false);
        Contact c = new Contact(0);
        c.setName("Peer");
        c.setAddress(new Address("mobile", "+15550166101"));
        // Gives the contact the peer's JID with an available presence, so the peer is known and
        // online before any screen opens.
        c.setTrack(new BuddyPresence(peer.jid(), new Presence(Presence.Type.available)));
        // Emptied first, so this contact is the only one present.
        ContactStore.getInstance(app).removeAll();
        ContactStore.getInstance(app).addContact(c);
    }

    @After
    public void quit() throws Exception {
        // Skipped when no service was bound.
        if (service != null) XmppTestPeer.quit(service);
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds, each running 20 ms of main-looper time and then sleeping 50 ms: about
        // 20 s of real time before it fails with the label.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after idling, so work posted in this round already counts.
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out: " + what);
    }

    /** Binds HService (with or without a location fix) so screens reach the server. */
    void bindService(boolean fix) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the provider on but no fix, the screens have no location; with a fix they get
        // latitude 48.85 and longitude 2.35, which the send tests assert.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        if (fix) {
            Location l = new Location(LocationManager.NETWORK_PROVIDER);
            l.setLatitude(48.85);
            l.setLongitude(2.35);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
        // Created but not started; screens reach it only through the binder registered next.
        service = Robolectric.buildService(HService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HService.class),
                service.onBind(new Intent(app, HService.class)));
    }

    ChatActivity chat(Intent intent) throws InterruptedException {
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Waits until the history adapter exists and the reply code is 3.
        await("history loaded", () -> list(chat).getAdapter() != null && chat.replyCode == 3);
        return chat;
    }

    static RecyclerView list(ChatActivity chat) {
        return chat.findViewById(R.id.chat);
    }

    static int count(ChatActivity chat) {
        return list(chat).getAdapter().getItemCount();
    }

    /** Opens the popup menu and returns its rows. */
    static List<View> menu(ChatActivity chat) {
        // Each call clicks the menu button again, so every menu(chat).get(i) opens a fresh popup
        // and reads its rows.
        chat.findViewById(R.id.chat_send_menu).performClick();
        List<View> rows = new ArrayList<>();
        // Collects every DroppyMenuItemView under the activity's decor view in depth-first order,
        // which is the order get(i) indexes.
        collect(chat.getWindow().getDecorView(), rows);
        return rows;
    }

    static void collect(View v, List<View> rows) {
        if (v instanceof DroppyMenuItemView) rows.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), rows);
        }
    }

    ChatMessage received() throws InterruptedException {
        // Waits up to 5 s for the peer's next message and parses it into a ChatMessage.
        return new ChatMessage(peer.poll(5000), false);
    }

    @Test
    public void eachMenuActionReachesTheOtherPhone() throws Exception {
        bindService(true);
        ChatActivity chat = chat(ChatActivity.createIntent(app, false, PEER, false));
        // With a known contact and a fix the menu has five rows; the unknown-chat test expects
        // two.
        assertEquals(5, menu(chat).size());

        menu(chat).get(0).performClick();
        ChatMessage here = received();
        assertEquals(app.getString(R.string.im_here), here.getText());
        assertEquals(48.85, here.getLocation().latitude, 1e-6);
        // Rows 1 to 3 send states 1, 2 and 3; only row 1 also carries the where-are-you text, the
        // others an empty text.
        int[] states = {1, 2, 3};
        for (int i = 1; i <= 3; i++) {
            menu(chat).get(i).performClick();
            ChatMessage got = received();
            assertEquals(states[i - 1], got.getState());
            assertEquals(i == 1 ? app.getString(R.string.where_are_you) : "", got.getText());
        }
        // The four messages sent above: one from row 0 and three from rows 1 to 3.
        assertEquals(4, count(chat));

        menu(chat).get(4).performClick();
        Intent card = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactCard.class.getName(), card.getComponent().getClassName());
        // ex_b2 carries the chat id, as it does for a chat opened from history.
        assertEquals(PEER, card.getStringExtra("ex_b2"));
    }

    @Test
    public void sendCarriesTheLocationOnlyWithTheSwitchOnAndEnterSendsButNotEmptyInput() throws Exception {
        bindService(true);
        ChatActivity chat = chat(ChatActivity.createIntent(app, false, PEER, false));
        EditText input = chat.findViewById(R.id.chat_new_msg);
        input.setText("one");
        chat.findViewById(R.id.chat_send).performClick();
        ChatMessage one = received();
        assertEquals("one", one.getText());
        assertEquals(2.35, one.getLocation().longitude, 1e-6);
        // A send clears the input.
        assertEquals("", input.getText().toString());
        // row binds a fresh holder for position 0, so the click runs the handler the adapter
        // bound, which opens the map with the message text under ex_m.
        row(chat, 0).findViewById(R.id.chat_location_txt).performClick();
        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("one", map.getStringExtra("ex_m"));

        // Turns the location switch off, so the next message carries no coordinates, read back as
        // a NaN latitude.
        chat.findViewById(R.id.header_switch).performClick();
        input.setText("two");
        // Enter on the input also sends, and the key event is consumed.
        assertTrue(input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        ChatMessage two = received();
        assertEquals("two", two.getText());
        assertTrue(Double.isNaN(two.getLocation().latitude));

        // Both send paths with the input now empty: nothing reaches the peer within 1 s, and the
        // list still holds the two messages.
        chat.findViewById(R.id.chat_send).performClick();
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNull(peer.poll(1000));
        assertEquals(2, count(chat));
    }

    @Test
    public void anUnknownChatOffersTwoActionsAndNeedsAFixAndAdminChatsAreReadOnly() throws Exception {
        // Two admin ids separated by ';'; the admin chat below uses the second.
        RemoteSettings.getInstance(app).setAdm("h1madm0;h1madm1");
        // No fix this time, so a send from the unknown chat must be refused.
        bindService(false);
        // A chat id that ContactStore does not hold.
        ChatActivity chat = chat(ChatActivity.createIntent(app, false, "h1mq15550166999", false));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_bottom_rl).getVisibility());
        ((EditText) chat.findViewById(R.id.chat_new_msg)).setText("where?");
        chat.findViewById(R.id.chat_send).performClick();
        // Without a fix, the send is refused with a toast and nothing is added.
        assertEquals(app.getString(R.string.ui_chat_unable_to_get_location), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(chat));
        assertEquals(2, menu(chat).size());

        // The first argument true opens the chat as read only: the input bar and the offline
        // warning are hidden.
        ChatActivity admin = chat(ChatActivity.createIntent(app, true, "h1madm1", false));
        assertEquals(View.GONE, admin.findViewById(R.id.chat_bottom_rl).getVisibility());
        assertEquals(View.GONE, admin.findViewById(R.id.chat_user_offline_warning).getVisibility());
    }

    @Test
    public void rowPromptsStoreTheTrackingModeAndAllowAndEnableAnswer() throws Exception {
        // Stores two seen incoming messages for the peer, with states 2 and 1, before the screen
        // opens, so the history loads them as rows.
        MessageTable table = new MessageTable(app, PEER, false);
        table.addMessage(incoming(2, ChatMessage.STATUS_SEEN));
        table.addMessage(incoming(1, ChatMessage.STATUS_SEEN));
        bindService(true);
        ChatActivity chat = chat(ChatActivity.createIntent(app, false, PEER, false));
        NotificationStore modes = new NotificationStore(app);
        // NotificationStore holds the peer's tracking mode, which is 1 once the chat has opened.
        assertEquals(1, modes.findRecord(PEER).trackMode);

        // Allow sets mode 3 and answers at once with the im_here text.
        row(chat, 0).findViewById(R.id.chat_allow_track).performClick();
        assertEquals(3, modes.findRecord(PEER).trackMode);
        assertEquals(app.getString(R.string.im_here), received().getText());
        // Decline sets mode 1 and sends nothing, which 500 ms of silence confirms.
        row(chat, 0).findViewById(R.id.chat_decline_track).performClick();
        assertEquals(1, modes.findRecord(PEER).trackMode);
        assertNull(peer.poll(500));
        // Row 1's enable button sets mode 2 and also answers.
        row(chat, 1).findViewById(R.id.btn_chat_enable_autoresponse).performClick();
        assertEquals(2, modes.findRecord(PEER).trackMode);
        assertEquals(app.getString(R.string.im_here), received().getText());
        // Neither stored message is left unread.
        assertEquals(0, table.countUnread());
    }

    @Test
    public void theScreenTakesMessagesBeforeItsHistoryHasLoaded() throws Exception {
        bindService(true);
        List<Runnable> loads = new ArrayList<>(); // the history load waits until the messages are in
        // Every AsyncTask the screen starts is queued into loads instead of running, so the
        // history stays unloaded until loads run.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.createIntent(app, false, PEER, false)).setup().get();
        RecyclerView list = list(chat);
        // No adapter yet, because the history load is held back.
        assertNull(list.getAdapter());
        // A layout pass with the list 100 px shorter, as when the keyboard opens, happens while
        // there is still no adapter.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 100); // the keyboard opens
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) chat.findViewById(R.id.chat_new_msg)).setText("early");
        chat.findViewById(R.id.chat_send).performClick();
        // What 23 with a ChatMessage under cxm1 is how an incoming message is handed to the
        // screen, here before its history exists.
        Message in = Message.obtain(null, 23);
        Bundle data = new Bundle();
        data.putSerializable("cxm1", ChatMessage.createWithLocation(app, PEER, "also early", null, null, false));
        in.setData(data);
        chat.handleMessage(in);
        // The held loads run only after the sent and received messages are in.
        loads.forEach(Runnable::run);
        await("history loaded", () -> list(chat).getAdapter() != null);
        // The message typed before loading still reached the peer.
        assertEquals("early", received().getText());
    }

    /** A row reused from an automatic answer, which hides the enable button, shows it again for a question. */
    @Test
    public void aReusedRowShowsTheEnableButtonForANewQuestion() {
        ArrayList<MapMarker> messages = new ArrayList<>();
        // Position 0 is the automatic answer and position 1 a where-are-you question; both are
        // bound to one holder, as a recycled row would be.
        messages.add(new MapMarker(false, "here", PEER, "", null, 1L, 0, true, 0));
        messages.add(new MapMarker(false, "", PEER, "", null, 2L, ChatMessage.STATE_WHERE_YOU, false, 0));
        ChatAdapter adapter = new ChatAdapter(app, messages);
        // Built with a plain FrameLayout parent and the incoming view type, outside any
        // RecyclerView.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), adapter.VIEW_TYPE_IN);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.ll_chat_enable_auto_response).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.btn_chat_enable_autoresponse).getVisibility());
    }

    @Test
    public void incomingMessagesForThisChatAreAppendedOthersIgnored() throws Exception {
        bindService(true);
        final ChatActivity chat = chat(ChatActivity.createIntent(app, false, PEER, false));
        // Sent to the account whose user part ends in the number set in phone(); the body is a
        // serialized ChatMessage, which the screen appends.
        peer.send("h1mq15550166001@localhost", ChatMessage.createWithLocation(app, "x", "hi", null, null, false).serialize());
        await("appended", () -> count(chat) == 1);
        assertEquals("hi", ((TextView) row(chat, 0).findViewById(R.id.chat_txt)).getText().toString());

        // Handed straight to the screen, not through the service; its chat id is another chat's,
        // so the count stays 1.
        Message other = Message.obtain(null, 23);
        Bundle data = new Bundle();
        data.putSerializable("cxm1", ChatMessage.createWithLocation(app, "h1mq15550166998", "not here", null, null, false));
        other.setData(data);
        chat.handleMessage(other);
        assertEquals(1, count(chat));
    }

    @Test
    public void historyBadgesShowUnreadCountsAndOpeningAChatClearsItsBadge() throws Exception {
        // Two ordinary chats and one admin id.
        final String a = "h1mq15550166201", b = "h1mq15550166202", adm = "h1mq15550166301";
        RemoteSettings.getInstance(app).setAdm(adm);
        MessageTable ta = new MessageTable(app, a, false);
        // Chat a gets two seen messages and b one read message, so a's badge shows 2 and b's is
        // hidden.
        ta.addMessage(incoming(0, ChatMessage.STATUS_SEEN));
        ta.addMessage(incoming(0, ChatMessage.STATUS_SEEN));
        new MessageTable(app, b, false).addMessage(incoming(0, ChatMessage.STATUS_READ));
        bindService(true);
        final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        final HistoryTab tab = historyTab(home.get());
        // The history tab is looked up right after setup; the test then waits for reply code 3.
        await("connected", () -> home.get().replyCode == 3);
        // The admin peer connects and sends one message, which makes a third history row;
        // try-with-resources disconnects it afterwards.
        try (XmppTestPeer admin = new XmppTestPeer(adm)) {
            admin.send("h1mq15550166001@localhost", ChatMessage.createWithLocation(app, "x", "news", null, null, false).serialize());
            final RecyclerView rows = tab.getView().findViewById(R.id.chats_list);
            await("admin row", () -> rows.getAdapter().getItemCount() == 3);
        }
        // The badge is a LetterAvatar whose text is the unread count.
        assertEquals("2", ((LetterAvatar) badge(tab, a).getDrawable()).getText());
        assertEquals(View.GONE, badge(tab, b).getVisibility());
        assertEquals("1", ((LetterAvatar) badge(tab, adm).getDrawable()).getText());
        View gps = tab.getView().findViewById(R.id.chats_warning_no_gps);
        View network = tab.getView().findViewById(R.id.chats_warning_no_network);
        // Location and network are both available here, so both warnings are hidden.
        assertEquals(View.GONE, gps.getVisibility());
        assertEquals(View.GONE, network.getVisibility());

        // A touch sequence on the row opens its chat, and ex_b2 carries the chat id.
        tap(tab, row(tab, a));
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(a, open.getStringExtra("ex_b2"));
        // Opening the chat and waiting for its history is what clears a's badge, checked after the
        // restart below.
        chat(open).finish();
        // the admin's chat opens read only, with its message, which is then read
        tap(tab, row(tab, adm));
        ChatActivity news = chat(shadowOf(home.get()).getNextStartedActivity());
        assertEquals(View.GONE, news.findViewById(R.id.chat_bottom_rl).getVisibility());
        assertEquals(1, count(news));
        news.finish();

        // back on the tab: badges cleared, and the warnings come back while their conditions hold
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A full stop-and-restart cycle; the badges and warnings are checked as the screen shows
        // them on return.
        home.pause().stop().restart().start().resume();
        assertEquals(View.GONE, badge(tab, a).getVisibility());
        assertEquals(View.GONE, badge(tab, adm).getVisibility());
        assertEquals(View.VISIBLE, network.getVisibility());
        assertEquals(View.VISIBLE, gps.getVisibility());
        gps.performClick();
        // The GPS warning opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    static ChatMessage incoming(int state, int status) {
        // A unique id per call comes from nanoTime; the message is from PEER, stamped now, with
        // the given state and status.
        return new ChatMessage(ChatMessage.TYPE_TEXT, "u" + System.nanoTime(), false, PEER, System.currentTimeMillis(),
                "m", "{}", state, false, status);
    }

    static View row(ChatActivity chat, int position) {
        RecyclerView list = list(chat);
        // Creates and binds a fresh holder outside the RecyclerView's layout, so a row is
        // reachable without measuring; its clicks run the handlers bound for that position.
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().onBindViewHolder(holder, position);
        return holder.itemView;
    }

    static HistoryTab historyTab(HomeActivity home) {
        // containerView holds the TabFragment, and the history tab is one of its child fragments.
        TabFragment tabs = (TabFragment) home.getSupportFragmentManager().findFragmentById(R.id.containerView);
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof HistoryTab) return (HistoryTab) f;
        }
        throw new AssertionError("no history tab");
    }

    View row(HistoryTab tab, String chatId) {
        RecyclerView list = tab.getView().findViewById(R.id.chats_list);
        // Finds the position through HistoryStore.getAll, so the tab must list chats in the
        // store's order.
        List<HistoryStore.HistoryEntry> all = HistoryStore.getInstance(app).getAll();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).label.equals(chatId)) {
                list.scrollToPosition(i);
                // Scrolling, measuring and laying out at 480 by 800 gives position i a laid-out
                // holder with real bounds, which tap needs.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row for " + chatId);
    }

    ImageView badge(HistoryTab tab, String chatId) {
        return row(tab, chatId).findViewById(R.id.history_row_badge);
    }

    static void tap(HistoryTab tab, View row) {
        RecyclerView list = tab.getView().findViewById(R.id.chats_list);
        // The row's centre in list coordinates, because a child's left and top are relative to the
        // list.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, reach the list as a real tap, unlike
        // performClick on the row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
