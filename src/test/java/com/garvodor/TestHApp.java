/*
 * Clears, before the app's own start-up runs, the static fields that would otherwise carry one
 * test's objects into the next. For each listed class it nulls every static, non-final field whose
 * type is that class itself, plus any field named cachedNumber. It then lets HApp.onCreate build
 * everything anew.
 */
package com.garvodor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import unnamed.ConnectivityLiveData;
import unnamed.ContactLoader;
import unnamed.ContactStore;
import unnamed.CrashReporter;
import unnamed.DeviceIdProvider;
import unnamed.HistoryStore;
import unnamed.LocationTracker;
import unnamed.PrefsStore;
import unnamed.RemoteSettings;
import unnamed.RosterManager;
import unnamed.SimUtils;

/**
 * The application Robolectric creates for each test (it takes "Test" + the manifest's application class): every
 * test starts as a new process would, without the singletons and caches that an earlier test's Application left.
 */
public class TestHApp extends HApp {
	@Override
	public void onCreate() {
		for (Class<?> c : new Class<?>[] {ConnectivityLiveData.class, ContactLoader.class, ContactStore.class,
				CrashReporter.class, DeviceIdProvider.class, HistoryStore.class, LocationTracker.class, PrefsStore.class,
				RemoteSettings.class, RosterManager.class, SimUtils.class}) {
			// getDeclaredFields includes private fields, and setAccessible below opens them for
			// the write.
			for (Field f : c.getDeclaredFields()) {
				// the singletons, and SimUtils' cached own number
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& (f.getType() == c || f.getName().equals("cachedNumber"))) {
					try {
						f.setAccessible(true);
						// A null receiver is how Field.set writes a static field.
						f.set(null, null);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		// Runs last, so the parent's start-up finds only nulled fields and creates fresh
		// instances.
		super.onCreate();
	}
}
