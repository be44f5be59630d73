/*
 * Long-running service that creates a manager in onCreate and hands bound clients that manager's
 * messenger binder. Start intents come from createStartIntent. An intent with the service action
 * and a true "quit" extra stops the client, drops the manager, stops the alarm-based server pings,
 * and calls stopSelf one second later from a one-off thread. Removing the app's task stops the
 * client, but the service itself keeps running.
 */
package com.garvodor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.garvodor.HManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;

import unnamed.AppLog;
import unnamed.AppUtils;

public class HService extends Service {
	private String tag = getClass().getSimpleName();

	private HManager manager = null;

	static {
		// Runs once when the class loads, so the property is set before onCreate builds the
		// manager.
		System.setProperty("smack.debugEnabled", String.valueOf(false));
	}

	@NonNull
	public static Intent createStartIntent(@NonNull Context ctx, String source) {
		// The action matches the check in onStartCommand, so a "quit" extra added to this intent
		// is honored.
		Intent intent = new Intent(ctx.getApplicationContext(), HService.class);
		intent.setAction("locat.im.service");
		intent.putExtra("source", source);
		return intent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		AppLog.trace(tag);
		// The manager is set in onCreate, which the system runs before onBind.
		return manager.messenger.getBinder();
	}

	@Override
	public void onCreate() {
		AppLog.trace(tag);
		manager = new HManager(getApplicationContext());
		manager.sendCommand(3);
		try {
			// A failure here is only logged; the service is still created.
			ServerPingWithAlarmManager.onCreate(this);
		} catch (Throwable t) {
			AppLog.error(tag, "failed", t);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppUtils.handleIntent(tag, intent);
		boolean quit = false;
		// A null intent, which a sticky restart delivers, or any other action means no quit.
		if (intent != null && "locat.im.service".equals(intent.getAction())) {
			quit = intent.getBooleanExtra("quit", false);
		}
		if (quit) {
			if( manager != null ) {
				manager.stopClient(true);
			}
			manager = null;
			try {
				ServerPingWithAlarmManager.onDestroy();
			} catch (Throwable t) {
				AppLog.error(tag, "failed", t);
			}
			// The one-second wait runs on its own thread, so onStartCommand returns right away
			// instead of blocking the main thread.
			ExecutorService stopper = Executors.newSingleThreadExecutor();
			stopper.execute(new Runnable() {
				@Override
				public void run() {
					// stop the service after a one-second delay
					SystemClock.sleep(1000);
					stopSelf();
				}
			});
			// the thread ends once the stop has run
			stopper.shutdown();
		} // quit
		// The system may recreate the service after killing it and call this method again with a
		// null intent.
		return Service.START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		AppLog.trace(tag);
		if (manager != null) manager.stopClient(true);
		super.onTaskRemoved(rootIntent);
	}

}
