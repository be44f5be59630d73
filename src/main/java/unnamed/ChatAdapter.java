/*
 * Shows chat messages in a RecyclerView and inflates the incoming or outgoing row layout from each
 * message's local flag. Binding fills the timestamp, an optional location link and the text. For
 * three message states, a fixed prompt replaces the text, and the tracking buttons and
 * auto-response row are shown or hidden from the ChatState record that the NotificationStore holds
 * for the message's jid. The allow, decline and enable buttons write a trackMode into that record
 * and store it back. Allow and enable also call the ChatActionListener directly, so setListener
 * has to run before those buttons can be clicked.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.text.util.LinkifyCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import locat.im.R;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag for the warning written when a location is tapped with no listener set.
     */
    public static final String TAG = "en";

    /**
     * The value getItemViewType returns for messages whose local flag is false; onCreateViewHolder
     * maps it to the chat_in layout.
     */
    public final int VIEW_TYPE_IN = 1;
    /**
     * The value returned for local messages; any view type other than VIEW_TYPE_IN inflates
     * chat_out.
     */
    public final int VIEW_TYPE_OUT = 2;
    /**
     * Holds one ChatState record per contact. bindMessage reads the record for each row by jid,
     * and the button handlers write it back with add.
     */
    private NotificationStore tracker;
    private List<MapMarker> messages;
    private LayoutInflater inflater;
    /**
     * Set only through setListener, so it stays null until that call.
     */
    private ChatActionListener listener;

    public ChatAdapter(@NonNull Context context, @NonNull ArrayList<MapMarker> messages) {
        this.tracker = new NotificationStore(context);
        // The list is copied, so later addMessage calls change only the adapter's list and not the
        // caller's.
        this.messages = new ArrayList<>(messages);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        MapMarker message = this.messages.get(position);
        return message.local ?
                VIEW_TYPE_OUT :
                VIEW_TYPE_IN;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = inflater.inflate((viewType == VIEW_TYPE_IN) ? R.layout.chat_in : R.layout.chat_out, parent, false);
        return new ChatViewHolder(view);
    }

    /**
     * Position last passed to animateView, and -1 before the first bind.
     */
    private int lastAnimatedPosition = -1;

    private void animateView(View view, int position) {
        // Grows the view from zero to full size in both axes, with the pivot at half its own width
        // and height, so it expands from its centre.
        ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // nextInt(501) gives a duration from 0 to 500 ms inclusive, so a 0 draws the row at once.
        // Every bind runs this, including rebinds of recycled rows and the full refresh after
        // addMessage.
        scale.setDuration(new Random().nextInt(500 + 1));
        view.startAnimation(scale);

        lastAnimatedPosition = position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final MapMarker message = this.getItem(position);
        final ChatViewHolder viewHolder = (ChatViewHolder) holder;
        // Has to come first, because it loads viewHolder.track, which the switch below and the
        // click handlers read.
        viewHolder.bindMessage(message);
        animateView(viewHolder.messageLayout, position);

        // Handlers are set again on every bind. Each reads viewHolder.track when clicked, so it
        // acts on the record of the message the holder shows at that moment. A button field is
        // null when the inflated layout has no view with that id.
        if (viewHolder.allowButton != null) {
            viewHolder.allowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewHolder.trackButtons != null) {
                        viewHolder.trackButtons.setVisibility(View.GONE);
                    }
                    if (viewHolder.track != null) {
                        // Mode 3 is the one value that makes a later bind of a track-start row
                        // hide both the buttons and the auto-response row.
                        viewHolder.track.trackMode = 3;
                        tracker.add(viewHolder.track);
                        listener.onTrackingChanged(true);
                    }
                }
            });
        }

        if (viewHolder.declineButton != null) {
            viewHolder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewHolder.trackButtons != null) {
                        viewHolder.trackButtons.setVisibility(View.GONE);
                    }
                    if (viewHolder.track != null) {
                        // Mode 1 stores the answer without notifying the listener. Because 1 is
                        // neither 2 nor 3, a rebind shows the track-start buttons and the
                        // where-are-you auto-response row again.
                        viewHolder.track.trackMode = 1;
                        tracker.add(viewHolder.track);
                    }
                }
            });
        }

        if (viewHolder.enableButton != null) {
            viewHolder.enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewHolder.autoResponseLayout != null) {
                        viewHolder.autoResponseLayout.setVisibility(View.GONE);
                    }
                    if (viewHolder.track != null) {
                        // Mode 2 hides the auto-response row on where-are-you rows, but unlike 3
                        // it leaves the track-start buttons visible on a rebind.
                        viewHolder.track.trackMode = 2;
                        tracker.add(viewHolder.track);
                        listener.onTrackingChanged(true);
                    }
                }
            });
        }

        // The location link is bound the same way for every state.
        viewHolder.bindLocation(message);
        // States 1 to 3 show a fixed prompt from resources and ignore message.text. Any other state
        // shows the text.
        switch (message.state) {
            // The buttons are always hidden here. The auto-response row stays visible until the
            // stored mode is 2 or 3; with mode 1 or no record it shows.
            case ChatMessage.STATE_WHERE_YOU:
                if (viewHolder.trackButtons != null) {
                    viewHolder.trackButtons.setVisibility(View.GONE);
                }
                if (viewHolder.autoResponseLayout != null) {
                    if (viewHolder.track != null &&
                            (viewHolder.track.trackMode == 3 ||
                                    viewHolder.track.trackMode == 2)) {
                        viewHolder.autoResponseLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.autoResponseLayout.setVisibility(View.VISIBLE);
                    }
                }
                viewHolder.setMessageText(viewHolder.messageView.getContext().getString(R.string.where_are_you));
                break;
            case ChatMessage.STATE_TRACK_START:
                // When the row has no button layout or no record exists for the jid, neither
                // layout's visibility is changed by this branch.
                if (viewHolder.trackButtons != null && viewHolder.track != null) {
                    if (viewHolder.track.trackMode == 3) {
                        viewHolder.trackButtons.setVisibility(View.GONE);
                        if (viewHolder.autoResponseLayout != null) {
                            viewHolder.autoResponseLayout.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.trackButtons.setVisibility(View.VISIBLE);
                        if (viewHolder.autoResponseLayout != null) {
                            viewHolder.autoResponseLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                viewHolder.setMessageText(viewHolder.messageView.getContext().getString(R.string.ask_track_start));
                break;
            case ChatMessage.STATE_TRACK_STOP:
                if (viewHolder.trackButtons != null) {
                    viewHolder.trackButtons.setVisibility(View.GONE);
                }
                if (viewHolder.autoResponseLayout != null) {
                    viewHolder.autoResponseLayout.setVisibility(View.GONE);
                }
                viewHolder.setMessageText(viewHolder.messageView.getContext().getString(R.string.ask_track_stop));
                break;
            // Any other state shows message.text, and setMessageText hides the text view when that
            // text is null or empty.
            default:
                if (viewHolder.trackButtons != null) {
                    viewHolder.trackButtons.setVisibility(View.GONE);
                }
                if (viewHolder.autoResponseLayout != null) {
                    viewHolder.autoResponseLayout.setVisibility(View.GONE);
                }
                viewHolder.setMessageText(message.text);
        }
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so each of them replays the scale animation.
     */
    public void addMessage(MapMarker message) {
        this.messages.add(message);
        this.notifyDataSetChanged();
    }

    public void setListener(ChatActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the same count as getItemCount.
     */
    public int getSize() {
        return this.messages.size();
    }

    public MapMarker getItem(int position) {
        return this.messages.get(position);
    }

    /**
     * onTrackingChanged is called only with true, from the allow and enable buttons.
     * onLocationClick comes from tapping the location text.
     */
    public interface ChatActionListener {
        void onTrackingChanged(boolean enabled);

        void onLocationClick(MapMarker message);
    }

    /**
     * An inner, non-static class, so its methods can reach the adapter's tracker and listener.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout messageLayout;
        final TextView messageView;
        final TextView autoResponseView;
        final TextView timestampView;
        final TextView locationView;
        final AppCompatButton allowButton;
        final AppCompatButton declineButton;
        final LinearLayout trackButtons;
        final LinearLayout autoResponseLayout;
        final AppCompatButton enableButton;

        /**
         * The record for the currently bound message's jid, replaced by each bindMessage call.
         * Every use checks it for null.
         */
        ChatState track;

        public ChatViewHolder(View itemView) {
            super(itemView);
            this.messageLayout = (RelativeLayout) itemView.findViewById(R.id.chat_message_rl);
            this.autoResponseView = (TextView) itemView.findViewById(R.id.chat_auto_response);
            this.locationView = (TextView) itemView.findViewById(R.id.chat_location_txt);
            this.messageView = (TextView) itemView.findViewById(R.id.chat_txt);
            // The movement method makes the link spans from addLinks respond to taps. bindMessage
            // and setMessageText run these steps again for each new text.
            this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            LinkifyCompat.addLinks(this.messageView, Linkify.ALL);
            this.timestampView = (TextView) itemView.findViewById(R.id.chat_msg_timestamp);
            this.trackButtons = (LinearLayout) itemView.findViewById(R.id.chat_track_buttons_ll);
            this.autoResponseLayout = (LinearLayout) itemView.findViewById(R.id.ll_chat_enable_auto_response);
            this.allowButton = (AppCompatButton) itemView.findViewById(R.id.chat_allow_track);
            this.declineButton = (AppCompatButton) itemView.findViewById(R.id.chat_decline_track);
            this.enableButton = (AppCompatButton) itemView.findViewById(R.id.btn_chat_enable_autoresponse);
        }

        public void bindMessage(@NonNull MapMarker message) {
            // Looked up on every bind, so a recycled holder never keeps the previous message's
            // record.
            this.track = tracker.findRecord(message.jid);
            this.timestampView.setText(StringUtils.formatTime(message.timestamp));
            // Sticky messages show the auto-response label and hide the enable button; others
            // show the button again, as a reused row may have hidden it.
            if (message.sent) {
                this.autoResponseView.setVisibility(View.VISIBLE);
                if (this.enableButton != null) {
                    this.enableButton.setVisibility(View.GONE);
                }
            } else {
                this.autoResponseView.setVisibility(View.GONE);
                if (this.enableButton != null) {
                    this.enableButton.setVisibility(View.VISIBLE);
                }
            }
            this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            LinkifyCompat.addLinks(this.messageView, Linkify.ALL);
            this.timestampView.setText(StringUtils.formatTime(message.timestamp));
        }

        public void setMessageText(@NonNull String text) {
            // TextUtils.isEmpty is true for null and for "", so such a message shows only its
            // timestamp and location.
            if (TextUtils.isEmpty(text)) {
                this.messageView.setVisibility(View.GONE);
            } else {
                this.messageView.setVisibility(View.VISIBLE);
                this.messageView.setText(text);
                // setText drops the links, so they are found in the new text
                LinkifyCompat.addLinks(this.messageView, Linkify.ALL);
            }
        }

        public void bindLocation(@NonNull final MapMarker message) {
            // The underline flag is OR-ed into the existing paint flags, so the other flags stay
            // set.
            if (message.isValid()) {
                this.locationView.setVisibility(View.VISIBLE);
                this.locationView.setPaintFlags(this.locationView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // A non-empty label is preferred. Otherwise the text is built from resource
                // labels, for example latitude 52.5 and longitude 13.4 give "<latitude label>:
                // 52.5, <longitude label>: 13.4".
                if (StringUtils.isNotEmpty(message.location.label)) {
                    this.locationView.setText(message.location.label);
                } else {
                    String latlbl = this.locationView.getContext().getString(R.string.latitude);
                    String latval = String.valueOf(message.location.latitude);
                    String lonlbl = this.locationView.getContext().getString(R.string.longitude);
                    String lonval = String.valueOf(message.location.longitude);
                    this.locationView.setText(latlbl + ": " + latval + ", " + lonlbl + ": " + lonval);
                }
                // The listener captures this bind's message, so a tap reports the message the row
                // currently shows.
                this.locationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onLocationClick(message);
                        } else {
                            AppLog.warning(TAG, "bad listener");
                        }

                    }
                });
            } else {
                // An invalid location hides the view, so a recycled row does not show the previous
                // message's location.
                this.locationView.setVisibility(View.GONE);
            }
        }
    }
}
