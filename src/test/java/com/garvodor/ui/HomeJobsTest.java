/*
 * Covers the home screen's navigation drawer, toolbar status icon, tab host, first-run showcase
 * and permission denial, plus the About and Legal screens, all without a real service.
 * fakeService() binds a Messenger on the main looper in the service's place, so every message the
 * activity sends is copied into toService. It also stores the support mail, website and short link
 * that the started intents are checked against. Tests build activities with home(), which idles
 * through two seconds of fake time. They then drive the drawer through menu() and read started
 * activities from the application shadow one at a time, oldest first.
 */
package com.garvodor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.garvodor.service.HService;
import com.garvodor.tools.PermHelper;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import locat.im.R;
import unnamed.AppUtils;
import unnamed.ChatMessage;
import unnamed.RemoteSettings;
import unnamed.TabFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Messages the activity sends to the bound service. They are copied because the looper
     * recycles each Message once its handler returns.
     */
    private final List<Message> toService = new ArrayList<>();

    @Before
    public void fakeService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The handler runs on the main looper, so sends are recorded only while the test idles it.
        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), msg -> toService.add(Message.obtain(msg))));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HService.class), service.getBinder());
        RemoteSettings settings = RemoteSettings.getInstance(app);
        settings.setSupportEmail("help@locat.example");
        settings.setWebsite("https://locat.example/");
        settings.setShortLink("https://s.example/x1");
    }

    private static void idle() {
        // Advances the fake clock two seconds, so posts delayed by up to that long also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private HomeActivity home() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return a;
    }

    private static void menu(HomeActivity a, int id) {
        ((NavigationView) a.findViewById(R.id.drawer_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Depth-first search of a view tree, v itself included, for the first view of the given class;
     * returns null when there is none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private Intent started() {
        // Each call pops the oldest started activity not yet read, or returns null when none is
        // left, so the checks must read intents in start order.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void settingsMapAndAboutStartTheirScreens() {
        HomeActivity a = home();
        menu(a, R.id.menu_item_settings);
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
        menu(a, R.id.menu_item_map);
        assertEquals(MapActivity.class.getName(), started().getComponent().getClassName());
        menu(a, R.id.menu_item_about);
        assertEquals(AboutActivity.class.getName(), started().getComponent().getClassName());
    }

    private void rate(HomeActivity a, int star) {
        menu(a, R.id.menu_item_rate);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A star of 0 means submitting with no star picked.
        if (star != 0) dialog.getCustomView().findViewById(star).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The dialog must close on submit whatever the rating.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateMailsLowRatingsAndOpensTheStoreForHighOnes() {
        HomeActivity a = home();
        rate(a, 0);
        // Submitting without a rating starts nothing.
        assertNull(started());

        rate(a, R.id.rate_star_3);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@locat.example", mail.getDataString());
        // Three stars produce a mail to support, with the rating in the subject; five stars
        // produce a store page link.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("rating 3 of 5"));

        rate(a, R.id.rate_star_5);
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=locat.im", store.getDataString());
    }

    @Test
    public void shareOpensTheChooserWithTheShortLink() {
        HomeActivity a = home();
        menu(a, R.id.menu_item_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_text, "https://s.example/x1"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void quitStopsTheServiceAndClosesEveryScreen() {
        HomeActivity other = home();
        HomeActivity a = home();
        // Drains the service starts made while building both activities, so the next read returns
        // only what quit sends.
        while (shadowOf(app).getNextStartedService() != null) { }
        menu(a, R.id.menu_item_quit);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Intent quit = shadowOf(app).getNextStartedService();
        assertEquals(HService.class.getName(), quit.getComponent().getClassName());
        // The quit start is marked by the boolean extra "quit" set to true.
        assertTrue(quit.getBooleanExtra("quit", false));
        assertTrue(a.isFinishing());
        // Quitting finishes not only the activity it was chosen in but the earlier one too.
        assertTrue(other.isFinishing());
    }

    @Test
    public void statusIconFollowsTheConnectionAndATapAsksTheService() {
        HomeActivity a = home();
        ImageView status = a.findViewById(R.id.toolbar_status_image);
        // Pairs of reply code and expected tint colour; each code is sent as a message with what
        // 99 and the code under key "as1".
        int[][] codes = {{3, R.color.md_green_400}, {0, R.color.md_red_400}, {1, R.color.md_yellow_800}};
        for (int[] c : codes) {
            Message reply = Message.obtain(null, 99);
            Bundle data = new Bundle();
            data.putInt("as1", c[0]);
            reply.setData(data);
            // Handed straight to the activity's handler, bypassing the Messenger, the same way a
            // service reply would arrive.
            a.handleMessage(reply);
            idle();
            // The icon is tinted with SRC_ATOP, so the check compares against a filter built the
            // same way; PorterDuffColorFilter compares by colour and mode.
            assertEquals(new PorterDuffColorFilter(a.getColor(c[1]), PorterDuff.Mode.SRC_ATOP), status.getColorFilter());
        }
        // Cleared so earlier traffic does not count; the tap must send what 11 as the first
        // message after this.
        toService.clear();
        status.performClick();
        idle();
        assertEquals(11, toService.get(0).what);
    }

    /** Detached and attached again, the tab host rebuilds its view; events reach the tabs that the pager shows. */
    @Test
    public void tabsTakeEventsAfterTheirHostViewIsRebuilt() {
        HomeActivity a = home();
        TabFragment tabs = (TabFragment) a.getSupportFragmentManager().findFragmentById(R.id.containerView);
        // commitNow runs each transaction at once, so the detach destroys the host's view and the
        // attach rebuilds it before the event is sent.
        a.getSupportFragmentManager().beginTransaction().detach(tabs).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(tabs).commitNow();
        idle();
        // The test passes as long as delivering a chat message to the rebuilt host does not throw.
        tabs.handleEvent(ChatMessage.createWithLocation(app, "h1mq15550100", "hi", null, null, false));
    }

    @Test
    public void firstRunShowcaseShowsOnlyUntilDismissed() {
        HomeActivity first = home();
        // Searched from the decor view, where the showcase overlay is attached.
        ShowcaseView showcase = find(first.getWindow().getDecorView(), ShowcaseView.class);
        assertNotNull(showcase);
        HomeActivity again = home();
        // A second activity built before dismissal still shows the showcase, so the seen flag is
        // set by hide(), not by first display.
        assertNotNull(find(again.getWindow().getDecorView(), ShowcaseView.class));
        showcase.hide();
        idle();
        assertNull(find(home().getWindow().getDecorView(), ShowcaseView.class));
    }

    @Test
    public void deniedLocationIsReportedAndExplained() {
        HomeActivity a = home();
        // Index of the next report, so the check reads only what this denial adds.
        int before = Crashlytics.exceptions.size();
        // Request code 301 with a denied result must both record a NoPermissionException and open
        // the explanation dialog.
        a.onRequestPermissionsResult(301, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Crashlytics.exceptions.get(before) instanceof PermHelper.NoPermissionException);
        assertEquals(a.getString(R.string.ui_no_permission_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void aboutButtonsStartTheirIntentsAndListTheLicences() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line must contain the build date; the non-empty check keeps this from
        // passing trivially.
        assertTrue(((TextView) a.findViewById(R.id.about_version)).getText().toString().contains(AppUtils.getBuildDate()));
        assertFalse(AppUtils.getBuildDate().isEmpty());

        a.findViewById(R.id.about_website_btn).performClick();
        assertEquals("https://locat.example/", started().getDataString());
        a.findViewById(R.id.about_feedback_btn).performClick();
        assertEquals("mailto:help@locat.example", started().getDataString());

        a.findViewById(R.id.about_terms_btn).performClick();
        Intent terms = started();
        assertEquals(LegalActivity.class.getName(), terms.getComponent().getClassName());
        // The Legal screen is built from the intent the terms button started, as the app would
        // open it.
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, terms).setup().get();
        assertTrue(((TextView) legal.findViewById(R.id.legal_txt)).getText().toString().contains("without warranty"));

        a.findViewById(R.id.about_3rd_party_btn).performClick();
        // Idled so the licences dialog is shown and its WebView load runs.
        idle();
        Dialog licences = ShadowDialog.getLatestDialog();
        WebView web = find(licences.getWindow().getDecorView(), WebView.class);
        // Read from the shadow's last loadDataWithBaseURL call, because Robolectric's WebView
        // renders nothing to inspect.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Smack") && html.contains("Material Dialogs"));
    }
}
