/*
 * Runs the main screen: a navigation drawer and toolbar around a single TabFragment that fills the
 * content area. Replies from the background service arrive in handleReply, which recolours the
 * toolbar status icon and hands state or chat events to that fragment. Drawer items open other
 * screens, a star-rating dialog, a share chooser or a quit confirmation. On each start, message
 * notifications are cleared and, once fine location permission is held, the activity registers
 * itself with the LocationTracker, either in onStart or after the permission result arrives.
 * onDestroy unregisters it again.
 */
package com.garvodor.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.garvodor.service.HService;
import com.garvodor.tools.PermHelper;

import locat.im.R;

import unnamed.ChatMessage;
import unnamed.ElasticInterpolator;
import unnamed.LocationCallback;
import unnamed.LocationTracker;
import unnamed.Notifications;
import unnamed.RemoteSettings;
import unnamed.ServiceUtils;
import unnamed.StringUtils;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.CrashReporter;
import unnamed.TabFragment;

public class HomeActivity extends BaseServiceActivity implements LocationCallback {
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private ActionBarDrawerToggle drawerToggle;
	private View headerView;
	private ImageView statusImage;
	private TabFragment homeFragment;
	private RemoteSettings preferences;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private LocationTracker locationProvider;
	/**
	 * One interpolator instance is reused for every bounce played when the status icon is tapped.
	 */
	private ElasticInterpolator bounceInterpolator = new ElasticInterpolator(0.2, 20);

	/**
	 * Star count picked in the rate dialog; it is 0 until a star is tapped, and submitRating
	 * ignores 0.
	 */
	private int rating = 0;

	/**
	 * Every reply refreshes the status icon first. The message code then picks whether the bundle
	 * is saved into the fragment, restored from it, or unpacked as a chat event. Any other code
	 * only refreshes the icon.
	 */
	@Override
	protected void handleReply(Message msg) {
		super.handleReply(msg);
        Bundle bundle = msg.getData();
        updateStatusIcon();
		switch (msg.what) {
			case 21:
				homeFragment.saveState(bundle);
				break;
			case 22:
				homeFragment.restoreState(bundle);
				break;
			case 23:
				// A null bundle or a missing ChatMessage entry is dropped without reaching the
				// fragment.
				if (bundle != null) {
					ChatMessage chatMessage = (ChatMessage) bundle.getSerializable("cxm1");
					if (chatMessage != null) {
						homeFragment.handleEvent(chatMessage);
					}
				}
				break;
		}
	}

	@Override
	protected void onHeaderCloseClick(@NonNull View v) {
		onBackPressed();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.home;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = RemoteSettings.getInstance(this);

		// Remote config is fetched only when the settings object reports ready; otherwise setup
		// continues with what it already holds.
		if (preferences.isReady()) {
			preferences.fetchConfig();
		}

		this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.navigationView = (NavigationView) findViewById(R.id.drawer_view);

		// Setup Navigation Drawer (Slide menu)
		this.headerView = null;
		if (headerView == null) {
			// Index 0 is the first header view the NavigationView inflated.
			headerView = navigationView.getHeaderView(0);
		}

		this.homeFragment = new TabFragment();

		this.fragmentManager = getSupportFragmentManager();
		this.fragmentTransaction = fragmentManager.beginTransaction();

		// replace swaps in the single TabFragment, and commit schedules the transaction rather
		// than running it on the spot.
		this.fragmentTransaction.replace(R.id.containerView, homeFragment).commit();
		this.navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				drawerLayout.closeDrawers();
				handleMenuItem(menuItem.getItemId());
				// Returning false tells NavigationView not to show the tapped item as selected.
				return false;
			}
		});

		Toolbar toolbar = (Toolbar) findViewById(R.id.home_toolbar);
		setSupportActionBar(toolbar);

		this.statusImage = (ImageView) findViewById(R.id.toolbar_status_image);
		statusImage.setOnClickListener(new View.OnClickListener() {
				// Logs the tap together with the current reply code, sends request 11 to the
				// service, and bounces the icon as feedback.
				public void onClick(View v) {
	                trackEvent("btn_conn_status_"+replyCode);
	                sendToService(11, 0, 0, null);
	                Animation bounce = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.bounce);
	                bounce.setInterpolator(bounceInterpolator);
	                statusImage.startAnimation(bounce);
				}
			});

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.app_name, R.string.app_name);

		drawerLayout.addDrawerListener(drawerToggle);
		// syncState aligns the toolbar's drawer icon with whether the drawer is open right now.
		drawerToggle.syncState();

		// The stored value is the time the tutorial was dismissed, so 0 means it has never been
		// closed and the showcase is built again.
		if (getLongPref("tsu", 0L) != 0L) {
			AppLog.debug(tag, "tutorial was shown");
		} else {
        	AppLog.verbose(tag, "tutorial required");
        	new ShowcaseView.Builder(this).withMaterialShowcase()
        		.setStyle(R.style.CustomShowcaseTheme)
				.hideOnTouchOutside()
				.setContentTitle(getString(R.string.showcase_home_title))
				.setContentText(getString(R.string.showcase_home_text))
				.setShowcaseEventListener(new SimpleShowcaseEventListener() {
					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
						// The timestamp is written only when the showcase hides, so leaving the
						// screen before dismissing it shows the tutorial again next time.
						putLongPref("tsu", System.currentTimeMillis());
					}
				}).build();
        }

        // Runs last, after homeFragment exists, because handleIntent may call selectTab on it.
        handleIntent(getIntent());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle must receive configuration changes to keep its drawer icon correct after
		// rotation.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// No setIntent is called, so getIntent keeps returning the launching intent; only this
		// call sees the new one.
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	private void handleIntent(Intent intent) {
		AppLog.trace(tag);
		AppUtils.handleIntent(tag, intent);
		if (intent != null) {
			// One action switches the fragment to its first tab; the other is accepted and changes
			// nothing. A null intent or any other action also changes nothing.
			if ("locat.im.scr.ch".equals(intent.getAction())) {
				homeFragment.selectTab(0);
			} else if ("locat.im.scr.hm".equals(intent.getAction())) {
				// nothing to do for the home screen
			}
		}
	}

	/**
	 * Called only by the star listeners in the rate dialog.
	 */
	void setRating(int rating) {
		this.rating = rating;
	}

	void submitRating() {
		// With no star picked, nothing is sent and no event is logged.
		if (rating == 0) return;
		
		// Low ratings go to in-app feedback, high ones to the store listing. For example, 3 calls
		// sendFeedback(..., false, 3), while 4 opens the market and logs "btn_rate_4".
		if (rating <= 3) {
			AppUtils.sendFeedback(getApplicationContext(), false, rating);
		} else {
			AppUtils.openMarket(this);
		}
        trackEvent("btn_rate_"+rating);
    }

		private void handleMenuItem(int id) {
			switch (id) {
				case R.id.menu_item_settings:
	                trackEvent("menu_settings");
					// Launched for a result with request code 101.
					startActivityForResult(SettingsActivity.createIntent(this, true), 101);
					break;

				case R.id.menu_item_map:
	                trackEvent("menu_map");
					startActivity(new Intent(this, MapActivity.class));
					break;

				case R.id.menu_item_rate:
	                trackEvent("menu_rate");
					// The false argument keeps the custom star layout from being wrapped in a
					// scroll view.
					final MaterialDialog rateDialog = new MaterialDialog.Builder(this)
							.backgroundColorRes(R.color.white)
							.titleColorRes(R.color.primary_text)
							.customView(R.layout.rate_view, false)
							.title(getString(R.string.rate_app))
							.positiveText(getString(R.string.rate))
							.positiveColor(getColorRes(R.color.primary_accent))
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									dialog.dismiss();
									// Dismisses first, then acts on whatever rating was last
									// stored.
									submitRating();
								}
							}).build();

					// The stars are looked up in the dialog's custom view before show, so the
					// listeners are attached to the views that are actually displayed.
					final View dialogView = rateDialog.getCustomView();

					final AppCompatImageView star1 = (AppCompatImageView) dialogView.findViewById(R.id.rate_star_1);
					final AppCompatImageView star2 = (AppCompatImageView) dialogView.findViewById(R.id.rate_star_2);
					final ImageView star3 = (ImageView) dialogView.findViewById(R.id.rate_star_3);
					final ImageView star4 = (ImageView) dialogView.findViewById(R.id.rate_star_4);
					final ImageView star5 = (ImageView) dialogView.findViewById(R.id.rate_star_5);

					star1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each star listener colours every star up to itself and greys the
							// rest, then stores its position. The colour deepens with the count:
							// one star is red, two orange, and three to five use darker greens.
							// For example, tapping star 4 tints stars 1 to 4 green_600, leaves
							// star 5 grey and stores 4.
							star1.setColorFilter(getColorRes(R.color.md_red_500));
							star2.setColorFilter(getColorRes(R.color.md_grey_500));
							star3.setColorFilter(getColorRes(R.color.md_grey_500));
							star4.setColorFilter(getColorRes(R.color.md_grey_500));
							star5.setColorFilter(getColorRes(R.color.md_grey_500));
							setRating(1);
						}
					});

					star2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							star1.setColorFilter(getColorRes(R.color.md_orange_500));
							star2.setColorFilter(getColorRes(R.color.md_orange_500));
							star3.setColorFilter(getColorRes(R.color.md_grey_500));
							star4.setColorFilter(getColorRes(R.color.md_grey_500));
							star5.setColorFilter(getColorRes(R.color.md_grey_500));
							setRating(2);
						}
					});

					star3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							star1.setColorFilter(getColorRes(R.color.md_green_400));
							star2.setColorFilter(getColorRes(R.color.md_green_400));
							star3.setColorFilter(getColorRes(R.color.md_green_400));
							star4.setColorFilter(getColorRes(R.color.md_grey_500));
							star5.setColorFilter(getColorRes(R.color.md_grey_500));
							setRating(3);
						}
					});

					star4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							star1.setColorFilter(getColorRes(R.color.md_green_600));
							star2.setColorFilter(getColorRes(R.color.md_green_600));
							star3.setColorFilter(getColorRes(R.color.md_green_600));
							star4.setColorFilter(getColorRes(R.color.md_green_600));
							star5.setColorFilter(getColorRes(R.color.md_grey_500));
							setRating(4);
						}
					});

					star5.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							star1.setColorFilter(getColorRes(R.color.md_green_700));
							star2.setColorFilter(getColorRes(R.color.md_green_700));
							star3.setColorFilter(getColorRes(R.color.md_green_700));
							star4.setColorFilter(getColorRes(R.color.md_green_700));
							star5.setColorFilter(getColorRes(R.color.md_green_700));
							setRating(5);
						}
					});

					rateDialog.show();
					break;

				case R.id.menu_item_share:
	                trackEvent("menu_share");
            		// The short link may be empty. The format then receives "" so the share text
            		// is still built, just without a link.
            		String shortUrl = preferences.getShortLink();
            		ShareCompat.IntentBuilder.from(this)
					.setType("text/plain")
					.setChooserTitle(getString(R.string.share_title))
					.setText(String.format(getString(R.string.share_text), (StringUtils.isNotEmpty(shortUrl) ? shortUrl : "")))
					.startChooser();
					break;

				case R.id.menu_item_about:
	                trackEvent("menu_about");
					startActivity(new Intent(this, AboutActivity.class));
					break;

				case R.id.menu_item_quit:
	                trackEvent("menu_quit");
			new MaterialDialog.Builder(this)
			.backgroundColorRes(R.color.white)
			.titleColorRes(R.color.primary_text)
			.title(R.string.quit)
			.content(R.string.quit_msg)
			.contentColorRes(R.color.grey_text)
			.positiveText(R.string.quit)
			.positiveColor(getColorRes(R.color.primary_accent))
			.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
		                    // The service gets a start intent flagged "quit" before the broadcast
		                    // goes out, and only then does this activity finish.
		                    Intent servIntent = HService.createStartIntent(HomeActivity.this, tag);
		                    servIntent.putExtra("quit", true);
		                    ServiceUtils.startServiceSafely(HomeActivity.this, servIntent);
		                    sendBroadcast(new Intent("locat.im.QUIT"));
		                    finish();
				}
			})
			.negativeText(R.string.cancel)
			.negativeColor(getColorRes(R.color.primary_accent))
			.onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {}
				})
			.build().show();           
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the drawer listener and the location callback so neither keeps pointing at this
		// destroyed activity.
		drawerLayout.removeDrawerListener(drawerToggle);
		if (locationProvider != null) {
			locationProvider.unregisterCallback(tag, this);
		}
		locationProvider = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears message notifications on every start, since this screen is now visible.
		Notifications.clearMessages(HomeActivity.this);
		Notifications.cancelMessageNotification(HomeActivity.this);

		// checkLocationPermission also fires the permission request when it is missing. In that
		// case registration is left to onRequestPermissionsResult.
		if (checkLocationPermission()) {
			// register callback if permission granted
			AppLog.debug(tag, "granted, start provider");
			locationProvider = LocationTracker.getInstance(this);
			locationProvider.registerCallback(tag, this);
		} else {
			AppLog.info(tag, "not granted, wait for users' accept");
		}
	}

	@Override
	protected void onStop() {
		if (tracker != null) {
            tracker.stop();
        }
        super.onStop();
	}

	private boolean checkLocationPermission() {
		// Returns true at once when fine location is already granted. Otherwise it starts the
		// asynchronous request tagged 301 and returns false.
		if (PermHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return true;
		}
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 301);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 301:
				// An empty result array, as when the request is interrupted, counts as a denial.
				boolean granted = grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (!granted) {
                    // A denial is reported to the crash reporter and explained in a dialog; the
                    // location provider stays unregistered.
                    CrashReporter.logException(new PermHelper.NoPermissionException(Manifest.permission.ACCESS_FINE_LOCATION));
					new MaterialDialog.Builder(this)
					.backgroundColorRes(R.color.white)
					.titleColorRes(R.color.md_red_800)
					.title(R.string.ui_no_permission_title)
					.content(R.string.ui_no_permission_msg)
					.contentColorRes(R.color.grey_text)
					.positiveText(R.string.close)
					.positiveColor(getColorRes(R.color.primary_accent))
					.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								dialog.dismiss();
							}
					}).build().show();
				} else if (locationProvider == null) {
					AppLog.info(tag, "LocProvider wasn't initialized");
					locationProvider = LocationTracker.getInstance(this);
					locationProvider.registerCallback(tag, this);
				}
				break;
		}
	}

	@Override
	public void onStateChanged(LocationTracker.LocationState state) {
		// we don't care. not in this activity.
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the activity only when the drawer is shut.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(navigationView)) {
			drawerLayout.closeDrawer(navigationView);
		} else {
			super.onBackPressed();
		}
	}

	@NonNull
	@Override
	protected String getScreenName() {
		return "home_ac";
	}

	@Override
	protected void onHeaderMenuClick(@NonNull View v) {
		// we don't care
	}

	@Override
	public String getPrefs() {
		// The preference namespace is the activity's tag.
		return tag;
	}

	protected void updateStatusIcon() {
		// runOnUiThread lets handleReply call this from any thread while the view changes still
		// run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any code other than 3 or 0 falls through to the yellow tint; a reply code of 1,
				// for example, shows yellow.
				if (replyCode == 3) {
					// connected
					statusImage.setColorFilter(getColorRes(R.color.md_green_400));
				} else if (replyCode == 0) {
					// no connection
					statusImage.setColorFilter(getColorRes(R.color.md_red_400));
				} else {
					// connecting
					statusImage.setColorFilter(getColorRes(R.color.md_yellow_800));
				}

				// The latest reply data is pushed into the fragment on every status refresh, not
				// only for save messages.
				homeFragment.saveState(replyData);
			}
		});

	}
}
