/*
 * Shows conversation history entries in a RecyclerView, each row with the latest message time, an
 * unread badge, a letter avatar and either the entry's note or a phone number taken from its
 * label. Each bind opens a MessageTable for the entry's label and detail to read the time and the
 * unread count. markReceived sets the dismissed flag on the first entry whose label begins the
 * normalized address. The history list is held as given, not copied.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import locat.im.R;

public class HistoryAdapter extends RecyclerView.Adapter {
    private final AvatarColors resolver = AvatarColors.INSTANCE;
    private String tag = getClass().getSimpleName();
    private List<HistoryStore.HistoryEntry> history;
    private LayoutInflater inflater;

    public HistoryAdapter(@NonNull Context context, List<HistoryStore.HistoryEntry> history) {
        this.inflater = LayoutInflater.from(context);
        // markReceived changes entries inside this same list.
        this.history = history;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindHistoryRow((HistoryViewHolder) holder, position);
    }

    public HistoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.history_row, parent, false);
        return new HistoryViewHolder(view);
    }

    public void bindHistoryRow(HistoryViewHolder holder, int pos) {
        Context ctx = holder.imageView.getContext();

        HistoryStore.HistoryEntry entry = this.history.get(pos);
        // A null entry skips all binding, so the row's views keep whatever they showed before.
        if (entry != null) {
            // Find last message for this participant
            MessageTable mta = new MessageTable(ctx, entry.label, entry.detail);
            long timestamp = mta.getLatestTime();
            holder.timestampView.setText(StringUtils.formatTime(timestamp));
            int count = mta.countUnread();
            if (count > 0) {
                // The badge shows at most two digits, so 250 unread messages show as "99".
                if (count > 99) {
                    count = 99;
                }
                holder.badgeView.setVisibility(View.VISIBLE);
                // The badge is a red letter avatar with the count as its text.
                LetterAvatar avatar = LetterAvatar.builder()
                    .beginConfig()
                    .bold()
                    .toUpperCase()
                    .endConfig()
                    .build(String.valueOf(count), Color.RED);
                holder.badgeView.setImageDrawable(avatar);
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }
            // Avatar; numbers starting with "+" get the unknown-contact letter
            String initials = ctx.getString(R.string.unknown_contact_letter);
            // spaces around and between words don't count, and a blank note keeps the letter
            if (StringUtils.isNotEmpty(entry.note) && !entry.note.trim().isEmpty()) {
                // The "+" test uses the untrimmed note, so a note with spaces before "+" is split
                // into initials like a name.
                boolean hidden = (entry.note.startsWith("+"));
                String[] names = (hidden) ? null : entry.note.trim().split(" +");
                if (hidden) {
                    initials = ctx.getString(R.string.unknown_contact_letter);
                } else {
                    if (names != null) {
                        initials = names[0].substring(0, 1);
                        // Unlike the contact list, any second word adds its first character, so
                        // "Ann B" gives "AB".
                        if (names.length > 1) {
                            initials += names[1].substring(0, 1);
                        }
                    }
                }
            }
            int color = resolver.getColor(entry);
            LetterAvatar avatar = LetterAvatar.builder()
                .beginConfig()
                .bold()
                .toUpperCase()
                .endConfig()
                .build(initials, color);
            holder.imageView.setImageDrawable(avatar);
            if (holder.textView != null) {
                // An empty note falls back to the phone number that BuddyIds derives from the
                // label.
                holder.textView.setText((StringUtils.isNotEmpty(entry.note)) ? entry.note : BuddyIds.buddyIdToPhone(tag, entry.label));
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.history.size();
    }

    // Marks the entry matching the given address as received
    public boolean markReceived(String jid) {
        boolean rc = false;
        // After normalizing, any address that begins with the label matches, and the loop stops at
        // the first match in list order. A null address matches nothing and returns false.
        jid = BuddyIds.normalizeEmail(jid);
        boolean found = false;
        for (HistoryStore.HistoryEntry entry : this.history) {
            if ((entry != null)
                    && (jid != null)
                    && jid.startsWith(entry.label)) {
                // Only the flag is changed; no notify call is made here.
                entry.dismissed = true;
                rc = true;
                found = true;
                break;
            }
        }
        if (!found) {
            AppLog.info(tag, "not in the list");
        }
        return rc;
    }

    public void reset() {

    }

    /**
     * Holds the row's views, looked up once from the history_row layout.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView timestampView;
        ImageView imageView;
        ImageView badgeView;

        public HistoryViewHolder(View view) {
            super(view);
            this.textView = (TextView) view.findViewById(R.id.history_row_text);
            this.timestampView = (TextView) view.findViewById(R.id.history_row_timestamp);
            this.imageView = (ImageView) view.findViewById(R.id.history_row_image);
            this.badgeView = (ImageView) view.findViewById(R.id.history_row_badge);
        }
    }
}
