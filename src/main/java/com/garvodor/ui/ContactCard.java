/*
 * Shows the settings screen for one contact: its name, presence status and photo, plus two buttons
 * that edit the contact's ChatState record in NotificationStore. onCreate loads the contact and
 * its record, creating a record with trackMode 1 when none is stored but the contact has a track.
 * It then sets both button labels from that record. Each dialog writes the chosen value into the
 * same record object and saves it at once.
 */
package com.garvodor.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import locat.im.R;

import unnamed.AppLog;
import unnamed.ChatState;
import unnamed.Contact;
import unnamed.ContactLoader;
import unnamed.LetterAvatar;
import unnamed.NotificationStore;
import com.afollestad.materialdialogs.MaterialDialog;

public class ContactCard extends BaseServiceActivity {
	private Contact contact;
	private ImageView photoView = null;
	private Button trackModeButton, friendTypeButton;
	private NotificationStore trackInfoStore;
	private ChatState trackInfo;

	/**
	 * newTask adds ex_s1 set to 101, and the id goes under ex_b2; both are optional.
	 */
	public final static Intent createIntent(final Context context, final String buddyId, boolean newTask) {
		Intent result = new Intent(context,  ContactCard.class);
		if (newTask) result.putExtra("ex_s1", 101);
		if (buddyId != null) result.putExtra("ex_b2", buddyId);
		return result;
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
		return "cc_ac";
	}

	@Override
	protected boolean isBindEnabled() {
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.contact_settings;
	}

	private void showTrackModeDialog(){
		ArrayList<CharSequence> items = new ArrayList<>();

		// The row order here fixes the itemNumber that the callback maps to trackMode.
		items.add(getString(R.string.disabled).toUpperCase());
		items.add(getString(R.string.autoresponse).toUpperCase());
		items.add(getString(R.string.full_tracking).toUpperCase());

		new MaterialDialog.Builder(this)
				.backgroundColorRes(R.color.white)
				.titleColorRes(R.color.primary_text)
				.title(R.string.ui_contact_settings_track_mode)
				.itemsColorRes(R.color.primary_text_grey)
				.items(items)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int itemNumber, CharSequence title) {
						// without a record (no track yet) there is nothing to store the choice in
						if (trackInfo == null) return;
						// The button gets the dialog's uppercase title, while updateButtonLabels
						// uses the plain strings.
						trackModeButton.setText(title);
						// Locale.ENGLISH keeps the digits ASCII; row 2 logs btn_track_mode_2.
						trackEvent(String.format(Locale.ENGLISH, "btn_track_mode_%d", itemNumber));

						// Dialog rows map to trackMode as row + 1. Row 0 (disabled) stores 1,
						// row 1 (autoresponse) stores 2 and row 2 (full tracking) stores 3. Each
						// choice is saved right away.
						switch (itemNumber) {
							case 0:
								trackInfo.trackMode = 1;
								trackInfoStore.add(trackInfo);
								break;

							case 1:
								trackInfo.trackMode = 2;
								trackInfoStore.add(trackInfo);
								break;

							case 2:
								trackInfo.trackMode = 3;
								trackInfoStore.add(trackInfo);
								break;
						}
					}
				})
				.show();

	}

	private void showFriendTypeDialog(){
		// Logged when the dialog opens, whereas the track dialog logs the row that was picked.
		trackEvent("btn_friend_type");

		ArrayList<CharSequence> items = new ArrayList<>();
		items.add(getString(R.string.unspecified).toUpperCase());
		items.add(getString(R.string.friend).toUpperCase());
		items.add(getString(R.string.family).toUpperCase());

		new MaterialDialog.Builder(this)
				.title(R.string.ui_contact_settings_type)
				.backgroundColorRes(R.color.white)
				.titleColorRes(R.color.primary_text)
				.items(items)
				.itemsColorRes(R.color.primary_text_grey)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int itemNumber, CharSequence title) {
						if (trackInfo == null) return; // no record to store the type in
						friendTypeButton.setText(title);

						// Picking a friend type also sets the track mode. Unspecified and friend
						// store trackMode 2 and family stores 3. The track button label shows the
						// stored mode.
						switch (itemNumber) {
							case 0:
								trackInfo.friendType = 0;
								trackInfo.trackMode = 2;
								trackInfoStore.add(trackInfo);
								// The track button gets the plain label, the same text
								// updateButtonLabels shows for mode 2.
								trackModeButton.setText(getString(R.string.autoresponse));
								break;

							case 1:
								trackInfo.friendType = 1;
								trackInfo.trackMode = 2;
								trackInfoStore.add(trackInfo);
								trackModeButton.setText(getString(R.string.autoresponse));
								break;

							case 2:
								trackInfo.friendType = 2;
								trackInfo.trackMode = 3;
								trackInfoStore.add(trackInfo);
								trackModeButton.setText(getString(R.string.full_tracking));
								break;
						}
					}
				})
				.show();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView)findViewById(R.id.header_title)).setText(getString(R.string.contact_settings));

		trackModeButton = (Button) findViewById(R.id.contact_settings_track_mode_btn);
		trackModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTrackModeDialog();
			}
		});
		friendTypeButton = (Button) findViewById(R.id.contact_settings_type_btn);
		friendTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFriendTypeDialog();
			}
		});

		// contact is null for an id not among the loaded contacts, yet trackInfo may still come
		// from a record stored earlier.
		contact = ContactLoader.getInstance(this).getContact(buddyId);
		trackInfoStore = new NotificationStore(getApplicationContext());
		trackInfo = trackInfoStore.findRecord(buddyId);
		// trackInfo stays null when there is no stored record and no contact with a track.
		// updateButtonLabels then leaves the layout's labels as they are, and the dialogs change
		// nothing.
		if (trackInfo == null && contact != null && buddyId != null) {
			if (contact != null && contact.getTrack() != null) {
				AppLog.info(tag, "create new track info");
				trackInfo = new ChatState();
				trackInfo.label = contact.getAddressText();
				trackInfo.trackMode = 1;
				trackInfo.pendingCount = 1;
				// insert saves the new record; the dialogs later save changes to this same object
				// with add.
				trackInfoStore.insert(trackInfo);
			}
		}
		// Runs after the record lookup or creation, so the labels show the stored values.
		updateButtonLabels();

		photoView = (ImageView) findViewById(R.id.contact_card_image);

		if (contact != null) {
			TextView txt = findViewById(R.id.contact_card_name);
			txt.setText(contact.getName());

			txt = findViewById(R.id.contact_card_status);
			// No track means the contact is not registered, shown as offline text on the
			// not-registered colour.
			if (contact.getTrack() != null) {
				if (contact.getTrack().presence != null) {
					if (contact.getTrack().isAvailable()) {
						// Online presence with mode available, away, dnd or chat shows online. Any
						// other mode shows offline even though isAvailable() is true.
						switch (contact.getTrack().presence.getMode()){
							case available:
							case away:
							case dnd:
							case chat:
								txt.setText(getString(R.string.status_online));
								txt.setBackgroundResource(R.color.contact_online);
								break;

							default:
								txt.setText(getString(R.string.status_offline));
								txt.setBackgroundResource(R.color.contact_offline);
								break;
						}
					}
					else {
						txt.setText(getString(R.string.status_offline));
						txt.setBackgroundResource(R.color.contact_offline);
					}
				}
				else {
					txt.setText(getString(R.string.status_offline));
					txt.setBackgroundResource(R.color.contact_offline);
				}
			}
			else {
				txt.setText(getString(R.string.status_offline));
				txt.setBackgroundResource(R.color.contact_not_registered);
			}
		}

		// Runs even with no contact, so the letter avatar still shows.
		loadContactPhoto();
	}

	private void updateButtonLabels(){
		if (trackInfo != null) {
			// friendType 1 and 2 match the friend and family rows of the dialog; 0 and any other
			// value show unspecified.
			switch (trackInfo.friendType){
				case 1: friendTypeButton.setText(getString(R.string.friend)); break;
				case 2: friendTypeButton.setText(getString(R.string.family)); break;
				default: friendTypeButton.setText(getString(R.string.unspecified)); break;
			}

			// trackMode 1, the value a new record gets, shows as disabled, as does any value
			// other than 2 or 3. These are the same values the track-mode dialog writes.
			switch (trackInfo.trackMode){
				case 2: trackModeButton.setText(getString(R.string.autoresponse)); break;
				case 3: trackModeButton.setText(getString(R.string.full_tracking)); break;
				default: trackModeButton.setText(getString(R.string.disabled)); break;
			}
		}
	}

	/**
	 * Reads the photo from the system Contacts provider by contact id. openContactPhotoInputStream
	 * returns null when the contact has no photo, which leaves noFoto true.
	 */
	private void loadContactPhoto(){
		boolean noFoto = true;
		if (contact != null) {
			try {
				// The contact id is the row id in the system Contacts table.
				Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactId());
				InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactPhotoUri);
				if (photoDataStream != null) {
					Bitmap photo = BitmapFactory.decodeStream(photoDataStream);
					photoView.setImageBitmap(photo);
					noFoto = false;

					// Closed only after decoding, so an IOException here is logged while the photo
					// already shows.
					photoDataStream.close();
				}
			}
			catch (IOException ex) {
				AppLog.error(tag, "failed", ex);
			}
		}

		if (noFoto){
			// The fallback is a rounded rectangle with corner radius 7 and border 2, showing the
			// no-photo string in white at font size 16.
			LetterAvatar tmpAva = LetterAvatar.builder().beginConfig().withBorder(2).textColor(ContextCompat.getColor(this, R.color.white)).fontSize(16).endConfig()
					.buildRoundRect(getString(R.string.no_photo), getColorRes(R.color.primary), 7);

			photoView.setImageDrawable(tmpAva);
		}
	}
}
