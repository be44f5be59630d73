/*
 * Drives the home screen's contacts tab and the contact card under Robolectric, against a live
 * XMPP peer on the local server. phone() fakes a device: permissions granted, an own line number,
 * a network location fix, and a contacts provider holding five entries, then points the app's
 * settings at the local server. home() creates the real service, binds it and builds the home
 * activity, waiting until it reports the connected reply code. refreshed() asks the tab to reload
 * and polls until the registered contact's presence colours her row. Both tests rely on that
 * order: phone(), then home(), then refreshed().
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
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.garvodor.XmppTestPeer;
import com.garvodor.service.HService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import locat.im.R;
import phone.ContactsProvider;
import unnamed.BuddyIds;
import unnamed.ChatState;
import unnamed.ContactsTab;
import unnamed.GeoUtils;
import unnamed.LocationJobsTest;
import unnamed.LetterAvatar;
import unnamed.NotificationStore;
import unnamed.RemoteSettings;
import unnamed.TabFragment;

/** The contacts tab and the contact card against the local ejabberd; Anna Berg is the registered contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    /**
     * Full XMPP address of the registered contact, built from the same buddy id the peer logs in
     * with, so the notification store can be queried by it.
     */
    static final String ANNA = BuddyIds.toBuddyId("+15550107001") + "@localhost";
    /**
     * Peer logged in as the registered contact; its presence drives the status dot, and closing it
     * mid-test makes the contact go offline.
     */
    XmppTestPeer anna;
    Application app;
    /**
     * Set only once home() runs; stop() quits the service only when it is set, so a test that
     * fails earlier does not touch an unstarted service.
     */
    HService service;

    @Before
    public void phone() throws Exception {
        // The peer logs in before the service starts, so its presence is already on the server
        // when the roster loads.
        anna = new XmppTestPeer(BuddyIds.toBuddyId("+15550107001"));
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the contacts reader, phone number lookup and location tracker never
        // stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator("310260"); // a US SIM: the own number may be national
        // The own number in national form; the test expects the contact entry holding the same
        // number in international form to be left out of the list.
        shadowOf(tm).setLine1Number("(555) 010-7000");
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This fix is what the shared-location SMS body later quotes.
        shadowOf(locations).simulateLocation(LocationJobsTest.fix(52.52, 13.405));
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // clear() and add() are called on the class, so the entries outlive any single provider
        // instance; clearing keeps an earlier test's entries from carrying over.
        ContactsProvider.clear();
        // One registered contact, two unregistered ones, the own number and a name starting with
        // '#'. The numbers come in mixed formats: spaced with plus, national, and compact
        // international.
        ContactsProvider.add("Anna Berg", "+1 555-010-7001");
        ContactsProvider.add("Daniel Roe", "5550107002");
        ContactsProvider.add("Bob Smith", "+15550107003");
        ContactsProvider.add("Me", "+15550107000");
        ContactsProvider.add("#hidden", "+15550107009");
        RemoteSettings settings = RemoteSettings.getInstance(app);
        settings.setServerAddress("localhost");
        settings.setPort(5222);
        settings.setSslEnabled(false);
        // Appended after a space to the SMS invite body checked in the second test.
        settings.setShortLink("https://locat.im/i");
    }

    @After
    public void stop() throws Exception {
        anna.close();
        if (service != null) XmppTestPeer.quit(service);
    }

    /**
     * Polls up to 400 times, 50 ms apart (about 20 seconds). Before each check it idles the main
     * looper, so posted UI work and service replies are handled. The sleep gives the network
     * threads time to progress. If the condition never holds, the test fails with the given label.
     */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out: " + what);
    }

    HomeActivity home() throws InterruptedException {
        // Creates the real service and registers its binder with the shadow application, so the
        // activity's bindService connects to this instance.
        service = Robolectric.buildService(HService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HService.class),
                service.onBind(new Intent(app, HService.class)));
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Returns only once replyCode reaches 3, the state this wait is labelled connected by; the
        // list steps need the server session.
        await("connected", () -> home.replyCode == 3);
        return home;
    }

    static ContactsTab contactsTab(HomeActivity home) {
        // The tab host sits in the activity's container. Selecting pager page 1 makes the pager
        // create the contacts tab as a child fragment, which the loop then finds by type rather
        // than by position.
        TabFragment tabs = (TabFragment) home.getSupportFragmentManager().findFragmentById(R.id.containerView);
        tabs.viewPager.setCurrentItem(1);
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof ContactsTab) return (ContactsTab) f;
        }
        throw new AssertionError("no contacts tab");
    }

    static RecyclerView.Adapter list(ContactsTab tab) {
        // Null until the tab has set an adapter, which is why the waits check for null first.
        return ((RecyclerView) tab.getView().findViewById(R.id.contacts_list)).getAdapter();
    }

    /**
     * Binds a fresh view holder for position i instead of reading laid-out children, so any row
     * can be inspected without a layout pass. The returned view is not attached to the list, but
     * the click listeners bound to it still fire.
     */
    static View row(ContactsTab tab, int i) {
        RecyclerView list = tab.getView().findViewById(R.id.contacts_list);
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, i);
        return holder.itemView;
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.contact_row_name)).getText().toString();
    }

    int status(View row) {
        // The status dot is a LetterAvatar drawable; its colour is compared against palette
        // colours to tell the presence state.
        return ((LetterAvatar) ((ImageView) row.findViewById(R.id.contact_image_status)).getDrawable()).getColor();
    }

    /** The refresh (what 12, sent by the refresh button) until Anna's presence has arrived. */
    ContactsTab refreshed(HomeActivity home) throws InterruptedException {
        final ContactsTab tab = contactsTab(home);
        // 12 is the action the refresh button sends; forwardAction returning true means the tab
        // handled it.
        assertTrue(tab.forwardAction(12, 0, 0, null));
        final int green = ContextCompat.getColor(app, R.color.md_green_400);
        // Three rows out of five entries shows that the own number and the '#' entry were dropped.
        // A green dot on row 0 shows the registered contact's presence arrived.
        await("three rows, Anna online", () -> list(tab) != null && list(tab).getItemCount() == 3 && status(row(tab, 0)) == green);
        return tab;
    }

    @Test
    public void refreshListsPhoneContactsAndTheSwitchAndFilterNarrowThem() throws Exception {
        final ContactsTab tab = refreshed(home());
        // sorted by name; the own number and '#' names are left out; the registered one has settings, the others invite
        String[] names = {"Anna Berg", "Bob Smith", "Daniel Roe"};
        for (int i = 0; i < 3; i++) {
            View row = row(tab, i);
            assertEquals(names[i], name(row));
            // Each row shows exactly one button: the settings button only on row 0 (the registered
            // contact), the invite button on all others.
            assertEquals(i == 0, row.findViewById(R.id.contact_settings_button).getVisibility() == View.VISIBLE);
            assertEquals(i != 0, row.findViewById(R.id.contact_invite_button).getVisibility() == View.VISIBLE);
            // Unregistered rows keep the grey dot because no presence ever arrives for them.
            if (i > 0) assertEquals(ContextCompat.getColor(app, R.color.md_grey_300), status(row));
        }

        ((EditText) tab.getView().findViewById(R.id.contacts_filter)).setText("an");
        await("filtered", () -> list(tab).getItemCount() == 2);
        assertEquals("Anna Berg", name(row(tab, 0)));
        assertEquals("Daniel Roe", name(row(tab, 1)));
        final RecyclerView.Adapter filtered = list(tab);
        assertTrue(tab.forwardAction(12, 0, 0, null)); // a reload keeps the filter
        // A new adapter instance proves the reload ran, and a count of 2 proves the filter text
        // was applied again.
        await("reloaded, still filtered", () -> list(tab) != filtered && list(tab).getItemCount() == 2);

        // The registered-only switch narrows the already text-filtered list, leaving one row.
        tab.getView().findViewById(R.id.contacts_filter_reg_switch).performClick();
        await("registered only", () -> list(tab).getItemCount() == 1);
        assertEquals("Anna Berg", name(row(tab, 0)));

        // A second home activity on the same bound service builds a new tab. The switch is still
        // checked there, so its state outlives the first tab.
        final ContactsTab reopened = contactsTab(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertTrue(((android.widget.Checkable) reopened.getView().findViewById(R.id.contacts_filter_reg_switch)).isChecked());
        await("reopened list", () -> list(reopened) != null && list(reopened).getItemCount() == 1);
        // Anna leaves: her presence turns the dot red
        anna.close();
        final int red = ContextCompat.getColor(app, R.color.md_red_400);
        // The reopened tab's row turns red once the peer disconnects, so the new tab, too, follows
        // presence changes.
        await("Anna offline", () -> status(row(reopened, 0)) == red);
    }

    @Test
    public void rowActionsOpenTheSmsAppAndTheCardWhoseDialogsPersist() throws Exception {
        HomeActivity home = home();
        ContactsTab tab = refreshed(home);

        // Tapping an unregistered contact's name opens a dialog offering to send her one's own
        // location.
        row(tab, 1).findViewById(R.id.contact_row_name_ll).performClick(); // Bob, not registered
        MaterialDialog share = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ui_contact_not_reg_send_text, "Bob Smith"), share.getContentView().getText().toString());
        share.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS goes to the contact's number in the compact form the entry stored it.
        assertEquals("smsto:+15550107003", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The body quotes the own fix and ends with the maps link GeoUtils builds for the same
        // point.
        assertTrue(body, body.contains(" is here: 52.52,13.405 ") && body.endsWith(GeoUtils.buildMapsUrl(new LatLng(52.52, 13.405))));

        row(tab, 2).findViewById(R.id.contact_invite_button).performClick(); // Daniel
        Intent invite = shadowOf(app).getNextStartedActivity();
        // The invite keeps the number exactly as the entry stored it: national form, no plus.
        assertEquals("smsto:5550107002", invite.getDataString());
        // The invite body is the string resource, a space, then the short link set in phone().
        assertEquals(app.getString(R.string.sms_invite_body) + " https://locat.im/i", invite.getStringExtra("sms_body"));

        row(tab, 0).findViewById(R.id.contact_settings_button).performClick(); // Anna
        // The card is started from the activity, so it is read from the activity's shadow, not the
        // application's.
        Intent card = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactCard.class.getName(), card.getComponent().getClassName());

        // The started intent is fed to a new ContactCard, so the card is tested as the tab opens
        // it.
        ContactCard cc = Robolectric.buildActivity(ContactCard.class, card).setup().get();
        assertEquals("Anna Berg", ((TextView) cc.findViewById(R.id.contact_card_name)).getText().toString());
        assertEquals(app.getString(R.string.status_online), ((TextView) cc.findViewById(R.id.contact_card_status)).getText().toString());
        // a registered contact without a record gets one, tracking disabled
        assertEquals(1, new NotificationStore(app).findRecord(ANNA).trackMode);
        assertEquals(app.getString(R.string.disabled), ((TextView) cc.findViewById(R.id.contact_settings_track_mode_btn)).getText().toString());

        // In the mode dialog, item index 2 is stored as trackMode 3.
        cc.findViewById(R.id.contact_settings_track_mode_btn).performClick();
        MaterialDialog mode = (MaterialDialog) ShadowDialog.getLatestDialog();
        mode.onItemSelected(mode, new View(cc), 2, mode.getItems().get(2), false); // full tracking
        assertEquals(3, new NotificationStore(app).findRecord(ANNA).trackMode);

        cc.findViewById(R.id.contact_settings_type_btn).performClick();
        MaterialDialog type = (MaterialDialog) ShadowDialog.getLatestDialog();
        type.onItemSelected(type, new View(cc), 1, type.getItems().get(1), false); // friend: auto-response
        ChatState saved = new NotificationStore(app).findRecord(ANNA);
        // Choosing friend type 1 forces trackMode 2, whatever mode was set before, and the mode
        // button's label follows.
        assertEquals(1, saved.friendType);
        assertEquals(2, saved.trackMode);
        assertEquals(app.getString(R.string.autoresponse), ((TextView) cc.findViewById(R.id.contact_settings_track_mode_btn)).getText().toString());

        cc.findViewById(R.id.contact_settings_track_mode_btn).performClick();
        mode = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Disabling first and then choosing type 0 checks that the type change still forces mode
        // 2, even from a disabled state.
        mode.onItemSelected(mode, new View(cc), 0, mode.getItems().get(0), false); // disabled
        cc.findViewById(R.id.contact_settings_type_btn).performClick();
        type = (MaterialDialog) ShadowDialog.getLatestDialog();
        type.onItemSelected(type, new View(cc), 0, type.getItems().get(0), false); // unspecified: auto-response too
        assertEquals(2, new NotificationStore(app).findRecord(ANNA).trackMode);
        assertEquals(app.getString(R.string.autoresponse), ((TextView) cc.findViewById(R.id.contact_settings_track_mode_btn)).getText().toString());

        // Bob has no track, so no record: picking in the dialogs stores and shows nothing
        String bob = BuddyIds.toBuddyId("+15550107003");
        // A card opened through createIntent for an unregistered contact. With no stored record,
        // picks in both dialogs must leave the label unchanged and create no record.
        ContactCard bobCard = Robolectric.buildActivity(ContactCard.class, ContactCard.createIntent(app, bob, false)).setup().get();
        TextView bobMode = bobCard.findViewById(R.id.contact_settings_track_mode_btn);
        String before = bobMode.getText().toString();
        bobMode.performClick();
        mode = (MaterialDialog) ShadowDialog.getLatestDialog();
        mode.onItemSelected(mode, new View(bobCard), 2, mode.getItems().get(2), false);
        bobCard.findViewById(R.id.contact_settings_type_btn).performClick();
        type = (MaterialDialog) ShadowDialog.getLatestDialog();
        type.onItemSelected(type, new View(bobCard), 2, type.getItems().get(2), false);
        assertEquals(before, bobMode.getText().toString());
        assertNull(new NotificationStore(app).findRecord(bob));
    }
}
