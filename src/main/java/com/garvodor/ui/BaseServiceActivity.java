/*
 * Base for screens that talk to HService through Messengers. onStart registers the quit receiver,
 * starts the service only for HomeActivity if it is not running, and then binds; onStop unbinds
 * and then unregisters. On connect, a messenger for the service is created and message 1 is sent
 * with serviceArgs, which carry the screen name; message 2 is sent before unbinding. Replies
 * arrive on the looper of the thread that created the activity and are kept in replyCode and
 * replyData. A quit broadcast or a lost connection both finish the screen.
 */
package com.garvodor.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garvodor.service.HService;

import unnamed.AppLog;
import unnamed.CrashReporter;
import unnamed.ServiceUtils;
import unnamed.WeakHandler;

public abstract class BaseServiceActivity extends BaseActivity implements Handler.Callback {
	protected CrashReporter crashReporter;

	protected boolean quitting;

	protected abstract int getLayoutId();

	/**
	 * Read from the "ex_s1" extra; -1 when the extra is absent.
	 */
	protected int startId = -1;

	/**
	 * Whether binding to the service should also create it
	 */
	protected boolean shouldAutoCreate() {
		// With flags 0, the binding connects only once the service exists, for example after
		// startServiceIfNeeded has started it.
		return false;
	}

	/**
	 * Subclasses that return false never bind, so sendToService always finds no messenger.
	 */
	protected boolean isBindEnabled() {
		return true;
	}

	protected Bundle serviceArgs = new Bundle();
	protected int replyCode = 0;
	protected Bundle replyData = null;

	/**
	 * replyCode comes from key "as1" (default 0), and replyData is a copy of the whole bundle. A
	 * null message or null data leaves the previous values unchanged.
	 */
	protected void handleReply(Message msg) {
		Bundle data = null;
		if (msg != null) {
			data = msg.getData();
		}
		if (data != null) {
			replyCode = data.getInt("as1", 0);
			replyData = new Bundle(data);
		}
	}

	/**
	 * Inbound messages
	 */
	private Messenger replyMessenger = new Messenger(new WeakHandler(Looper.myLooper(), this));

	@Override
	public boolean handleMessage(Message msg) {
		handleReply(msg);
		// Returning true marks the message as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here so the name is already present when onStart binds and message 1 carries
		// serviceArgs.
		serviceArgs.putString("name", tag);
		crashReporter = CrashReporter.getInstance(this);
		startId = getIntent().getIntExtra("ex_s1", -1);
		quitting = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.trace(tag);
		IntentFilter filter = new IntentFilter("locat.im.QUIT");
		// Registered on every onStart and unregistered on every onStop, so each register has a
		// matching unregister.
		registerReceiver(quitReceiver, filter);
		if (this instanceof HomeActivity) {
			startServiceIfNeeded();
		}
		bindToService();
	}

	@Override
	protected void onStop() {
		AppLog.trace(tag);
		// Unbinding runs first, while the activity is still registered for quit broadcasts.
		unbindFromService();
		unregisterReceiver(quitReceiver);
		super.onStop();
	}

	protected void startServiceIfNeeded() {
		AppLog.trace(tag);
		if (!ServiceUtils.isServiceRunning(BaseServiceActivity.this, HService.class)) {
			Intent i = HService.createStartIntent(this, tag);
			ServiceUtils.startServiceSafely(BaseServiceActivity.this, i);
		}
	}

	private boolean bindToService() {
		boolean ok = false;

		// A non-null messenger means the service is already connected, so no second binding is
		// made.
		if (isBindEnabled() && serviceMessenger == null) {
			try {
				int flags = 0;
				if (shouldAutoCreate()) {
					flags = Context.BIND_AUTO_CREATE;
				}

				ok = bindService(new Intent(BaseServiceActivity.this, HService.class), serviceConnection, flags);
				// OR keeps bound true once any bind call has succeeded, until unbindFromService
				// resets it.
				bound |= ok;
			} catch (Exception x) {
				AppLog.error(tag, "bind failed", x);
			}
		} else {
			AppLog.warning(tag, "skip binding");
		}
		return ok;
	}

	/**
	 * Callback
	 */
	protected void onServiceReady() {
		AppLog.trace(tag);
	}

	protected void onServiceLost() {
		AppLog.trace(tag);
		// bound is left true, so the unbind in onStop still releases the registration.
		serviceMessenger = null;
		// just exit
		if (!isFinishing()) {
			finish();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName in, IBinder service) {
			AppLog.trace(tag);
			serviceMessenger = new Messenger(service);
			// Message 1 is sent before onServiceReady, so subclasses run after the service has the
			// screen's arguments.
			sendToService(1, 0, 0, serviceArgs);

			onServiceReady();
		}

		public void onServiceDisconnected(ComponentName in) {
			AppLog.debug(tag, (in != null ? in.getClassName() : "empty"));

			onServiceLost();
		}
	};

	private void unbindFromService() {

		if (serviceMessenger != null) {
			// Sent while the messenger is still valid, before the connection is released.
			sendToService(2, 0, 0, serviceArgs);

			try {
				unbindService(serviceConnection);
			} catch (Exception x) {
				AppLog.error(tag, "failed", x);
			}

			serviceMessenger = null;
		} else {
			AppLog.info(tag, "service is already null");
			// a binding that never connected, or whose service was lost, is still registered
			if (bound) unbindService(serviceConnection);
		}
		// Reset in both branches, so a later call will not unbind a second time.
		bound = false;
	}

	// outbound messages
	private Messenger serviceMessenger;
	private boolean bound;

	/**
	 * Returns true when the message is delivered, or when it is message 2 and there is no
	 * messenger to send it to. Returns false otherwise. For example, what=1 from HomeActivity with
	 * no messenger tries to bind again and returns false.
	 */
	public boolean sendToService(int what, int arg1, int arg2, Bundle data) {
		if (data == null) {
			// A null bundle is replaced so the screen name can still be added below.
			data = new Bundle();
		}
		if (serviceMessenger == null) {
			if (what != 2) {
				if (tag.equals(HomeActivity.class.getSimpleName())) {
					AppLog.verbose(tag, "service is null, " + what + ", retry");
					bindToService();
				} else {
					AppLog.info(tag, "service is null, " + what + " for ");
				}
				return false;
			} else {
				AppLog.warning(tag, "skip unreg message");
				return true;
			}
		}
		boolean ok = false;
		try {
			Message msg = Message.obtain(null, what, arg1, arg2);
			if (data != null) {
				// A "name" the caller already set is kept.
				if (!data.containsKey("name")) {
					data.putString("name", tag);
				}
				msg.setData(data);
			}
			// Replies from the service go to handleReply on this activity's looper.
			msg.replyTo = replyMessenger;
			serviceMessenger.send(msg);
			ok = true;
		} catch (RemoteException e) {
			AppLog.error(tag, "failed", e);
		}
		return ok;
	}

	private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("locat.im.QUIT".equals(action)) {
				AppLog.info(tag, "do quit");
				quitting = true;
				// This resets bound and clears the messenger, so the unbind in onStop does nothing
				// more.
				unbindFromService();
				finish();
			}
		}
	};

	public void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view == null) {
			// When nothing has focus, a new View is used only to get a window token; it is not
			// attached, so that token is null.
			view = new View(this);
		}
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}


}
