/*
 * About screen. It fills in the header title and the version line, then wires four buttons. Each
 * button logs a click through trackEvent before it acts: it opens the website from remote
 * settings, sends feedback, shows the third-party licenses dialog from a raw resource, or opens
 * the legal screen. The header close button goes back, and the menu button does nothing.
 */
package com.garvodor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.psdev.licensesdialog.LicensesDialog;

import locat.im.R;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.RemoteSettings;
import unnamed.StringUtils;

public class AboutActivity extends BaseActivity {

	private Button websiteButton;
	private Button feedbackButton;
	private Button termsButton;
	private Button libsButton;

	@NonNull
	@Override
	protected String getScreenName() {
		// Also names the SharedPreferences file that BaseActivity.getPrefs opens for this screen.
		return "ab_ac";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.about;
	}

	@Override
	protected void onHeaderCloseClick(@NonNull View v) {
		onBackPressed();
	}

	@Override
	protected void onHeaderMenuClick(@NonNull View v) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These views can be found because super.onCreate has already called setContentView with
		// getLayoutId.
		TextView t = (TextView) findViewById(R.id.header_title);
		t.setText(getString(R.string.about));

		t = (TextView) findViewById(R.id.about_version);
		// The format arguments are, in order: the app name, the fixed version "1.1.2" and the
		// build date.
		t.setText(String.format(getString(R.string.ui_about_version), getString(R.string.app_name2), "1.1.2", AppUtils.getBuildDate()));

		websiteButton = (Button) findViewById(R.id.about_website_btn);
		websiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("btn_about_website");
				String url = RemoteSettings.getInstance(getApplicationContext()).getWebsite();
				// When the website setting is null or empty, the click is tracked but nothing
				// opens.
				if (StringUtils.isNotEmpty(url)) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						// NO_HISTORY keeps the browser out of the back stack. NEW_TASK starts it
						// in its own task.
						i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} catch (Exception x) {
						// For example, when no installed app can handle the URL; the error is
						// logged and the screen stays open.
						AppLog.error(tag, "failed", x);
					}
				}
			}
		});

		feedbackButton = (Button) findViewById(R.id.about_feedback_btn);
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("btn_about_feedback");
				AppUtils.sendFeedback(getApplicationContext(), false, 0);
			}
		});

		libsButton = (Button) findViewById(R.id.about_3rd_party_btn);
		libsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("btn_about_libs");
				// The notices come from the raw resource license.
				new LicensesDialog.Builder(AboutActivity.this).setNotices(R.raw.license).build().show();
			}
		});

		termsButton = (Button) findViewById(R.id.about_terms_btn);
		termsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("btn_about_terms");
				// Opened from this activity's context, so it joins this screen's task.
				startActivity(new Intent(AboutActivity.this, LegalActivity.class));
			}
		});

	}
}
