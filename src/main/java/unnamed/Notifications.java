/*
 * Posts the app's two notifications: a grouped inbox of recent chat messages and a single warning.
 * addMessage keeps a shared list of at most five pending messages, one per chat id, each holding
 * that chat's newest text. showMessageNotification then rebuilds the whole inbox from the list,
 * newest chat first, replaces the shown notification by its fixed id, and may play the default
 * notification sound. clearMessages empties the list, while cancelMessageNotification only removes
 * what is on screen.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.garvodor.ui.HomeActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import locat.im.R;

public class Notifications
{
    public static final String TAG = "ge";

    /**
     * Fixed ids: posting again under the same id replaces the shown notification instead of adding
     * another.
     */
    public static int messageNotificationId = 1;
    public static int warningNotificationId = 2;

    static class NotificationItem
    {
        final String sender;
        final String text;
        final String chatId;

        NotificationItem(String sender, String chatId, String text)
        {
            this.sender = sender;
            this.text = text;
            this.chatId = chatId;
        }

        @Override
        public String toString()
        {
            return super.toString();
        }
    };

    /**
     * New chats are appended, so later indexes hold chats first seen more recently. An update
     * keeps a chat at its current index.
     */
    static final CopyOnWriteArrayList<NotificationItem> pendingMessages = new CopyOnWriteArrayList<NotificationItem>();

    public static synchronized void addMessage(Context ctx, String jid, String chatId, String text)
    {
        // With no jid, the sender shown comes from the chat id through BuddyIds.buddyIdToPhone;
        // otherwise the jid itself is shown.
        final String displayName = StringUtils.isEmpty(jid)? BuddyIds.buddyIdToPhone(TAG,chatId):jid;

        boolean newChat = true;
        for (int i = 0; i < pendingMessages.size(); i++)
        {
            NotificationItem ni = pendingMessages.get(i);
            AppLog.error(TAG,"check: "+ni);
            // A message for a chat already listed replaces that entry's sender and text, so each
            // chat id appears once. Example: chats A, then B, then A again leave two entries, with
            // A holding the latest text.
            if (ni != null && ni.chatId.equals(chatId))
            {
                // update existing
                pendingMessages.set(i,new NotificationItem(displayName, chatId,text));
                newChat = false;
                break;
            }
        }

        if (newChat)
        {
            AppLog.debug(TAG,"add new");
            // A new chat drops the oldest entry first, so at most 5 are listed.
            if (pendingMessages.size() >= 5)
            {
                pendingMessages.remove(0);
            }
            pendingMessages.add(new NotificationItem(displayName, chatId, text));
        }

        // The inbox is rebuilt and reposted on every message, whether the chat was new or updated.
        showMessageNotification(ctx);
        AppLog.error(TAG);
    }

    static void showMessageNotification(Context ctx)
    {
        AppLog.trace(TAG);

        final Intent homeActivityIntent = new Intent(ctx.getApplicationContext(), HomeActivity.class);
        homeActivityIntent.setAction("locat.im.scr.ch");
        // The extra carries the notification id. The action sets this intent apart from the
        // warning one, so the two PendingIntents, both with request code 0, don't overwrite each
        // other.
        homeActivityIntent.putExtra("locat.im.n.i",messageNotificationId);

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent but refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0,
                homeActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx.getApplicationContext());
        notificationBuilder.setSmallIcon(R.drawable.icon_bw);
        notificationBuilder.setContentTitle(ctx.getString(R.string.app_name));
        notificationBuilder.setTicker(ctx.getString(R.string.u_have_new_msg));
        notificationBuilder.setContentText(ctx.getString(R.string.u_have_new_msg));
        // Auto-cancel removes the notification when tapped, but pendingMessages keeps its entries
        // until clearMessages runs.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setCategory(Notification.CATEGORY_MESSAGE);
        notificationBuilder.setGroup("group_messages");
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        notificationBuilder.setColor(ContextCompat.getColor(ctx,R.color.primary_dark));

        final NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle(notificationBuilder);

        int c = 0;

        // Lines are added from the end of the list, so the chat first seen most recently comes
        // first. While only addMessage fills the list it holds at most five entries, so the
        // counter below never cuts it short.
        for (int i = pendingMessages.size() - 1; i >= 0; i--)
        {
            NotificationItem ni = pendingMessages.get(i);

            AppLog.error(TAG,"item " + i + ", ni: " + ni);
            Spannable sb;
            if (StringUtils.isNotEmpty(ni.sender))
            {
                sb = new SpannableString(ni.sender + " : " + ni.text);
                // Only the sender part is bold, from character 0 to the sender's length. Example:
                // a four-character sender bolds characters 0 to 3, and the separator and text stay
                // plain.
                sb.setSpan(new StyleSpan(Typeface.BOLD), 0, ni.sender.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else
            {
                AppLog.info(TAG,"empty display name");
                // An empty sender shows the text alone, without the separator.
                sb = new SpannableString(ni.text);
            }
            inbox.addLine(sb);

            if (c >= 5)
            {
                break;
            }
            c++;
        }

        inbox.setSummaryText(ctx.getString(R.string.tap_to_open));
        inbox.setBigContentTitle(ctx.getString(R.string.u_have_new_msg));

        final NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(messageNotificationId,inbox.build());

        // The sound plays separately from the notification, only when the stored preference allows
        // it. Any exception while fetching or playing it is only logged.
        boolean playSound = PrefsStore.getInstance(ctx).isNotificationSoundEnabled();
        if (playSound)
        {
            try
            {
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(ctx.getApplicationContext(), alarmSound);
                ringtone.play();
            }
            catch (Exception e)
            {
              AppLog.error(TAG,"failed",e);
            }
        }

        AppLog.error(TAG);
    }

    /**
     * Posts or replaces the single warning notification. The ticker falls back to the warning
     * title when null, and details become subtext only when given. A tap opens HomeActivity with
     * an action different from the message notification's.
     */
    public static void showWarning(Context ctx, String message, String details, String ticker)
    {
        AppLog.trace(TAG);

        PendingIntent pendingIntent = null;

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx.getApplicationContext());

        notificationBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert);

        final Intent homeActivityIntent = new Intent(ctx.getApplicationContext(), HomeActivity.class);
        homeActivityIntent.setAction("locat.im.scr.hm");
        homeActivityIntent.putExtra("locat.im.n.i",warningNotificationId);

        pendingIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0,
                homeActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setContentTitle(ctx.getString(R.string.warning));
        notificationBuilder.setContentText(message);
        notificationBuilder.setTicker((ticker == null? ctx.getString(R.string.warning) : ticker));
        if (details!=null)
        {
            notificationBuilder.setSubText(details);
        }
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setCategory(Notification.CATEGORY_ERROR);
        notificationBuilder.setGroup("group_warnings");

        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        final NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(warningNotificationId,notificationBuilder.build());
    }

    public static void clearMessages(Context ctx)
    {
        AppLog.trace(TAG);

        final NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the warning notification (id 2) and empties the pending list, so the next
        // message starts a fresh inbox. The lock is addMessage's, so neither runs inside the other.
        notificationManager.cancel(warningNotificationId);

        synchronized (Notifications.class)
        {
            pendingMessages.clear();
        }
    }

    /**
     * Removes only the shown message notification. pendingMessages is untouched, so the next
     * addMessage shows the earlier entries again.
     */
    public static void cancelMessageNotification(Context ctx)
    {
        AppLog.trace(TAG);
        final NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(messageNotificationId);
    }
}
