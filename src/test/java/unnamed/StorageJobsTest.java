/*
 * Covers the storage layer on Robolectric's SQLite and content providers: encrypted message
 * tables, the cipher helper, record lookup in the notification store, contact storage and loading,
 * and applying fetched remote settings. The message test opens the raw database file to check that
 * the stored columns differ from the plain values. It then follows the history entry that the
 * insert created back to the same table. Remote settings are fed from a temporary properties file
 * whose path is passed through a system property.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import phone.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void messagesReadBackEqualWhileTheirTextIsStoredEncrypted() {
        String buddy = "h1mq15550100";
        // Cyrillic letters and an emoji, a surrogate pair in Java, check that encryption
        // round-trips more than ASCII.
        String text = "Привет, where are you? 😀";
        MessageTable table = new MessageTable(ctx, buddy, false);
        table.addMessage(new ChatMessage(ChatMessage.TYPE_TEXT, "uid-1", true, buddy + "@localhost", 1000L, text,
                null, ChatMessage.STATE_NONE, false, ChatMessage.STATUS_SEEN));

        // Reading back through the table gives the plain values, although the file holds other
        // bytes.
        ArrayList<ChatMessage> back = table.getMessages(0);
        assertEquals(1, back.size());
        assertEquals(text, back.get(0).getText());
        assertEquals("uid-1", back.get(0).getUid());
        assertEquals(buddy + "@localhost", back.get(0).getJid());
        assertEquals(1000L, back.get(0).getTimestamp());

        // The file name comes from DatabaseHelper.tableName with the same arguments the table was
        // opened with. Columns a, c and e are checked against the uid, the jid and the text, and
        // none may hold its plain value.
        String file = ctx.getDatabasePath(DatabaseHelper.tableName("MessageTable", buddy, false)).getPath();
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
        Cursor r = raw.rawQuery("SELECT a, c, e FROM hc", null);
        r.moveToFirst();
        assertNotEquals("uid-1", r.getString(0));
        assertFalse(r.getString(1).contains(buddy));
        assertFalse(r.getString(2).contains("where"));
        r.close();
        raw.close();

        // the history entry names this database, and the history row opens it by that name
        HistoryStore.HistoryEntry entry = null;
        // The loop keeps the last entry whose label is the buddy id.
        for (HistoryStore.HistoryEntry he : HistoryStore.getInstance(ctx).getAll()) {
            if (he.label.equals(buddy)) {
                entry = he;
            }
        }
        assertNotNull(entry);
        // A table opened from the entry's label and detail must reach the same database and its
        // one message.
        assertEquals(1, new MessageTable(ctx, entry.label, entry.detail).getMessages(0).size());
    }

    @Test
    public void cipherRoundTripsEmptyAndNonAsciiTextAndDependsOnTheKey() {
        for (String value : new String[]{"", "Ünïcödé ✓ 日本"}) {
            // An empty string is encrypted as well, and the stored form must still differ from the
            // value.
            String stored = CipherHelper.encrypt(ctx, value, "k1");
            assertNotEquals(value, stored);
            // Encrypting the same value twice with the same key gives different output, so stored
            // values can never be compared directly.
            assertNotEquals(stored, CipherHelper.encrypt(ctx, value, "k1"));
            // decrypt takes the stored string's bytes, not the string.
            assertEquals(value, CipherHelper.decrypt(ctx, stored.getBytes(), "k1"));
        }
        String stored = CipherHelper.encrypt(ctx, "secret", "k1");
        // A wrong key returns something other than the plain text instead of throwing.
        assertNotEquals("secret", CipherHelper.decrypt(ctx, stored.getBytes(), "k2"));
    }

    @Test
    public void aBuddyIdAndItsBareJidFindTheSameTrackRecord() {
        NotificationStore store = new NotificationStore(ctx);
        ChatState state = new ChatState();
        state.label = "h1mq15550111";
        store.insert(state);

        // Looking up the bare jid with "@localhost" finds the record stored under the bare id.
        ChatState found = store.findRecord("h1mq15550111@localhost");
        assertNotNull(found);
        found.trackMode = 3;
        found.friendType = 2;
        // add on the found record updates it in place; count below stays at 1.
        store.add(found);

        // A new store instance proves the changed fields were persisted, not only held in memory.
        ChatState again = new NotificationStore(ctx).findRecord("h1mq15550111");
        assertEquals(3, again.trackMode);
        assertEquals(2, again.friendType);
        assertEquals(1, store.count());
    }

    @Test
    public void contactsSurviveAMissingPresenceAndAMissingContactsProvider() {
        Contact c = new Contact(0);
        c.setName("Eve");
        c.setAddress(new Address("mobile", "+15550107001"));
        // A null presence is stored and comes back as null, with the jid intact.
        c.setTrack(new BuddyPresence("h1mq15550107001@localhost", null));
        ContactStore.getInstance(ctx).addContact(c);
        Contact back = ContactStore.getInstance(ctx).findContact("h1mq15550107001");
        assertEquals("h1mq15550107001@localhost", back.getTrack().jid);
        assertNull(back.getTrack().presence);

        ContactLoader loader = ContactLoader.getInstance(ctx);
        // While no provider answers ContactsContract.AUTHORITY, loadContacts returns 0 instead of
        // failing.
        assertEquals(0, loader.loadContacts(ctx)); // no contacts provider answers
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Clearing first makes the count below depend only on the one row added here.
        ContactsProvider.clear();
        ContactsProvider.add("Ann Lee", "+15550107002");
        assertEquals(1, loader.loadContacts(ctx));
    }

    @Test
    public void fetchedRemoteValuesApplyAndEmptyOnesKeepTheStoredValue() throws Exception {
        File source = File.createTempFile("remote", ".properties");
        // shortlink and support_email are empty, adm is a list separated by ';', and server_param1
        // is false.
        try (FileWriter w = new FileWriter(source)) {
            w.write("website=http://w.example\nshortlink=\nserver_addr=localhost\nserver_port=5222\n"
                    + "support_email=\nadm=a1;a2\nfaq_url=http://faq.example\nserver_param1=false\n");
        }
        RemoteSettings settings = RemoteSettings.getInstance(ctx);
        // These preset values must survive, because empty fetched values keep what is stored.
        settings.setShortLink("http://s.example");
        settings.setSupportEmail("help@example.com");
        // no cache: a fetch reads the source
        RemoteConfig.getInstance().setConfigSettings(
                new ConfigSettings.ConfigSettingsBuilder().setDeveloperModeEnabled(true).build());
        // The system property names the file the fetch reads; it is cleared in finally so other
        // tests fetch nothing from it.
        System.setProperty(RemoteConfig.SOURCE_PROPERTY, source.getPath());
        try {
            settings.fetchConfig();
            // Running the main looper lets the fetch's posted completion apply the values before
            // they are read.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty(RemoteConfig.SOURCE_PROPERTY);
        }

        // The test expects isReady to stay false even after the values have been applied.
        assertFalse(settings.isReady());
        assertEquals("http://w.example", settings.getWebsite());
        assertEquals("http://s.example", settings.getShortLink());
        assertEquals("localhost", settings.getServerAddress());
        assertEquals(5222, settings.getPort());
        assertEquals("help@example.com", settings.getSupportEmail());
        // "a1;a2" is split on ';' into two entries, and server_param1=false reads back as SSL
        // disabled.
        assertArrayEquals(new String[]{"a1", "a2"}, settings.getAdmList());
        assertFalse(settings.isSslEnabled());
    }
}
