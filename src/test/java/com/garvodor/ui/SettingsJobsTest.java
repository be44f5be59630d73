/*
 * Checks that the settings screen saves its three switches and the chosen tracking interval, so
 * that a newly built screen shows them again. The test flips each switch and picks a row in the
 * interval dialog. It then builds a second activity and compares it with the recorded starting
 * states, the button label and the stored preference.
 */
package com.garvodor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v7.widget.SwitchCompat;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garvodor.service.HService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import locat.im.R;
import unnamed.PrefsStore;
import unnamed.TimeIntervals;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Both loops walk these ids in the same order, so before[i] always belongs to SWITCHES[i].
     */
    private static final int[] SWITCHES = {R.id.settings_boot_switch, R.id.settings_notif_switch,
            R.id.settings_notif_sound_switch};

    @Test
    public void switchesAndTrackingIntervalPersistWhenTheScreenReopens() {
        Application app = RuntimeEnvironment.getApplication();
        // the screen binds HService; a messenger that takes the screen's messages answers the bind
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        SettingsActivity first = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The starting states are recorded rather than assumed, so the test holds whatever the
        // stored preferences were before it ran.
        boolean[] before = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            SwitchCompat s = first.findViewById(SWITCHES[i]);
            before[i] = s.isChecked();
            s.performClick();
        }
        // The button opens a MaterialDialog, which ShadowDialog.getLatestDialog hands back as the
        // newest dialog shown.
        first.findViewById(R.id.settings_tracking_timeout_btn).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Running the posted main-looper work lets the dialog's list lay out its rows, so a view
        // holder exists at position 2 before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // third row: 10 minutes
        dialog.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A separate activity instance can only show what the first one persisted.
        SettingsActivity second = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < SWITCHES.length; i++) {
            // performClick toggles a switch, so each one must now read the opposite of its
            // recorded start.
            assertEquals(!before[i], ((SwitchCompat) second.findViewById(SWITCHES[i])).isChecked());
        }
        assertEquals(second.getString(R.string.ui_timeout_10m),
                ((Button) second.findViewById(R.id.settings_tracking_timeout_btn)).getText().toString());
        // Besides the label, the stored preference itself must hold the ten-minute value.
        assertEquals(TimeIntervals.tenMinutes, PrefsStore.getInstance(second).getTrackingTimeout());
    }
}
