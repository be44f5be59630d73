/*
 * Settings screen that binds three switches and a tracking timeout picker to the shared
 * PrefsStore. Each control is initialized from the stored value in onCreate and writes back
 * immediately on change, so there is no separate save step.
 */
package com.garvodor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import locat.im.R;

import com.afollestad.materialdialogs.MaterialDialog;
import unnamed.PrefsStore;
import unnamed.TimeIntervals;

public class SettingsActivity extends BaseServiceActivity {
    PrefsStore settings;

    /**
     * When showLocationSettings is true, it adds the "ex_s1" extra with value 101. Otherwise the
     * intent carries no extras.
     */
    public static final Intent createIntent(Context context, boolean showLocationSettings) {
        Intent settingsIntent = new Intent(context, SettingsActivity.class);

        if (showLocationSettings) {
            settingsIntent.putExtra("ex_s1", 101);

        }
        return settingsIntent;
    }

    @Override
    protected void onHeaderCloseClick(@NonNull View v) {
        onBackPressed();

    }

    @Override
    protected void onHeaderMenuClick(@NonNull View view) {

    }


    @NonNull
    @Override
    protected String getScreenName() {
        return "sett";
    }


    @Override
    protected int getLayoutId() {
        return R.layout.settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before any listener is attached, since every listener writes through it.
        settings = PrefsStore.getInstance(this);

        // header title
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(getString(R.string.settings));

        // start on boot
        SwitchCompat bootSwitch = (SwitchCompat) findViewById(R.id.settings_boot_switch);
        // The checked state is set before the listener is attached, so restoring the stored value
        // does not write it back.
        bootSwitch.setChecked(settings.isBootStartEnabled());
        bootSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.setBootStartEnabled(isChecked);

            }
        });

        // notifications
        SwitchCompat notificationSwitch = (SwitchCompat) findViewById(R.id.settings_notif_switch);
        notificationSwitch.setChecked(settings.isNotificationEnabled());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.setNotificationEnabled(isChecked);
            }
        });

        // notification sound
        SwitchCompat soundSwitch = (SwitchCompat) findViewById(R.id.settings_notif_sound_switch);
        soundSwitch.setChecked(settings.isNotificationSoundEnabled());
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.setNotificationSoundEnabled(isChecked);
            }
        });

        // tracking timeout
        final Button timeoutButton = (Button) findViewById(R.id.settings_tracking_timeout_btn);
        // Compared against the five TimeIntervals constants. Any other stored value gets the
        // five-minute label, but the stored value itself is left unchanged.
        long currentTimeout = settings.getTrackingTimeout();


        if (currentTimeout == TimeIntervals.threeMinutes) {
            timeoutButton.setText(R.string.ui_timeout_3m);
        } else if (currentTimeout == TimeIntervals.fiveMinutes) {
            timeoutButton.setText(R.string.ui_timeout_5m);
        } else  if (currentTimeout == TimeIntervals.tenMinutes) {
            timeoutButton.setText(R.string.ui_timeout_10m);
        } else  if (currentTimeout == TimeIntervals.fifteenMinutes) {
            timeoutButton.setText(R.string.ui_timeout_15m);
        } else  if (currentTimeout == TimeIntervals.thirtyMinutes) {
            timeoutButton.setText(R.string.ui_timeout_30m);
        } else {
            timeoutButton.setText(R.string.ui_timeout_5m);
        }

        timeoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                trackEvent("btn_track_mode");

                // The items are listed in the same order as the switch below: index 0 is three
                // minutes and index 4 is thirty. The labels are uppercased here, and the button
                // later shows the chosen uppercased text.
                final ArrayList<String> items = new ArrayList<String>();
                items.add(getString(R.string.ui_timeout_3m).toUpperCase());
                items.add(getString(R.string.ui_timeout_5m).toUpperCase());
                items.add(getString(R.string.ui_timeout_10m).toUpperCase());
                items.add(getString(R.string.ui_timeout_15m).toUpperCase());
                items.add(getString(R.string.ui_timeout_30m).toUpperCase());

                new MaterialDialog.Builder(SettingsActivity.this)
                        .backgroundColorRes(R.color.white)
                        .titleColorRes(R.color.primary_text)
                        .title(R.string.ui_settings_tracking_timeout)
                        .widgetColorRes(R.color.charcoal)
                        .itemsColorRes(R.color.primary_text_grey)
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {

                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // The button label changes before the value is saved. The default
                                // branch leaves the stored timeout untouched.
                                timeoutButton.setText(text);
                                switch (which) {
                                    case 0 :
                                        settings.setTrackingTimeout(TimeIntervals.threeMinutes);
                                        break;
                                    case 1:
                                        settings.setTrackingTimeout(TimeIntervals.fiveMinutes);
                                        break;
                                    case 2:
                                        settings.setTrackingTimeout(TimeIntervals.tenMinutes);
                                        break;
                                    case 3:
                                        settings.setTrackingTimeout(TimeIntervals.fifteenMinutes);
                                        break;
                                    case 4:
                                        settings.setTrackingTimeout(TimeIntervals.thirtyMinutes);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).show();

            }
        });
    }
}
