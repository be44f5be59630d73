/*
 * Shows the app's legal text, rendered from an HTML string resource, under a header titled from
 * the legal string; the header close button goes back and the menu button does nothing.
 */
package com.garvodor.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import locat.im.R;

public class LegalActivity extends BaseActivity {
    @Override
    protected void onHeaderCloseClick(@NonNull View v) {
        onBackPressed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.legal;
    }

    @Override
    protected void onHeaderMenuClick(@NonNull View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.header_title)).setText(getString(R.string.legal));
        // From Android N onward the two-argument fromHtml with legacy mode is used, since the
        // one-argument form is deprecated there; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			((TextView) findViewById(R.id.legal_txt)).setText(Html.fromHtml(getString(R.string.legal_text), Html.FROM_HTML_MODE_LEGACY));
        } else {
			((TextView) findViewById(R.id.legal_txt)).setText(Html.fromHtml(getString(R.string.legal_text)));
        }
	}

	@NonNull
	@Override
	protected String getScreenName() {
		return "lg_ac";
	}
}
