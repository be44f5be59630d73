/*
 * Exercises small helpers under Robolectric: the websocket listener's default ping and
 * flash-policy handling, phone number and buddy id conversion, the chat message wire format,
 * avatar initials in two adapters, status mapping, an interpolator, time formatting, stream
 * reading, a weakly held handler callback and the connectivity check. The tests share no state;
 * only the two private factories are reused. The one that changes the process-wide locale and time
 * zone puts them back in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mixpanel.android.java_websocket.WebSocket;
import com.mixpanel.android.java_websocket.WebSocketListener;
import com.mixpanel.android.java_websocket.exceptions.InvalidHandshakeException;
import com.mixpanel.android.java_websocket.framing.Framedata;
import com.mixpanel.android.java_websocket.framing.FramedataImpl1;
import com.mixpanel.android.java_websocket.handshake.Handshakedata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import locat.im.R;

@RunWith(RobolectricTestRunner.class)
public class HelpersJobsTest {

    /** A socket that records the frames sent on it and reports the given remote address. */
    private static WebSocket socket(final InetSocketAddress remote, final List<Framedata> sent) {
        // A dynamic proxy implements WebSocket. Every method returns null except
        // getRemoteSocketAddress, and sendFrame also appends its frame to the list. A method with
        // a primitive return type would fail on that null, so only object-returning or void
        // methods may be reached.
        return (WebSocket) Proxy.newProxyInstance(WebSocket.class.getClassLoader(), new Class[]{WebSocket.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendFrame")) sent.add((Framedata) args[0]);
                    return method.getName().equals("getRemoteSocketAddress") ? remote : null;
                });
    }

    /** WebSocketAdapter leaves the other listener events abstract; none of them is reached here. */
    private static WebSocketListener draft() {
        // The anonymous subclass gives the abstract events empty bodies, so onWebsocketPing and
        // getFlashPolicy run exactly as WebSocketAdapter defines them.
        return new WebSocketAdapter() {
            public void onWebsocketMessage(WebSocket c, String m) {}
            public void onWebsocketMessage(WebSocket c, ByteBuffer b) {}
            public void onWebsocketOpen(WebSocket c, Handshakedata d) {}
            public void onWebsocketClose(WebSocket c, int i, String r, boolean b) {}
            public void onWebsocketClosing(WebSocket c, int i, String r, boolean b) {}
            public void onWebsocketCloseInitiated(WebSocket c, int i, String r) {}
            public void onWebsocketError(WebSocket c, Exception e) {}
            public void onWriteDemand(WebSocket c) {}
            public InetSocketAddress getLocalSocketAddress(WebSocket c) { return null; }
            public InetSocketAddress getRemoteSocketAddress(WebSocket c) { return null; }
        };
    }

    @Test
    public void draftAnswersPingWithPongAndServesFlashPolicy() throws Exception {
        List<Framedata> sent = new ArrayList<>();
        // An unresolved address needs no DNS lookup; only its port, 8123, matters to the policy
        // string.
        WebSocket ws = socket(InetSocketAddress.createUnresolved("localhost", 8123), sent);
        FramedataImpl1 ping = new FramedataImpl1(Framedata.Opcode.PING);
        ping.setPayload(ByteBuffer.wrap("abc".getBytes("UTF-8")));
        WebSocketListener listener = draft();

        // A ping must produce exactly one frame on the socket: a PONG that carries the same
        // payload.
        listener.onWebsocketPing(ws, ping);
        assertEquals(1, sent.size());
        assertEquals(Framedata.Opcode.PONG, sent.get(0).getOpcode());
        // ByteBuffer.equals compares the remaining bytes, so this checks the echoed payload
        // content, not its identity.
        assertEquals(ByteBuffer.wrap("abc".getBytes("UTF-8")), sent.get(0).getPayloadData());

        String policy = listener.getFlashPolicy(ws);
        assertTrue(policy, policy.contains("to-ports=\"8123\""));
        // The policy must end with a NUL character.
        assertTrue(policy.endsWith("\0"));
        try {
            // A socket whose remote address is null has no port to name, and getFlashPolicy must
            // throw InvalidHandshakeException instead of returning a policy.
            listener.getFlashPolicy(socket(null, sent));
            fail("unbound socket must be refused");
        } catch (InvalidHandshakeException expected) {
        }
    }

    @Test
    public void phoneNumbersIdsAndCountries() {
        // A national number gets its country's calling code and a plus: "2025550100" with "us"
        // becomes "+12025550100". A number already starting with "+" comes back unchanged.
        assertEquals("+12025550100", PhoneUtils.toE164("t", "2025550100", "us"));
        assertEquals("+4930123456", PhoneUtils.toE164("t", "+4930123456", "us"));
        // With "de", this number with a leading zero is expected back exactly as given, and text
        // that is not a number, such as "x", is returned unchanged.
        assertEquals("030123456", PhoneUtils.toE164("t", "030123456", "de"));
        assertEquals("x", PhoneUtils.toE164("t", "x", "us"));

        // Spaces, brackets, dashes and a leading plus are accepted, but a letter fails, and so
        // does a four-digit string.
        assertTrue(PhoneUtils.isPhoneNumber("+1 (555) 010-2000"));
        assertFalse(PhoneUtils.isPhoneNumber("12a45"));
        assertFalse(PhoneUtils.isPhoneNumber("1234"));

        // getCountryIso maps each number to a lowercase two-letter code; an unknown number such as
        // 999 gives an empty string rather than null.
        assertEquals("de", PhoneUtils.CountryCodes.getCountryIso(262));
        assertEquals("fk", PhoneUtils.CountryCodes.getCountryIso(750));
        assertEquals("cd", PhoneUtils.CountryCodes.getCountryIso(630)); // not the Republic of the Congo
        assertEquals("", PhoneUtils.CountryCodes.getCountryIso(999));

        // buddyIdToPhone drops the "h1mq" prefix and the "@host" part and adds "+". toBuddyId goes
        // the other way and adds no host.
        assertEquals("+15550100", BuddyIds.buddyIdToPhone("t", "h1mq15550100@host"));
        assertEquals("h1mq15550100", BuddyIds.toBuddyId("+15550100"));
        // normalizeKey ignores case as well as the "@host/resource" tail, so both forms give the
        // same key.
        assertEquals(BuddyIds.normalizeKey("H1mq15550100"), BuddyIds.normalizeKey("h1mq15550100@localhost/phone"));
    }

    @Test
    public void chatMessageSurvivesTheWire() {
        // The text carries a '#' and spaces, which the serialized body must bring back unchanged.
        ChatMessage out = new ChatMessage(ChatMessage.TYPE_LOCATION, "h1mq15550100@localhost", "here # now", false,
                ChatMessage.STATUS_NONE);
        out.setTimestamp(1500000000000L);
        out.setLocation(new PlaceData("home", 52.5, 13.4));
        out.setState(ChatMessage.STATE_WHERE_YOU);

        org.jivesoftware.smack.packet.Message stanza = new org.jivesoftware.smack.packet.Message();
        // The sender carries a host and a resource, yet getJid below expects only the bare
        // "h1mq15550100".
        stanza.setFrom("h1mq15550100@localhost/phone");
        stanza.setBody(out.serialize());
        ChatMessage in = new ChatMessage(stanza, false);

        assertEquals("h1mq15550100", in.getJid());
        assertEquals(ChatMessage.TYPE_LOCATION, in.getType());
        assertEquals("here # now", in.getText());
        assertEquals(1500000000000L, in.getTimestamp());
        assertEquals("home", in.getLocation().label);
        assertEquals(52.5, in.getLocation().latitude, 0);
        assertEquals(13.4, in.getLocation().longitude, 0);
        assertEquals(ChatMessage.STATE_WHERE_YOU, in.getState());

        // Text that is not a serialized message is kept whole as the text, and the location left
        // from the earlier parse is cleared.
        in.parse("not a message");
        assertEquals("not a message", in.getText());
        assertNull(in.getLocation());
    }

    /** Contact and history rows take initials from the name's words, whatever spaces stand around them. */
    @Test
    public void rowInitialsSkipExtraSpacesAndBlankNames() {
        // The theme wrapper gives the inflated rows the app theme, which a plain application
        // context lacks.
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        FrameLayout parent = new FrameLayout(ctx);
        // The names test a leading space and a double space between words. An empty name falls
        // back to the unknown_contact_letter string.
        String[][] cases = {{" Eve Stone", "ES"}, {"Ann  Lee", "AL"}, {"", ctx.getString(R.string.unknown_contact_letter)}};
        ArrayList<Contact> contacts = new ArrayList<>();
        List<HistoryStore.HistoryEntry> history = new ArrayList<>();
        for (String[] c : cases) {
            Contact contact = new Contact(0);
            contact.setName(c[0]);
            contacts.add(contact);
            // Only the last argument, the name, varies between cases; the other fields are fixed.
            history.add(new HistoryStore.HistoryEntry(0, 0, false, false, "h1mq15550100", "h1", null, c[0]));
        }
        ContactAdapter people = new ContactAdapter(ctx, contacts, null);
        HistoryAdapter chats = new HistoryAdapter(ctx, history);
        for (int i = 0; i < cases.length; i++) {
            // Rows are created and bound straight on the adapters, with view type 0 and no
            // RecyclerView around them.
            RecyclerView.ViewHolder row = people.onCreateViewHolder(parent, 0);
            people.onBindViewHolder(row, i);
            assertEquals(cases[i][1], ((LetterAvatar) ((ImageView) row.itemView.findViewById(R.id.contact_image)).getDrawable()).getText());
            row = chats.onCreateViewHolder(parent, 0);
            chats.onBindViewHolder(row, i);
            assertEquals(cases[i][1], ((LetterAvatar) ((ImageView) row.itemView.findViewById(R.id.history_row_image)).getDrawable()).getText());
        }
    }

    @Test
    public void statusAndInterpolation() {
        // Codes 1 and 2 both read as connecting, and -1 falls to status_invalid.
        assertEquals(R.string.status_offline, StatusResolver.getStatusResource(0));
        assertEquals(R.string.status_connecting, StatusResolver.getStatusResource(1));
        assertEquals(R.string.status_connecting, StatusResolver.getStatusResource(2));
        assertEquals(R.string.status_online, StatusResolver.getStatusResource(3));
        assertEquals(R.string.status_invalid, StatusResolver.getStatusResource(-1));

        ElasticInterpolator elastic = new ElasticInterpolator(1, 10);
        // The curve starts at 0 and, with these arguments, reaches about 1.3087 at input 1 instead
        // of ending at 1.
        assertEquals(0f, elastic.getInterpolation(0f), 1e-6);
        assertEquals(1.3087f, elastic.getInterpolation(1f), 1e-3);
    }

    @Test
    public void stringUtilsFormatAndRead() {
        // formatTime follows the default locale and time zone. Pinning US and UTC makes the
        // expected string fixed, and the finally block restores both so later tests see the
        // original defaults.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.US);
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // The expected shape is day, short month, comma, year, comma, two spaces, then the
            // 24-hour time.
            assertEquals("14 Jul, 2017,  02:40", StringUtils.formatTime(1500000000000L));
            String now = StringUtils.formatTime(System.currentTimeMillis());
            // A timestamp of 0 formats as the current day. Only the first 13 characters, the date
            // up to its second comma, are compared, so the clock may move between the two calls.
            assertEquals(now.substring(0, 13), StringUtils.formatTime(0).substring(0, 13));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }

        // The newline inside the stream is kept in the result.
        assertEquals("line\nnext", StringUtils.readStream("t", new ByteArrayInputStream("line\nnext".getBytes())));
        // A stream that throws on read yields an empty string instead of an exception.
        assertEquals("", StringUtils.readStream("t", new InputStream() {
            public int read() throws IOException {
                throw new IOException("gone");
            }
        }));
    }

    @Test
    public void weakHandlerDeliversWhileTheCallbackLives() throws Exception {
        // The message is handled on another thread, so the latch waits for it, bounded at five
        // seconds below.
        final CountDownLatch done = new CountDownLatch(1);
        final Looper[] ranOn = new Looper[1];
        Handler.Callback callback = msg -> {
            ranOn[0] = Looper.myLooper();
            done.countDown();
            return true;
        };
        // createThreadLooper returns the looper of a new thread; the test asserts that the
        // callback ran on that looper. quit then ends the thread.
        Looper looper = WeakHandler.createThreadLooper("helpers-test");
        new WeakHandler(looper, callback).sendEmptyMessage(5);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(looper, ranOn[0]);
        looper.quit();

        AtomicInteger calls = new AtomicInteger();
        // The lambda captures only the counter, so nothing but the local variable and the handler
        // refers to the callback.
        Handler.Callback gone = msg -> calls.incrementAndGet() > 0;
        // The probe shows when the callback has been collected, without keeping it alive itself.
        WeakReference<Handler.Callback> probe = new WeakReference<>(gone);
        WeakHandler handler = new WeakHandler(Looper.getMainLooper(), gone);
        // Clearing the local variable leaves the handler as the only holder of the callback.
        gone = null;
        // Up to 50 garbage collections, 10 ms apart, about half a second in total, stop as soon as
        // the callback is gone.
        for (int i = 0; i < 50 && probe.get() != null; i++) {
            System.gc();
            SystemClock.sleep(10);
        }
        // handleMessage is called directly, not through the looper. Once the callback has been
        // collected, no call reaches it and the counter stays 0.
        handler.handleMessage(Message.obtain());
        assertEquals(0, calls.get());
    }

    @Test
    public void connectivityFollowsTheActiveNetwork() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network reads as connected and a disconnected one as not connected.
        // With no active network at all, null, the check returns false rather than failing.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ConnectivityLiveData.isConnected(ctx));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(ConnectivityLiveData.isConnected(ctx));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ConnectivityLiveData.isConnected(ctx));
    }
}
