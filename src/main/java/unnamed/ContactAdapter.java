/*
 * Shows contacts in a RecyclerView, each with a letter avatar, a presence dot, the name, the
 * address label and either an invite or a settings button. contacts is the full list and
 * filteredContacts is the list on screen. Both start as the constructor's list object. The Filter
 * builds a name-matching list in performFiltering, which Android runs off the main thread, and
 * publishResults swaps it in and refreshes. Row clicks are passed to the ContactActionListener
 * given to the constructor.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import locat.im.R;

public class ContactAdapter extends RecyclerView.Adapter implements Filterable {
    private String tag = getClass().getSimpleName();
    private ArrayList<Contact> contacts;
    private ArrayList<Contact> filteredContacts;
    private LayoutInflater inflater;
    private ContactActionListener listener;

    public ContactAdapter(Context context, ArrayList<Contact> contacts, ContactActionListener listener) {
        // The caller's list is kept, not copied, and until the first filter result it is also the
        // list on screen.
        this.contacts = contacts;
        this.filteredContacts = contacts;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // position indexes filteredContacts, the list that getItemCount counts.
        bindContact((ContactViewHolder) holder, position);
    }

    public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.contact_row, parent, false);
        return new ContactViewHolder(view);
    }

    public void bindContact(ContactViewHolder holder, int pos) {
        final Contact contact = this.filteredContacts.get(pos);
        AvatarColors resolver = AvatarColors.INSTANCE;
        // Initials are the first character of the first word, plus the first character of the
        // second word only when that word is longer than one character. "Ann Lee" gives "AL",
        // while "Ann B" gives "A". Spaces around and between words don't count, and a null or
        // blank name uses the unknown-contact letter.
        String[] names = null;
        if (contact.getName() != null && !contact.getName().trim().isEmpty()) {
            // The name is trimmed before the split on runs of spaces, so names[0] is never empty
            // and substring(0, 1) always has a character.
            names = contact.getName().trim().split(" +");
        }
        String initials = null;
        if (names != null) {
            initials = names[0].substring(0, 1);
            if (names.length > 1 && names[1].length() > 1) {
                initials += names[1].substring(0, 1);
            }
        } else {
            initials = holder.avatarView.getContext().getString(R.string.unknown_contact_letter);
        }
        // AvatarColors picks the avatar background colour for the contact.
        int color = resolver.getColor(contact);
        // toUpperCase makes initials such as "al" render as "AL".
        LetterAvatar avatar = LetterAvatar.builder()
            .beginConfig()
            .bold()
            .toUpperCase()
            .endConfig()
            .build(initials, color);
        holder.avatarView.setImageDrawable(avatar);
        int status;
        // No presence record gives grey. A record with a null presence gives red. Otherwise
        // isAvailable picks green or red.
        if (contact.getTrack() != null) {
            if (contact.getTrack().presence != null) {
                if (contact.getTrack().isAvailable()) {
                    status = ContextCompat.getColor(holder.statusView.getContext(), R.color.md_green_400);
                } else {
                    status = ContextCompat.getColor(holder.statusView.getContext(), R.color.md_red_400);
                }
            } else {
                status = ContextCompat.getColor(holder.statusView.getContext(), R.color.md_red_400);
            }
        } else {
            status = ContextCompat.getColor(holder.statusView.getContext(), R.color.md_grey_300);
        }
        // An empty text with a border of 2 draws a plain coloured dot in the status colour.
        avatar = LetterAvatar.builder()
            .beginConfig()
            .withBorder(2)
            .endConfig()
            .build("", status);
        holder.statusView.setImageDrawable(avatar);

        holder.nameView.setText(contact.getName());
        Address address = contact.getAddress();
        // Without an address the second line is hidden; with one it shows the address label.
        if (address != null) {
            holder.phoneView.setVisibility(View.VISIBLE);
            holder.phoneView.setText(address.label);
        } else {
            holder.phoneView.setVisibility(View.GONE);
        }
        // Listeners are set on every bind and capture this bind's contact, so a recycled row
        // reports the contact it shows now.
        holder.nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(contact);
            }
        });
        holder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingsClick(contact);
            }
        });
        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInviteClick(contact);
            }
        });
        // Exactly one of the two buttons is visible: invite when the contact has no presence
        // record, settings when it has one.
        if (contact.getTrack() == null) {
            holder.inviteButton.setVisibility(View.VISIBLE);
            holder.settingsButton.setVisibility(View.GONE);
        } else {
            holder.inviteButton.setVisibility(View.GONE);
            holder.settingsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return this.filteredContacts.size();
    }

    public void reset() {

    }

    @Override
    public Filter getFilter() {
        // Every call returns the same Filter instance.
        return filter;
    }

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both the query and each name are lower-cased with the default locale, so "an"
            // matches "Ann" and "Joanna".
            String query = constraint.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            // An empty query publishes the full list object itself, which puts filteredContacts
            // back to the constructor's list.
            if (query.length() == 0) {
                synchronized (this) {
                    filterResults.values = contacts;
                    filterResults.count = contacts.size();
                }
            } else {
                synchronized (this) {
                    List<Contact> original = contacts;
                    final ArrayList<Contact> filtered = new ArrayList<>(original.size());
                    for (int i = 0; i < original.size(); i++) {
                        final Contact entry = original.get(i);
                        // Null entries and entries with a null name never match a non-empty query.
                        if (entry != null && entry.getName() != null && entry.getName().toLowerCase().contains(query)) {
                            filtered.add(entry);
                        }
                    }
                    filterResults.values = filtered;
                    filterResults.count = filtered.size();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // Runs on the main thread and replaces the shown list; notifyDataSetChanged then
            // rebinds every row against it.
            ContactAdapter.this.filteredContacts = (ArrayList<Contact>)results.values;
            notifyDataSetChanged();
        }
    };

    public interface ContactActionListener {
        void onItemClick(Contact contact);

        void onSettingsClick(Contact contact);

        void onInviteClick(Contact contact);
    }

    /**
     * Holds the row's views, looked up once from the contact_row layout.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameView = null;
        TextView phoneView = null;
        AppCompatImageButton settingsButton = null;
        AppCompatButton inviteButton = null;
        ImageView avatarView = null;
        ImageView statusView = null;
        LinearLayout nameLayout = null;

        public ContactViewHolder(View view) {
            super(view);
            this.nameLayout = (LinearLayout) view.findViewById(R.id.contact_row_name_ll);
            this.nameView = (TextView) view.findViewById(R.id.contact_row_name);
            this.phoneView = (TextView) view.findViewById(R.id.contact_row_phone);
            this.settingsButton = (AppCompatImageButton) view.findViewById(R.id.contact_settings_button);
            this.inviteButton = (AppCompatButton) view.findViewById(R.id.contact_invite_button);
            this.avatarView = (ImageView) view.findViewById(R.id.contact_image);
            this.statusView = (ImageView) view.findViewById(R.id.contact_image_status);
        }
    }
}
