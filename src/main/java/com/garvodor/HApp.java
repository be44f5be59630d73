/*
 * Sets up process-wide helpers when the app process starts, in a fixed order: crash reporting
 * first, then the app initializer, then Tray logging is turned off and the cipher helper is
 * initialized. The process command line is read once and checked for two markers.
 */
package com.garvodor;

import android.app.Application;

import net.grandcentrix.tray.core.TrayLog;

import unnamed.AppInitializer;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.CipherHelper;
import unnamed.CrashReporter;

public class HApp extends Application {
	public static final String TAG = HApp.class.getSimpleName();

	public void onCreate() {
		super.onCreate();
		// Set up before every other step, so it already exists while the later initialization
		// runs.
		CrashReporter.getInstance(this);
		String proc = AppUtils.readProcCmdline("self");
		if (proc.contains("locat.im")) {
		}

		AppInitializer.init(this);
		TrayLog.DEBUG = false;

		if (proc.contains("service")) {
		}

		initServices();
	}

	private void initServices() {
		AppLog.trace(TAG);

		// Runs last, after AppInitializer.init and the Tray log switch.
		CipherHelper.initialize(this);
	}

}
