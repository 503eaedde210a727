/*
 * Posts and cancels group-chat session notifications, each under the shared TAG and an int ID
 * folded from the session ID, so one session has at most one notification. Missed-invitation
 * notifications are built from open invitations in the history store. showSessionNotification
 * builds an invitation or chat notification from an intent extras Bundle. Because every post uses
 * the tag, any cancel must pass the same tag, as cancelSession does. Large icons come from
 * ContactPhotoLoader only when the device supports photo icons.
 */
package st.jibe.sca.util.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.jsc.dataprovider.history.model.GroupStateChangeItem2;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.helpers.AppUtils;

public class SessionNotifier {
    private static SessionNotifier instance;
    private NotificationManager notificationManager;

    /**
     * Used both as the log tag and as the notification tag; changing it would leave notifications
     * that are already posted unreachable by cancel.
     */
    private static final String TAG = SessionNotifier.class.getCanonicalName();

    private SessionNotifier() {
        super();
        notificationManager = (NotificationManager) JibeApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static SessionNotifier getInstance() {
        if (instance == null) {
            instance = new SessionNotifier();
        }
        return instance;
    }

    /**
     * Uses the same fold as the posting methods; for example, session 4294967297 and session 0
     * both map to ID 0.
     */
    public final void cancelSession(long sessionKey) {
        final int notificationId = toNotificationId(sessionKey);
        notificationManager.cancel(TAG, notificationId);
    }

    /**
     * Reposts one notification for each open invitation held by the history store.
     */
    public final void showUndeliveredOrMissed() {
        final List<GroupStateChangeItem2> undelivered = JibeApplication.getInstance().getHistoryStore().getOpenInvitations();
        showMissedMessages(undelivered);
    }

    /**
     * Queries the open invitations for this session and reposts their notifications through
     * showMissedMessages. Each one replaces whatever is posted under the same tag and ID.
     */
    public final void cancelMissedSession(final long sessionId) {
        final List<GroupStateChangeItem2> missed = JibeApplication.getInstance().getHistoryStore()
                .getOpenInvitationsForSession(sessionId);
        showMissedMessages(missed);
    }

    private void showMissedMessages(List<GroupStateChangeItem2> missedMessages) {
        final Context context = JibeApplication.getInstance();
        // An empty list posts nothing.
        for (GroupStateChangeItem2 item : missedMessages) {
            final long sessionId = item.getSessionIdValue();
            final String participants = item.getParticipants();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            final String details = context.getString(R.string.acceptreject_notification_missed_message, participants);
            final Bitmap icon = loadBitmap(context, sessionId, participants);
            // Dismissing the notification fires the delete intent, which marks this invitation as
            // seen.
            builder.setContentTitle(context.getString(R.string.acceptreject_notification_missed_title)).setContentText(details).setLargeIcon(icon).setSmallIcon(R.drawable.notification_chat).setStyle(new NotificationCompat.BigTextStyle().bigText(details)).setAutoCancel(true)
                            .setDeleteIntent(NotificationUtils.markGroupInviteSeenIntent(item.getId()));
            final int notificationId = toNotificationId(sessionId);
            // Cancelling before notify forces a fresh post instead of an in-place update of an
            // existing notification.
            notificationManager.cancel(TAG, notificationId);
            notificationManager.notify(TAG, notificationId, builder.build());
        }
    }

    public final void showSessionNotification(Bundle extras) {
        // A missing session ID reads as -1, which ends the method before anything is built.
        final long sessionId = extras.getLong("jibe.intent.extra.sessionid", -1);
        if (sessionId == -1) {
            Log.e(TAG, "Cannot get sessionId from extras. Notification will not be raised");
            return;
        }

        final Context context = JibeApplication.getInstance();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        String message;
        // Sessions with blocked users get a different message text; both texts are built from the
        // session ID.
        if (extras.getBoolean("jibe.hasBlockedUsers", false)) {
            message = NotificationUtils.blockedUsersMessage(context, sessionId);
        } else {
            message = NotificationUtils.acceptRejectMessage(context, sessionId);
        }

        PendingIntent intent = null;
        boolean isAccepted = extras.getBoolean("jibe.isAccepted", false);
        // The accepted flag picks both the tap target here and the buttons in addActionButtons:
        // the chat when accepted, the accept/reject screen otherwise.
        if (isAccepted) {
            intent = NotificationUtils.chatBundleIntent(extras);
        } else {
            intent = NotificationUtils.acceptRejectIntent(extras);
        }

        Bitmap icon = loadBitmap(context, sessionId, AppUtils.getGroupSubjectById(sessionId));
        // Both ongoing and auto-cancel are set, so the notification cannot be swiped away but is
        // removed when tapped.
        builder.setContentTitle(context.getString(R.string.acceptreject_notification_title)).setContentText(message).setContentIntent(intent).setLargeIcon(icon).setSmallIcon(R.drawable.notification_chat).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setOngoing(true).setAutoCancel(true);
        addActionButtons(builder, extras);
        notificationManager.notify(TAG, toNotificationId(sessionId), builder.build());
    }

    private static void addActionButtons(NotificationCompat.Builder builder, Bundle extras) {
        // On devices without action-button support, the notification is posted with no buttons.
        if (!DeviceUtils.supportsActionButtons()) {
            return;
        }

        boolean isAccepted = extras.getBoolean("jibe.isAccepted", false);
        if (isAccepted) {
            builder.addAction(NotificationUtils.replyAction(extras));
            builder.addAction(NotificationUtils.leaveGroupAction(extras));
        } else {
            builder.addAction(NotificationUtils.acceptGroupInvitationAction(extras));
            builder.addAction(NotificationUtils.rejectGroupInvitationAction(extras));
        }
    }

    private static int toNotificationId(final long sessionKey) {
        return Long.valueOf(sessionKey).hashCode();
    }

    /**
     * Returns null when photo icons are unsupported, and the builders then receive null as the
     * large icon.
     */
    private static Bitmap loadBitmap(Context context, long sessionId, String title) {
        final Bitmap icon;
        if (DeviceUtils.supportsPhotoIcons()) {
            ContactPhotoLoader loader = ContactPhotoLoader.getInstance();
            icon = loader.getJoynGroupIcon(context, sessionId, title);
        } else {
            icon = null;
        }
        return icon;
    }

}
