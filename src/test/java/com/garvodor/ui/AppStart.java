/*
 * Boots the whole app under Robolectric against a live local XMPP server and prints what the home
 * screen ends up showing. start first sets up the phone's services and contacts, then creates the
 * home activity. It plants a forwarding binder, so the screen's bind reaches an HService built on
 * first use. It then pumps the main looper until the screen reports reply code 3 and at least one
 * contact row. The helpers walk the view tree: rows counts adapter items, while print and texts
 * turn visible views into text lines.
 */
package com.garvodor.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvodor.service.HService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import phone.ContactsProvider;
import unnamed.RemoteSettings;
import unnamed.StatusResolver;
import unnamed.TabFragment;

/**
 * The start (bash start.sh): runs the app on Robolectric, the phone's stand-in, against the local XMPP server.
 * It plays the phone's part only: the Application and the launcher activity come from the manifest; it grants the
 * permissions a user would, gives the phone a number, a location and contacts, points the app's own settings at the
 * local server, creates and binds HService when the app starts it, then prints what the home screen shows.
 * Not part of the test run (surefire excludes it; start.sh names it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
				Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
		// The system property locatim.number, when given, replaces the default line number.
		phone.setLine1Number(System.getProperty("locatim.number", "+16505550111"));
		phone.setNetworkCountryIso("us");
		LocationManager locations = app.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(37.422);
		here.setLongitude(-122.084);
		here.setTime(System.currentTimeMillis());
		// Fed to the shadow before the app starts, so the app's location code has a fix waiting.
		shadowOf(locations).simulateLocation(here);
		// Registers the test ContactsProvider under the contacts authority, so the app's contact
		// queries reach the three entries added next.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContactsProvider.add("Anna Smith", "+16505550122");
		ContactsProvider.add("Brian Jones", "(650) 555-0133");
		ContactsProvider.add("Diana Prince", "+16505550144");
		// Written before the activity is created, so the service uses the local server's address,
		// port and plain connection.
		RemoteSettings settings = RemoteSettings.getInstance(app);
		settings.setServerAddress("localhost");
		settings.setPort(5222);
		settings.setSslEnabled(false);

		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		controller.create();
		// the home screen starts HService and binds it in onStart; Robolectric hands bindService a binder at once,
		// so that binder creates the service (with the started intent) when the first message reaches it, and
		// passes the screens' messages on to it
		final Messenger[] toService = new Messenger[1];
		// Runs on the main looper, so forwarding happens in the same idle passes that drive the
		// screens.
		Messenger binder = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Only the first message builds the service. By then the home screen has
					// called startService, so its intent is in the shadow's started-service queue
					// and is passed to both the build and onBind.
					if (toService[0] == null) {
						Intent started = shadowOf(app).getNextStartedService();
						// startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1,
						// as a started service would receive it.
						HService service = Robolectric.buildService(HService.class, started).create().startCommand(0, 1).get();
						toService[0] = new Messenger(service.onBind(started));
					}
					// The looper recycles msg once handleMessage returns, and a Message in use
					// can't be sent again, so a copy goes on.
					toService[0].send(Message.obtain(msg));
				} catch (RemoteException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// Registered before start() because the home screen binds in onStart, and Robolectric
		// answers bindService from this mapping.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HService.class), binder.getBinder());
		controller.start();
		controller.resume().visible();
		HomeActivity home = controller.get();
		// Under Robolectric, SystemClock is the simulated clock, which idleFor moves 200 ms each
		// round. This caps the loop at 300 rounds, about a minute with the real sleeps.
		long end = SystemClock.uptimeMillis() + 60000;
		// Stops once the reply code is 3 (the state the tests label connected) and the contacts
		// tab has rows; after the limit it prints whatever is there.
		while (SystemClock.uptimeMillis() < end && !(home.replyCode == 3 && contactRows(home) > 0)) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			// The real sleep lets network threads make progress; idleFor alone only runs the main
			// looper's due work.
			Thread.sleep(200);
		}
		System.out.println("=== home screen ===");
		System.out.println("status: " + home.replyCode + " " + home.getString(StatusResolver.getStatusResource(home.replyCode)));
		// Takes the first fragment of the activity's manager as the tab host.
		TabFragment tabs = (TabFragment) home.getSupportFragmentManager().getFragments().get(0);
		for (int i = 0; i < tabs.tabLayout.getTabCount(); i++) {
			System.out.println("tab: " + tabs.tabLayout.getTabAt(i).getText());
		}
		for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
			System.out.println("[" + f.getClass().getSimpleName() + "]");
			print(f.getView());
		}
		controller.pause().stop().destroy();
	}

	private static int contactRows(HomeActivity home) {
		int n = 0;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			for (Fragment tab : f.getChildFragmentManager().getFragments()) {
				// Matches by class-name prefix; a tab with no view yet adds nothing.
				if (tab.getClass().getSimpleName().startsWith("Contacts") && tab.getView() != null) {
					n += rows(tab.getView());
				}
			}
		}
		return n;
	}

	private static int rows(View v) {
		// Counts the adapter's items, not laid-out children, and does not descend further into the
		// list.
		if (v instanceof RecyclerView) return ((RecyclerView) v).getAdapter() == null ? 0 : ((RecyclerView) v).getAdapter().getItemCount();
		int n = 0;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += rows(((ViewGroup) v).getChildAt(i));
		return n;
	}

	/** Each RecyclerView row as the texts it shows; other visible texts one a line. */
	private static void print(View v) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof RecyclerView) {
			RecyclerView list = (RecyclerView) v;
			// A RecyclerView has child views only for laid-out positions. A fixed 1080 width and a
			// tall AT_MOST height let it lay out every row at once before the children are read.
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
			list.layout(0, 0, 1080, list.getMeasuredHeight());
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(list.getChildAt(i), row);
				System.out.println("  row:" + row);
			}
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Empty texts are skipped.
			if (t.length() > 0) System.out.println("  " + t);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		// Each non-empty visible text is appended after " | ", so a row showing a name and a
		// number prints as " | name | number".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}
}
