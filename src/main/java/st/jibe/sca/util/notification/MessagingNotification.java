package st.jibe.sca.util.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.util.unread.BadgeHelper;

/**
 * The status-bar notifications of unread incoming joyn messages: one for one-to-one
 * conversations and one for group chats. Each shows the newest unread message, its sender, and
 * how many are unread; it goes away once none is left. An update for a new message may sound and
 * vibrate, as the user's settings say.
 */
public final class MessagingNotification {

    private static final String TAG = MessagingNotification.class.getCanonicalName();

    private static final int NOTIFICATION_ID = MessagingNotification.class.hashCode();
    private static final int GROUP_NOTIFICATION_ID = NOTIFICATION_ID + 1;

    /** Unread incoming items, newest first: chat messages and stickers, transfers, locations. */
    private static final String UNREAD_QUERY = "SELECT " + CommunicationItem.ColumnNames.columnList
            + " FROM history WHERE direction=? AND ("
            + "(type IN (?, ?) AND number3=0)"
            + " OR (type=? AND number3=0 AND (number4 IS NULL OR number4<=0))"
            + " OR (type=? AND number1=0 AND (number4 IS NULL OR number4<=0)))"
            + " ORDER BY timestamp DESC";

    /** Unread incoming group chat messages and stickers, newest first. */
    private static final String UNREAD_GROUP_QUERY = "SELECT " + CommunicationItem.ColumnNames.columnList
            + " FROM history WHERE direction=? AND type IN (?, ?) AND number3=0 ORDER BY timestamp DESC";

    private static final long[] VIBRATION = { 0, 250, 250, 250 };

    private MessagingNotification() {
    }

    /**
     * Clears what an earlier run of the app left, then shows what is unread now, silently.
     */
    public static void init(Context context) {
        clearNotification(context);
        updateNotifications(context, false);
    }

    /**
     * Updates the one-to-one notification; with alert, a new message sounds.
     */
    public static void updateNotification(Context context, boolean alert) {
        List<CommunicationItem> unread = query(UNREAD_QUERY, new String[] { "1", "2", "11", "4", "9" });
        show(context, NOTIFICATION_ID, unread, alert);
        BadgeHelper.updateBadge(context);
    }

    /**
     * Updates the group chat notification; with alert, a new message sounds.
     */
    public static void updateGroupNotification(Context context, boolean alert) {
        List<CommunicationItem> unread = query(UNREAD_GROUP_QUERY, new String[] { "1", "7", "12" });
        show(context, GROUP_NOTIFICATION_ID, unread, alert);
        BadgeHelper.updateBadge(context);
    }

    public static void updateNotifications(Context context, boolean alert) {
        updateNotification(context, alert);
        updateGroupNotification(context, alert);
    }

    public static void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
        manager.cancel(GROUP_NOTIFICATION_ID);
    }

    private static List<CommunicationItem> query(String sql, String[] args) {
        List<CommunicationItem> items = new ArrayList<CommunicationItem>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = JibeApplication.getInstance().getHistoryStore().getReadableDatabase();
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                CommunicationItem item = CommunicationItem.fromCursor(cursor);
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to read the unread messages", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    private static void show(Context context, int id, List<CommunicationItem> unread, boolean alert) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (unread.isEmpty()) {
            manager.cancel(id);
            return;
        }
        CommunicationItem latest = unread.get(0);
        Set<String> senders = new LinkedHashSet<String>();
        for (CommunicationItem item : unread) {
            senders.add(item.getContact().getDisplayName());
        }
        String title = senders.iterator().next();
        if (senders.size() > 1) {
            int others = senders.size() - 1;
            title = context.getResources().getQuantityString(R.plurals.st_notification_users_overflow, others,
                    title, others);
        }
        String text = latest instanceof ChatMessageItem && latest.getType() == CommunicationItem.Type.CHAT_MESSAGE
                ? ((ChatMessageItem) latest).getText()
                : latest.getLabel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(NotificationUtils.formatNotificationText(null, senders.iterator().next(), text))
                .setNumber(unread.size())
                .setWhen(latest.getTimestamp())
                .setAutoCancel(true)
                .setOnlyAlertOnce(!alert)
                .setContentIntent(NotificationUtils.getContentIntent(latest));
        if (senders.size() == 1 && id == NOTIFICATION_ID) {
            for (NotificationCompat.Action action : NotificationUtils.buildActions(latest,
                    NotificationUtils.ActionType.REPLY, NotificationUtils.ActionType.CALL)) {
                if (action != null) {
                    builder.addAction(action);
                }
            }
        }
        if (alert) {
            if (UserPreferences.isNewMessageSoundEnabled()) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (UserPreferences.isNewMessageVibrationEnabled()) {
                builder.setVibrate(VIBRATION);
            }
        }
        manager.notify(id, builder.build());
    }
}
