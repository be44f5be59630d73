/*
 * Starts the background service after the device boots, but only when the stored boot-start
 * preference is on. Other broadcast actions and null intents are ignored.
 */
package com.garvodor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvodor.service.HService;

import unnamed.AppLog;
import unnamed.PrefsStore;

public class HBootReceiver extends BroadcastReceiver {

	private String tag = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				if (PrefsStore.getInstance(context).isBootStartEnabled()) {
					AppLog.verbose(tag, "let's start");
					// The source "boot" goes into the intent's extras.
					Intent i = HService.createStartIntent(context.getApplicationContext(), "boot");
					try {
						// startService can throw, for example under background start limits on
						// newer Android; the error is only logged, so the receiver does not crash.
						context.startService(i);
					} catch (Throwable t) {
						AppLog.error(tag, "failed", t);
					}
				} else {
					AppLog.info(tag, "do not start");
				}

			}
		}
	}

}
