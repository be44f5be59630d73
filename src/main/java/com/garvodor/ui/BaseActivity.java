/*
 * Base for every screen. onCreate sets the transition, creates the event tracker, reads the intent
 * extras, logs the screen start, applies the soft-input hooks, sets the subclass layout and wires
 * the optional header buttons to abstract callbacks. The tracker also logs back presses, clicks
 * and the screen stop in onDestroy. Long values are stored in a private SharedPreferences file
 * named by getScreenName.
 */
package com.garvodor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import locat.im.R;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.UiEventTracker;

public abstract class BaseActivity extends AppCompatActivity {
	protected Bundle extras;
	protected String buddyId;
	protected Intent intent;

	static {
		// Static, so it runs once when the class loads, before any subclass inflates a layout.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	protected boolean hideKeyboardOnStart() {
		return false;
	}

	protected boolean isAdjustResizeEnabled() {
		return false;
	}

	public final String tag = getClass().getSimpleName();
	protected UiEventTracker tracker = null;

	/**
	 * Returns true only when a bundle is given. buddyId becomes null when the "ex_b2" key is
	 * missing.
	 */
	protected boolean readExtras(Bundle ext) {
		boolean r = false;
		if (ext != null) {
			AppUtils.logBadInput(tag, ext);
			buddyId = ext.getString("ex_b2");
			r = true;
		}
		return r;
	}

	private ImageButton headerImageButton;
	private ImageButton headerMenuButton;

	protected abstract void onHeaderCloseClick(@NonNull View v);

	protected abstract void onHeaderMenuClick(@NonNull View v);

	protected abstract int getLayoutId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		AppLog.trace(tag);

		// Created before readExtras and before subclass code runs. trackEvent, trackScreen,
		// onBackPressed and onDestroy depend on it, so subclasses must call super.onCreate first.
		tracker = new UiEventTracker(this, tag);
		intent = getIntent();
		if (intent != null) {
			extras = intent.getExtras();
			readExtras(extras);
		}
		// set screen
		tracker.logScreenStart();

		if (hideKeyboardOnStart()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		// setSoftInputMode replaces the whole mode, so if both hooks return true, this call
		// overrides the hidden-keyboard state set above.
		if (isAdjustResizeEnabled()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		// Must come before the findViewById calls below, which look up views in this layout.
		setContentView(getLayoutId());

		headerImageButton = (ImageButton) findViewById(R.id.header_image_btn);
		// The header buttons are optional; a layout without them simply gets no listener.
		if (headerImageButton != null) {
			headerImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHeaderCloseClick(v);
				}
			});
		}
		headerMenuButton = (ImageButton) findViewById(R.id.header_menu);
		if (headerMenuButton != null) {
			headerMenuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHeaderMenuClick(v);
				}
			});
		}

	}

	@Override
	public void onBackPressed() {
		tracker.logClick("back");
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		tracker.logScreenStop();
		super.onDestroy();
	}

	public void trackEvent(String event) {
		tracker.logClick(event);
	}

	@NonNull
	protected abstract String getScreenName();

	public void trackScreen(String state) {
		tracker.logErrorOnly(state);
	}

	protected final int getColorRes(int id) {
		return ContextCompat.getColor(this, id);
	}

	@NonNull
	private final SharedPreferences getPrefs() {
		// One file per screen name, so screens that return the same name share their values.
		return getSharedPreferences(getScreenName(), MODE_PRIVATE);
	}

	@NonNull
	private SharedPreferences.Editor getPrefsEditor() {
		return getPrefs().edit();
	}

	protected long getLongPref(@NonNull String k, long defVal) {
		return getPrefs().getLong(k, defVal);
	}

	protected void putLongPref(@NonNull String k, long nv) {
		SharedPreferences.Editor e = getPrefsEditor();
		try {
			e.putLong(k, nv);
			// commit writes synchronously on the calling thread; a failure is only logged.
			e.commit();
		} catch (Exception x) {
			AppLog.error(tag, "failed", x);
		}
	}


}
