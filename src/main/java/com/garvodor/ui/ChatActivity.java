/*
 * Runs the chat screen for one buddy id. It looks up the contact and uses its presence and a
 * remote admin list to decide whether the input bar is shown. It loads the stored history on a
 * background task and then shows it through a ChatAdapter. Typed text and popup menu actions
 * become ChatMessage objects, which dispatchMessage adds to the list at once and hands to the
 * service. handleReply appends incoming messages for the same buddy. The adapter exists only after
 * MessageLoadTask finishes, so each path that adds to the list checks for it first. A header
 * switch decides whether outgoing messages carry the current location.
 */
package com.garvodor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;
import com.shehabic.droppy.animations.DroppyFadeInAnimation;

import java.util.ArrayList;
import java.util.List;

import locat.im.R;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.BuddyIds;
import unnamed.ChatAdapter;
import unnamed.ChatMessage;
import unnamed.ChatState;
import unnamed.Contact;
import unnamed.ContactLoader;
import unnamed.LocationTracker;
import unnamed.MapMarker;
import unnamed.MenuEntry;
import unnamed.MessageTable;
import unnamed.NotificationStore;
import unnamed.RemoteSettings;
import unnamed.StringUtils;

/**
 * Also acts as the adapter's listener for taps on location entries and for tracking changes.
 */
public class ChatActivity extends BaseServiceActivity implements ChatAdapter.ChatActionListener {
	private RelativeLayout bottomLayout;
	private TextView titleView;
	private TextView offlineWarningView;
	private TextView userStatusView;
	private ProgressBar loadingBar;
	private EditText messageInput;
	private ImageButton sendButton, sendMenuButton;
	/**
	 * Null when buddyId is not among the loaded contacts; the title, the status lines and the
	 * popup menu all branch on this.
	 */
	private Contact contact;
	private ContactLoader contactManager;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView chatList;
	private MessageLoadTask messageLoadTask;
	private LocationTracker locationManager;
	private NotificationStore trackInfoStore;
	private SwitchCompat locationSwitch;
	private int messageCount;
	private ChatAdapter chatAdapter;
	private MessageTable chatHistory;
	/**
	 * Mirrors the header switch: it starts true in onCreate and is read by sendMessage on each
	 * send.
	 */
	private boolean sendLocation;
	/**
	 * Hides the input bar and both status lines, and keeps the usage tour from running.
	 */
	private boolean readOnly = false;
	/**
	 * Both callbacks only pass to the base class; the listener is added in onCreate and removed in
	 * onDestroy.
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}
	};

	/**
	 * The buddy id and the newTask marker (ex_s1 set to 100) are optional. The sendAvatar flag is
	 * stored under ex_svac, which readExtras reads into readOnly.
	 */
	public final static Intent createIntent(final Context context, boolean newTask, final String buddyId, boolean sendAvatar) {
		Intent result = new Intent(context,  ChatActivity.class);
		if (newTask) result.putExtra("ex_s1", 100);
		result.putExtra("ex_svac", sendAvatar);
		if (buddyId != null) result.putExtra("ex_b2", buddyId);
		return result;
	}

	/**
	 * Accepts the extras only when the base class does, and only then reads ex_svac and ex_b2.
	 */
	@Override
	protected boolean readExtras(Bundle extras) {
		boolean result = false;
		if (super.readExtras(extras)) {
			readOnly = extras.getBoolean("ex_svac");
			buddyId = extras.getString("ex_b2");
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Location sending is on for each new screen, matching the switch's initial checked state
		// set below.
		sendLocation = true;
		trackInfoStore = new NotificationStore(getApplicationContext());
		contactManager = ContactLoader.getInstance(getApplicationContext());
		contact = contactManager.getContact(buddyId);

		// readOnly is decided here whatever readExtras stored. An id with no contact that equals a
		// non-empty entry of the admin list opens the chat in view-only mode.
		readOnly = false;
		if (contact == null){
			final RemoteSettings remoteSettings = RemoteSettings.getInstance(this);
			String[] admList = remoteSettings.getAdmList();
			if (admList != null && admList.length > 0){
				for(String id: admList)
					if (StringUtils.isNotEmpty(id) && id.equals(buddyId)) {
						readOnly = true;
						break;
					}
			}
		}

		// The history table is opened for this id with the view-only flag. Its count is read now,
		// and its messages are read later by MessageLoadTask.
		chatHistory = new MessageTable(getApplicationContext(), buddyId, readOnly);
		messageCount = chatHistory.count();

		userStatusView = findViewById(R.id.chat_user_status);
		titleView = findViewById(R.id.header_title);
		bottomLayout = findViewById(R.id.chat_bottom_rl);
		offlineWarningView = findViewById(R.id.chat_user_offline_warning);
		// The usage tour runs only for a contact with presence that is online.
		boolean showcaseEnabled = false;

		if (contact != null) {
			if (contact.getTrack() != null && contact.getTrack().presence != null) {
				boolean online = contact.getTrack().isAvailable();
				setOnlineState(online);

				showcaseEnabled = online;
			}
			else {
				// setOnlineState(false) hides the input bar and shows the offline text. The
				// following lines then hide the status line again and give it the not-registered
				// text and colour instead.
				AppLog.info(tag, "not registered?");
				setOnlineState(false);
				userStatusView.setVisibility(View.GONE);
				userStatusView.setText(getString(R.string.status_not_registered));
				userStatusView.setBackgroundResource(R.color.contact_not_registered);
			}

			// A state record is created once per id, and only for a contact whose track has a jid.
			// trackMode 1 is the value ContactCard shows as the disabled track mode.
			if (trackInfoStore.findRecord(buddyId) == null && buddyId != null) {
				if (contact != null && contact.getTrack() != null && contact.getTrack().jid != null) {
					AppLog.info(tag, "create new track info");
					ChatState record = new ChatState();
					record.label = contact.getAddressText();
					record.trackMode = 1;
					record.pendingCount = 1;
					trackInfoStore.insert(record);
				}
			}

			if (contact != null) titleView.setText(contact.getName());
		}
		else {
			AppLog.warning(tag, "contact is not registered?");
			// An id with no contact keeps the input bar, so a chat can still be written. The title
			// falls back to the phone form of the id, or to a generic label when there is none.
			setOnlineState(true);
			String buddyAddress = BuddyIds.buddyIdToPhone(tag, buddyId);
			if (buddyAddress != null) titleView.setText(buddyAddress);
			else titleView.setText(getString(R.string.unknown));
		}

		locationSwitch = (SwitchCompat) findViewById(R.id.header_switch);
		locationSwitch.setText(getString(R.string.ui_chat_send_location_on));
		locationSwitch.setChecked(sendLocation);
		locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				sendLocation = isChecked;
				if (isChecked) locationSwitch.setText(getString(R.string.ui_chat_send_location_on));
				else locationSwitch.setText(getString(R.string.ui_chat_send_location_off));
			}
		});
		locationSwitch.setVisibility(View.VISIBLE);

		chatList = (RecyclerView) findViewById(R.id.chat);
		layoutManager = new LinearLayoutManager(this);
		chatList.setLayoutManager(layoutManager);
		chatList.addOnScrollListener(scrollListener);
		chatList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// A smaller bottom edge means the list shrank, as when the soft keyboard opens.
				// The scroll is posted so it runs after the new layout; with 12 messages it goes
				// to position 11.
				if (bottom < oldBottom)
				{
					chatList.post(new Runnable() {
						@Override
						public void run() {
							// the history may still be loading, with no adapter yet
							if (chatList.getAdapter() != null)
								chatList.scrollToPosition(chatList.getAdapter().getItemCount() - 1);
						}
					});
				}
			}
		});
		loadingBar = (ProgressBar) findViewById(R.id.chat_progress);
		messageInput = (EditText)findViewById(R.id.chat_new_msg);
		// Context.getColor(int) exists only from API 23, so older devices keep the default tint.
		if (Build.VERSION.SDK_INT >= 23) messageInput.getBackground().setColorFilter(getColor(R.color.primary_light), PorterDuff.Mode.SRC_IN);

		sendButton = (ImageButton)findViewById(R.id.chat_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Empty text is ignored; after a send the field is cleared and the keyboard
				// hidden.
				final String text = messageInput.getText().toString();
				if (StringUtils.isNotEmpty(text)){
					sendMessage(text);
					messageInput.setText("");
					hideSoftInput();
				}
			}
		});
		sendButton.requestFocus();
		sendMenuButton = (ImageButton)findViewById(R.id.chat_send_menu);
		sendMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				showPopupMenu(view);
			}
		});

		messageInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// If the event is a key-down event on the "enter" button
				if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					final String text = messageInput.getText().toString();
					// Enter sends like the button but leaves the keyboard open. Returning false
					// for other keys, or for empty text, lets the field handle them as usual.
					if (StringUtils.isNotEmpty(text)){
						sendMessage(text);
						messageInput.setText("");
						return true;
					}
				}
				return false;
			}
		});

		locationManager = LocationTracker.getInstance(getApplicationContext());
		// Runs off the UI thread on a thread named after the tag. The result is dropped; the call
		// only fetches a location before the first send.
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// warm up the location in the background
				StringUtils.isEmpty(locationManager.getLocation().address);
			}
		}, tag + ":lwarm");
		requestThread.start();

		// The history loads only after all views and listeners exist; showMessages then installs
		// the adapter.
		messageLoadTask = new MessageLoadTask();
		messageLoadTask.execute();

		showShowcase(showcaseEnabled);
		// View-only mode hides these after the presence checks above, replacing whatever
		// setOnlineState showed.
		if (readOnly){
			bottomLayout.setVisibility(View.GONE);
			offlineWarningView.setVisibility(View.GONE);
			userStatusView.setVisibility(View.GONE);
		}
	}

	private void showShowcase(boolean showcaseEnabled) {
		// The tour runs once: the tsu pref stays 0 until the first tour is hidden, and then holds
		// the time it was hidden.
		if (showcaseEnabled) if (!readOnly) if (getLongPref("tsu", 0) == 0){
			RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			// 12 dp in pixels (24 at density 2.0), used for the button position of both tours.
			int margin = (int) (getResources().getDisplayMetrics().density * 12);
			lps.setMargins(margin, margin, margin, margin);


			final ViewTarget sendTarget = new ViewTarget(R.id.chat_send, this);
			new ShowcaseView
					.Builder(this)
					.withMaterialShowcase()
					.setTarget(sendTarget)
					.setContentTitle(R.string.showcase_chat_title1)
					.setContentText(R.string.showcase_chat_text1)
					.setStyle(R.style.CustomShowcaseTheme)
					.setShowcaseEventListener(new SimpleShowcaseEventListener() {
						@Override
						public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
							// Saving the time first marks the tour as seen; the second tour then
							// points at the send-menu button.
							putLongPref("tsu", System.currentTimeMillis());
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final ViewTarget initMenuTarget = new ViewTarget(R.id.chat_send_menu, ChatActivity.this);
									new ShowcaseView
											.Builder(ChatActivity.this)
											.withMaterialShowcase()
											.setTarget(initMenuTarget)
											.setContentTitle(R.string.showcase_chat_title2)
											.setContentText(R.string.showcase_chat_text2)
											.setStyle(R.style.CustomShowcaseTheme)
											.build()
											.setButtonPosition(lps);
								}
							});
						}
					})
					.build()
					.setButtonPosition(lps);
		}
	}

	public void showPopupMenu(View view){
		final DroppyMenuPopup.Builder popupMenu = new DroppyMenuPopup.Builder(this, view);
		// Each entry carries its own id, so one switch serves both menus. An id with no contact
		// gets the two entries 0 and 1, and a known contact gets all five, ids 0 to 4.
		final ArrayList<MenuEntry> choices = new ArrayList<>();
		choices.add(new MenuEntry(0, getString(R.string.send_my_loc)));
		choices.add(new MenuEntry(1, getString(R.string.ask_loc)));
		if (contact != null){
			choices.add(new MenuEntry(2, getString(R.string.start_tracking)));
			choices.add(new MenuEntry(3, getString(R.string.stop_tracking)));
			choices.add(new MenuEntry(4, getString(R.string.contact_settings)));
		}

		for(MenuEntry choice: choices){
			popupMenu.addMenuItem(new DroppyMenuItem(choice.title));
			popupMenu.addSeparator();
		}
		popupMenu.setOnClick(new DroppyClickCallbackInterface() {
			@Override
			public void call(View v, int pos) {
				AppLog.debug(tag, "clicked on " + String.valueOf(pos));
				// pos is used directly as an index into choices; a position past the end does
				// nothing.
				if (choices != null && choices.size() > pos){
					MenuEntry c = choices.get(pos);
					AppLog.debug(tag, "choice: " + c);

					if (c != null){
						switch (c.id){
							case 0:
								sendMessage(getString(R.string.im_here));
								break;

							case 1:
								// Location requests and tracking changes go straight to
								// dispatchMessage, so unlike case 0 they ignore the location
								// switch.
								ChatMessage msg = ChatMessage.createWhereAreYou(ChatActivity.this, buddyId);
								dispatchMessage(msg);
								break;

							case 2:
								msg = ChatMessage.createWithStatus(ChatActivity.this, buddyId, true, false);
								dispatchMessage(msg);
								break;

							case 3:
								msg = ChatMessage.createWithStatus(ChatActivity.this, buddyId, false, false);
								dispatchMessage(msg);
								break;

							case 4:
								if (contact != null){
									Intent detailsIntent = ContactCard.createIntent(ChatActivity.this, buddyId, false);
									startActivity(detailsIntent);
								}
								else AppUtils.showToast(ChatActivity.this, getString(R.string.ui_contact_not_found), true);
								break;
						}
					}
				}
			}
		})
		.setOnDismissCallback(new DroppyMenuPopup.OnDismissCallback() {
			@Override
			public void call() {
				AppLog.debug(tag, "dismissed");
			}
		})
		.setPopupAnimation(new DroppyFadeInAnimation())
		.setXOffset(5)
		.setYOffset(5);

		DroppyMenuPopup menuPopup = popupMenu.build();
		menuPopup.show();
	}

	/**
	 * Online shows the input bar and hides both warnings. Offline hides the bar and shows both,
	 * with the offline text and colour.
	 */
	void setOnlineState(boolean online) {
		if (online){
			bottomLayout.setVisibility(View.VISIBLE);
			offlineWarningView.setVisibility(View.GONE);
			userStatusView.setVisibility(View.GONE);
		}
		else {
			bottomLayout.setVisibility(View.GONE);
			offlineWarningView.setVisibility(View.VISIBLE);
			userStatusView.setVisibility(View.VISIBLE);
			userStatusView.setText(getString(R.string.status_offline));
			userStatusView.setBackgroundResource(R.color.contact_offline);
		}
	}

	/**
	 * Closes the keyboard using the message field's window token.
	 */
	@Deprecated
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageInput .getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute, so
		// showMessages does not run after this. The list drops its scroll listener and adapter
		// before the base class tears down.
		hideSoftInput();
		if (messageLoadTask != null){
			messageLoadTask.cancel(true);
		}

		chatList.removeOnScrollListener(scrollListener);
		chatList.setAdapter(null);
		chatAdapter = null;
		locationManager = null;
		super.onDestroy();
	}

	@Override
	protected void onHeaderCloseClick(@NonNull View view) {
		onBackPressed();
	}

	@Override
	protected void onHeaderMenuClick(@NonNull View view) {

	}

	@NonNull
	@Override
	protected String getScreenName() {
		return "cha_ac";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat;
	}

	@Override
	protected boolean isAdjustResizeEnabled() {
		return true;
	}

	public void onCloseButton(View view) {
		onBackPressed();
	}

	/**
	 * With the switch on, a message is built only when a location fix exists, and the address
	 * falls back to the unknown label. Without a fix a toast is shown, nothing is sent and false
	 * is returned. With the switch off the message carries no location.
	 */
	private boolean sendMessage(String message) {
		ChatMessage msg = null;

		if (sendLocation){
			final LocationTracker.LocationState locationState = locationManager.getLocation();
			if (locationState != null && locationState.location != null){
				String address = (locationState.address != null) ?
						locationState.address : getString(R.string.unknown);
				msg = ChatMessage.createWithLocation(getApplicationContext(), buddyId, message, locationState.location, address, false);
			}
			else {
				AppLog.warning(tag, "unable to get");
				Toast.makeText(this, R.string.ui_chat_unable_to_get_location, Toast.LENGTH_SHORT).show();
			}
		}
		else msg = ChatMessage.createWithLocation(getApplicationContext(), buddyId, message, null, null, false);

		// dispatchMessage runs only for a built message.
		return (msg != null)  && dispatchMessage(msg);
	}

	/**
	 * The message is added to the list before the service gets it, so it appears at once without
	 * waiting for a reply. While the history still loads there is no list to add it to yet. This
	 * method always returns true.
	 */
	private boolean dispatchMessage(ChatMessage message) {
		if (message != null){
			if (chatAdapter != null) {
				chatAdapter.addMessage(message.toRecord());
				chatList.scrollToPosition(chatAdapter.getSize() - 1);
			}

			// The message travels to the service serialized in a Bundle under cxm1, the same key
			// handleReply reads back.
			Bundle bundle = new Bundle();
			bundle.putSerializable("cxm1", message);
			sendToService(10, 0, 0, bundle);
		}
		else AppLog.warning(tag, "unable to send");

		return true;
	}

	@Override
	protected void handleReply(Message m){
		super.handleReply(m);

		// Only replies with what 23 are handled here; other codes are left to the base class.
		if (m.what == 23){
			Bundle data = m.getData();
			if(data != null){
				ChatMessage msg = (ChatMessage) data.getSerializable("cxm1");
				if (msg != null) {
					// Messages still in STATE_NEW are skipped, just as MessageLoadTask drops new
					// text messages when loading the history.
					if (msg.getState() == ChatMessage.STATE_NEW){
						AppLog.info(tag, "skip this message because this is just presence request");
					}
					else {
						// before the history has loaded there is no list to add it to
						if (msg.getName().equals(buddyId) && chatAdapter != null){
							chatAdapter.addMessage(msg.toRecord());
							chatList.scrollToPosition(chatAdapter.getSize() - 1);
						}
					}
				}
				else {
					AppLog.warning(tag, "chat msg is null");
					// When the key is absent the whole bundle is logged.
					AppUtils.logBadInput(tag, data);
				}
			}
			else AppLog.warning(tag, "empty data");
		}
	}

	@Override
	public void onLocationClick(@NonNull MapMarker location) {
		AppLog.debug(tag, "clicked," + location);
		// Opens the map in a new task. It passes the contact's name, or null for an id with no
		// contact, together with the tapped marker.
		Intent mapIntent = new Intent(this, MapActivity.class);
		mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mapIntent.putExtras(MapActivity.buildArguments(contact != null ? contact.getName() : null, location));
		startActivity(mapIntent);
	}

	@Override
	public void onTrackingChanged(boolean async) {
		// Goes through sendMessage, so the location switch decides whether a fix is attached.
		sendMessage(getString(R.string.im_here));
	}

	/**
	 * Fills messages on the worker thread and hands them to a new ChatAdapter on the UI thread.
	 * AsyncTask runs onPostExecute only after doInBackground returns, so the list is complete
	 * before the adapter sees it.
	 */
	public class MessageLoadTask extends AsyncTask<Void, Void, Void> {
		final ArrayList<MapMarker> messages;

		protected MessageLoadTask() {
			messages = new ArrayList<>();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return loadMessages(voids);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			showMessages(aVoid);
		}

		@Override
		protected void onPreExecute() {
			if (loadingBar != null){
				loadingBar.setVisibility(View.VISIBLE);
			}
		}

		protected Void loadMessages(Void... voids) {
			// Reads every stored message for this id. Location messages are always kept, text
			// messages are filtered by state, and any other type is dropped.
			List<ChatMessage> history = chatHistory.getMessages(0);
			for (final ChatMessage m : history) {
				if (m == null) continue;

				switch (m.getType()) {
					case ChatMessage.TYPE_TEXT: {
						// messages in state 0 or 6 are not shown
						if (m.getState() != ChatMessage.STATE_NONE && m.getState() != ChatMessage.STATE_NEW){
							messages.add(m.toRecord());
						}
						break;
					}
					case ChatMessage.TYPE_LOCATION: {
						messages.add(m.toRecord());
						break;
					}
				}
			}
			// The history is marked read only after the whole list is built.
			chatHistory.markRead();
			return null;
		}

		protected void showMessages(Void aVoid) {
			try {
				if (loadingBar != null) loadingBar.setVisibility(View.GONE);
				// An earlier adapter loses its listener before it is replaced.
				if (chatAdapter != null) chatAdapter.setListener(null);
				chatAdapter = new ChatAdapter(ChatActivity.this.getApplicationContext(), messages);
				chatAdapter.setListener(ChatActivity.this);

				chatList.setAdapter(chatAdapter);
				// Jumps to the last item, e.g. position 19 for 20 messages.
				chatList.scrollToPosition(chatAdapter.getSize() - 1);
			} catch (Exception ex) {
				AppLog.error(tag, "failed", ex);
			} finally {
				// Cleared in finally, even if building the adapter failed, so onDestroy does not
				// cancel a task that has already finished.
				messageLoadTask = null;
			}
		}
	}
}
