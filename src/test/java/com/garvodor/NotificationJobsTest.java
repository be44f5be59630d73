/*
 * Checks how incoming chat stanzas turn into the inbox notification, using Robolectric and a
 * registered screen messenger instead of a server. Setup registers a screen with HManager. Each
 * receive builds a stanza from a peer, feeds it to processMessage and waits until the screen gets
 * a reply with what 23, so assertions only run after each message has been handled. The test then
 * inspects the lines of notification id 1.
 */
package com.garvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import locat.im.R;
import unnamed.ChatMessage;
import unnamed.Notifications;
import unnamed.PrefsStore;

/** Incoming chat stanzas handed to HManager as Smack's chat listener does; no server needed. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private static final String OWN = "h1mq15550142001";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> shown = new ArrayList<>();
    private HManager manager;

    @Before
    public void registerScreen() throws Exception {
        // Clears earlier messages so that lines from a previous test do not reach this test's
        // inbox.
        Notifications.clearMessages(app);
        manager = new HManager(app);
        // what 1 with a name registers the screen, and HManager sends its replies to the replyTo
        // messenger.
        Message register = Message.obtain(null, 1);
        Bundle data = new Bundle();
        data.putString("name", "test");
        register.setData(data);
        // Only replies with what 23 are kept. Each is copied with Message.obtain because the
        // original is recycled after dispatch, and the callback returns false for every other
        // reply.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> msg.what == 23 && shown.add(Message.obtain(msg))));
        manager.messenger.send(register);
    }

    private void receive(String from, String text) throws Exception {
        receive(from, ChatMessage.createWithLocation(app, OWN, text, null, null, false));
    }

    private void receive(String from, ChatMessage message) throws Exception {
        org.jivesoftware.smack.packet.Message stanza = new org.jivesoftware.smack.packet.Message(OWN + "@localhost");
        stanza.setFrom(from + "@localhost/phone");
        stanza.setBody(message.serialize());
        int before = shown.size();
        manager.processMessage(null, stanza);
        // Waits up to 500 × 10 ms = 5 s, idling the main looper so the posted reply reaches the
        // handler.
        for (int i = 0; i < 500 && shown.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each stanza must give exactly one screen reply, even when notifications are off.
        assertEquals(before + 1, shown.size());
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private CharSequence[] lines() {
        return shadowOf(notifications()).getNotification(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    @Test
    public void threeMessagesFromTwoChatsGiveOneInboxWithTwoLines() throws Exception {
        PrefsStore.getInstance(app).setNotificationEnabled(true);
        // Trace: the chats ending 201 and 202 give [202 two, 201 one]. Then three replaces 201's
        // text in place, giving [202 two, 201 three].
        receive("h1mq15550142201", "one");
        receive("h1mq15550142202", "two");
        receive("h1mq15550142201", "three");
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, all.size());
        CharSequence[] lines = all.get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        // newest chat first, each chat with its latest text
        assertTrue(lines[0].toString().endsWith(" : two"));
        assertTrue(lines[1].toString().endsWith(" : three"));

        receive("h1mq15550142204", "c");
        receive("h1mq15550142205", "d");
        receive("h1mq15550142206", "e");
        // Before this line the list is [206, 205, 204, 202, 201]. again replaces 204's text at
        // index 2, and 201 stays last with three.
        receive("h1mq15550142204", "again"); // a listed chat is replaced in place, nothing dropped
        lines = lines();
        assertEquals(5, lines.length);
        assertTrue(lines[2].toString().endsWith(" : again"));
        assertTrue(lines[4].toString().endsWith(" : three"));
        // With five chats already listed, 207 goes to the front and 201 falls off the end, so
        // 202's two is now at index 4.
        receive("h1mq15550142207", "six"); // a sixth chat drops the oldest
        lines = lines();
        assertEquals(5, lines.length);
        assertTrue(lines[0].toString().endsWith(" : six"));
        assertTrue(lines[4].toString().endsWith(" : two"));
    }

    @Test
    public void trackingRequestsGiveTheLineTheChatRowShows() throws Exception {
        PrefsStore.getInstance(app).setNotificationEnabled(true);
        // The second chat, sent with false, is listed first and shows the stop request; the first,
        // sent with true, shows the start request.
        receive("h1mq15550142208", ChatMessage.createWithStatus(app, OWN, true, false));
        receive("h1mq15550142209", ChatMessage.createWithStatus(app, OWN, false, false));
        CharSequence[] lines = lines();
        assertTrue(lines[0].toString().endsWith(" : " + app.getString(R.string.ask_track_stop)));
        assertTrue(lines[1].toString().endsWith(" : " + app.getString(R.string.ask_track_start)));
    }

    @Test
    public void noNotificationWhileNotificationsAreOff() throws Exception {
        PrefsStore.getInstance(app).setNotificationEnabled(false);
        // receive still asserts one screen reply here, so the screen is told and only the system
        // notification is left out.
        receive("h1mq15550142203", "quiet");
        assertEquals(0, shadowOf(notifications()).size());
    }
}
