/*
 * Publishes the device's current NetworkInfo as one LiveData instance shared by the whole app. A
 * BroadcastReceiver for CONNECTIVITY_ACTION is registered while the LiveData has active observers
 * and unregistered when it has none. Each broadcast posts the active network info, falling back to
 * the info carried in the intent. isConnected is a separate one-shot check that needs no instance.
 */
package unnamed;

import android.arch.lifecycle.LiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

/**
 * system connectivity helping class
 */
public class ConnectivityLiveData extends LiveData<NetworkInfo> {
	public static final String TAG = ConnectivityLiveData.class.getSimpleName();

	/**
	 * volatile so the double-checked locking in getInstance sees a fully built instance.
	 */
	private static volatile ConnectivityLiveData instance = null;

	public ConnectivityReceiver receiver = null;
	private ConnectivityManager connectivityManager;
	private Context context;

	private ConnectivityLiveData(@NonNull Context ctx) {
		super();
		// Only the application context is kept, since the single instance outlives any activity.
		context = ctx.getApplicationContext();
	}

	/**
	 * returns current instance
	 *
	 * @param ctx context
	 * @return instance
	 */
	@NonNull
	public static ConnectivityLiveData getInstance(@NonNull Context ctx) {
		// The field is read once outside the lock and again inside it, so at most one instance is
		// created; the ctx of later calls is ignored.
		ConnectivityLiveData lastInstance = instance;
		if (lastInstance == null) {
			synchronized (ConnectivityLiveData.class) {
				lastInstance = instance;
				if (lastInstance == null) {
					instance = lastInstance = new ConnectivityLiveData(ctx
					);
				}
			}
		}
		return lastInstance;
	}

	/**
	 * return connection factor
	 *
	 * @return connected or not
	 */
	public static boolean isConnected(@NonNull Context context) {
		AppLog.trace(TAG);

		boolean result = false;
		ConnectivityManager connectivity =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network yields false.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			info.getTypeName();
			info.getType();
			result = (info.getState() == NetworkInfo.State.CONNECTED);
		}

		return result;
	}

	@Override
	protected void onActive() {
		AppLog.trace(TAG);

		// connectivityManager is set here and read by the receiver, so onReceive depends on
		// onActive having run first.
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		receiver = new ConnectivityReceiver();

		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onInactive() {
		AppLog.trace(TAG);

		if (receiver != null) {
			try {
				// Unregister errors, such as for a receiver that is no longer registered, are
				// swallowed.
				context.unregisterReceiver(receiver);
			} catch (Exception ignored) {

			}
		}
		receiver = null;
	}

	class ConnectivityReceiver extends BroadcastReceiver {
		private final String tag = TAG + "::" + ConnectivityReceiver.class.getSimpleName();

		private ConnectivityReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((action == null) || (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
				return;
			}

			NetworkInfo netInfo = null;
			try {
				netInfo = connectivityManager.getActiveNetworkInfo();
			} catch (Exception e) {
				AppLog.error(tag, "failed?", e);
			}
			// Falls back to the intent's EXTRA_NETWORK_INFO when the manager reports no active
			// network or throws.
			if (netInfo == null) {
				try {
					netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				} catch (Throwable throwable) {
					AppLog.error(tag, "unable to get info", throwable);
				}
			}
			if (netInfo == null) {
				AppLog.warning(tag, "failed, no info");
				return;
			}
			// postValue accepts calls from any thread and hands the value to observers on the main
			// thread.
			ConnectivityLiveData.this.postValue(netInfo);
		}
	}
}
