// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (play-services-base):
// connect() reports onConnected on the main thread; disconnect() drops what the client registered.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Undo actions of registrations made through this client (location updates), run on disconnect. */
	public final List<Runnable> registrations = new ArrayList<>();
	private boolean connected;
	private boolean connecting;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		callbacks = builder.callbacks;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		connecting = !connected;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connected)
					return;
				connecting = false;
				connected = true;
				// Every connect here ends in onConnected with a null hint; Play services may
				// instead report failure or suspension through the other callbacks.
				for (ConnectionCallbacks c : callbacks)
					c.onConnected(null);
			}
		});
	}

	public void disconnect() {
		handler.removeCallbacksAndMessages(null);
		connecting = false;
		connected = false;
		for (Runnable r : registrations)
			r.run();
		registrations.clear();
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		/** Connecting to the stand-in never fails, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		/**
		 * Builds with no API added, where Play services' build() rejects a builder without any
		 * API.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
