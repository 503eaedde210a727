/*
 * Shows a non-cancelable accept/reject dialog for a group chat invitation whose details come from
 * the launching intent's extras. When the application is ready, onCreate connects two client
 * services. The chat session service's connect callback posts message 0 to the handler, carrying a
 * blocked-users flag, and the handler builds and shows the dialog. The event service's connect
 * callback subscribes an observer, and the observer posts message 1 for three event codes, which
 * finishes the activity. Accept passes the extras to CommunicationManager with a callback that
 * opens the conversation, reject rejects the session by id, and both then finish.
 */
package st.jibe.sca.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.lang.ref.WeakReference;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.manager.CallAudioManager;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.notification.NotificationUtils;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.chatsession.ChatSessionService;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventObserver;
import st.jibe.sdk.client.events.EventService;
import st.jibe.sdk.client.group.GroupInfo;
import st.jibe.sdk.client.group.UserInfo;

/**
 * This activity handles group chat session invitations.<br>
 * It binds the following client services:
 * <ul>
 * <li>{@link ChatSessionService}
 * <li>{@link EventService}
 * </ul>
 */
public class AcceptRejectActivity extends BaseActivity implements JibeServiceListener {

    // Private constants
    private static final String TAG = AcceptRejectActivity.class.getCanonicalName();
    /**
     * Derived from the class hash, so showNotification posts and onDestroy cancels under the same
     * id, and a new post replaces the previous notification instead of stacking.
     */
    private static final int NOTIFICATION_ID = AcceptRejectActivity.class.hashCode();

    // JSC client services
    private ChatSessionService chatSessionService;

    private EventService eventService;

    // Private data
    private AlertDialog dialog;
    /**
     * Set at the start of onDestroy and read by isDestroyedSafe only on API levels below 17, where
     * the platform isDestroyed method does not exist.
     */
    private boolean destroyed;
    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * activity; the observer and the service callbacks reach the UI only through messages posted
     * here.
     */
    private final Handler handler = new AcceptRejectHandler(this);

    private EventObserver eventObserver = new EventObserver() {
        @Override
        public final void notifyEvent(final Event sceEvent) throws RemoteException {
            // Events outside category 7, or with any other code, are ignored; the observer does no
            // UI work and only posts message 1, which the handler turns into finish().
            if (sceEvent.getCategory() == 7) {
                switch (sceEvent.getEventCode()) {
                    case 70003:
                    case 70004:
                    case 70005:
                        handler.sendEmptyMessage(1);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready, no service is created, so handleServiceConnected
        // never runs and no dialog appears; onDestroy's null checks then skip the unbinding.
        if (JibeApplication.getInstance().isReady()) {
            // The extras that onSaveInstanceState copied into the bundle are put on a new Intent,
            // so later getIntent() lookups of the session id and user id still find them.
            if (getIntent() == null && savedInstanceState != null) {
                // retrieve the intent extras from the saved instance state
                final Intent intent = new Intent();
                intent.putExtras(savedInstanceState);
                setIntent(intent);
            }

            // Bind Jibe services
            chatSessionService = new ChatSessionService(this, this);
            // Connection is reported later through handleServiceConnected, and the two services
            // can connect in either order, so the dialog may be shown before the event observer is
            // subscribed.
            chatSessionService.connect();

            eventService = new EventService(this, this);
            eventService.connect();
        }
    }

    @Override
    protected void onResume() {
        Analytics.beginTransaction("AcceptRejectActivity: onResume()");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Put intent extras into current outstate
        final Intent intent = getIntent();
        if (intent != null) {
            // Copies every intent extra into the saved state so that onCreate can rebuild the
            // intent from it.
            outState.putAll(intent.getExtras());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Set before teardown so that, on older devices, handler messages arriving from now on are
        // dropped by isDestroyedSafe.
        destroyed = true;
        // Unbind Jibe services
        if (chatSessionService != null) {
            chatSessionService.disconnect();
            chatSessionService = null;
        }
        if (eventService != null) {
            try {
                // Unsubscribes with the same category and observer used in handleServiceConnected;
                // a failure is only logged, and the service is still disconnected.
                eventService.unsubscribe(7, eventObserver);
            } catch (JibeServiceException e) {
                Log.e(TAG, "Error while unsubscribing from event: " + e.getMessage(), e);
                Analytics.logException(e);
            }
            eventService.disconnect();
            eventService = null;
        }

        // Dismissing here keeps the dialog window from outliving the activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the reminder that onStop may have posted, whether or not the invitation was
        // answered.
        notificationManager.cancel(NOTIFICATION_ID);
        // Stops the audio that showDialog started.
        CallAudioManager.getInstance().stop();
        super.onDestroy();
    }

    /**
     * Returns the platform value on API 17 and higher, and the flag set by onDestroy otherwise.
     */
    @TargetApi(17)
    public final boolean isDestroyedSafe() {
        // use this method for API<17. For API>=17 need just to use a default method isDestroyed
        return DeviceUtils.isJellyBeanMr1OrHigher() ? isDestroyed() : destroyed;
    }

    @Override
    protected void onStop() {
        CallAudioManager.getInstance().stop();
        // A non-null dialog means the user has not answered yet, because both button handlers and
        // finish() clear it; only then is the reminder posted.
        if (dialog != null) {
            showNotification();
        }
        super.onStop();
    }

    /**
     * Set a notification that launches the activity on selection.
     */
    private void showNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final String msg = getString(R.string.acceptreject_message)
                + buildParticipantList();
        // Wraps the current intent, so tapping the notification relaunches this activity with the
        // same invitation extras.
        final PendingIntent contentIntent = NotificationUtils.activityPendingIntent(
                getApplicationContext(), getIntent());

        final Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.notification_chat)
                .setContentIntent(contentIntent)
                .setContentTitle(getString(R.string.acceptreject_notification_title))
                .setTicker(msg)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .build();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Open the group chat conversation activity.
     */
    private void openChatConversation() {
        final Intent groupChatConversationIntent = new Intent(this, ChatConversationActivity.class);
        // Copies all of this activity's extras, including the session id, into the conversation
        // intent.
        groupChatConversationIntent.putExtras(getIntent());
        startActivity(groupChatConversationIntent);
    }

    @Override
    public void handleServiceConnected(final String className) {
        if (className.equals(ChatSessionService.class.getName())) {
            // Message 0 makes the handler show the dialog; arg1 is 1 when the invitation has
            // blocked users, which selects the session-specific text.
            final Message message = Message.obtain(handler, 0);
            final boolean hasBlockedUsers = hasBlockedUsers();
            message.arg1 = hasBlockedUsers ? 1 : 0;
            message.sendToTarget();

        } else if (className.equals(EventService.class.getName())) {
            // Subscribe the event observer
            try {
                // Subscribe
                eventService.subscribe(7, eventObserver);
            } catch (JibeServiceException e) {
                Log.e(TAG, "Error while subscribting to event: " + e.getMessage(), e);
                Analytics.logException(e);
            }
        }
    }

    /**
     * No reaction to a disconnect; the references are cleared only in onDestroy.
     */
    @Override
    public void handleServiceDisconnected(final String className) {
    }

    /**
     * A failed connect is ignored, so the matching connect step never happens and, for the chat
     * session service, no dialog appears.
     */
    @Override
    public void handleServiceConnectFailed(final String className, final ConnectFailedReason reason) {

    }

    /**
     * Do we have blocked users in the group chat invitation?
     *
     * @return true if we have blocked users in the invitations false otherwise
     */
    private boolean hasBlockedUsers() {
        final Intent intent = getIntent();
        // The flag defaults to false when the extra is missing or the intent is null.
        return (intent != null) ? intent.getBooleanExtra("jibe.hasBlockedUsers", false) : false;
    }

    /**
     * Builds the participant list from the group chat session info. Falls back to
     * <i>&lt;Unknown&gt;</i> when the participants cannot be retrieved.
     *
     * @return a string representing the participant list
     */
    private String buildParticipantList() {
        // The leading space separates the list from the message text it is appended to.
        final StringBuilder participantList = new StringBuilder(" ");
        String participants = "<Unknown>";

        try {
            // A missing session id is read as 0; showSessionDialog uses -1 as its default instead.
            final long sessionId = getIntent().getLongExtra("jibe.intent.extra.sessionid", 0);
            final GroupInfo groupInfo = chatSessionService.getGroupChatSessionInfo(sessionId);
            if (groupInfo == null) {
                Log.w(TAG, "Got null as a GroupInfo");
            } else {
                final List<UserInfo> userInfoList = groupInfo.getUsers();
                if (userInfoList == null) {
                    Log.w(TAG, "Got null as a list of UserInfo");
                } else if (userInfoList.isEmpty()) {
                    Log.w(TAG, "Got empty list of UserInfo");
                } else {
                    // Separators are placed before each name after the first: a comma in the
                    // middle, and the word for "and" before the last. Three users A, B, C give "
                    // A,B and C"; a single user gives " A".
                    for (int i = 0; i < userInfoList.size(); i++) {
                        if (i > 0 && i == userInfoList.size() - 1) {
                            participantList.append(" " + getString(R.string.and) + " ");
                        } else if (i > 0){
                            participantList.append(",");
                        }

                        final ContactInfo contactInfo = ContactInfo.fromUserId(userInfoList.get(i).getUserId());
                        participantList.append(contactInfo.getDisplayName());
                    }
                    // Only a non-empty list replaces the fallback, so a null group, a null or
                    // empty list, or a service exception all return "<Unknown>" without the
                    // leading space; with two users A and B, index 1 is the last one and the
                    // result is " A and B".
                    participants = participantList.toString();
                }
            }
        } catch (final JibeServiceException exception) {
            Analytics.logException(exception);
        }
        return participants;
    }

    /**
     * Shows the dialog with the session specific message, used when the invitation
     * involves blocked users.
     */
    private void showSessionDialog() {
        final String text = NotificationUtils.blockedUsersMessage(this, getIntent().getLongExtra("jibe.intent.extra.sessionid", -1L));
        // When the helper returns null or empty text, no dialog is created and no audio starts.
        if (!TextUtils.isEmpty(text)) {
            showDialog(text);
        }
    }

    private void showDefaultDialog() {
        showDialog(buildAcceptMessage());
    }

    private String buildAcceptMessage() {
        return getString(R.string.acceptreject_message) + buildParticipantList();
    }

    private void showDialog(String message) {
        // Handed to the communication manager on accept so that it can open
        // the group chat conversation.
        final Runnable onSuccess = new Runnable() {

            @Override
            public final void run() {
                openChatConversation();
            }

        };

        ContextThemeWrapper dialogTheme = new ContextThemeWrapper(this, R.style.AlertDialogTheme);

        // Show dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(dialogTheme);
        builder.setTitle(getString(R.string.acceptreject_title))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.acceptreject_accept), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        final Intent intent = getIntent();
                        CommunicationManager.getInstance().handleGroupChatInvite(intent.getExtras(), onSuccess);

                        // Clearing the field first keeps finish() from dismissing the dialog again
                        // and keeps onStop from posting a reminder for an invitation that is
                        // already answered.
                        AcceptRejectActivity.this.dialog = null;
                        // No more needs of this activity
                        AcceptRejectActivity.this.finish();
                    }

                })
                .setNegativeButton(getString(R.string.acceptreject_reject), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        final long sessionId = getIntent().getLongExtra("jibe.intent.extra.sessionid", 0);
                        // A missing session id is passed as 0.
                        CommunicationManager.getInstance().rejectChatSession(sessionId);

                        AcceptRejectActivity.this.dialog = null;
                        // No more needs of this activity
                        AcceptRejectActivity.this.finish();
                    }

                });
        // Keeping the dialog in the field is what onStop, onDestroy and finish() test to detect an
        // unanswered invitation.
        dialog = builder.create();
        dialog.show();

        final String myNumber = getIntent().getExtras().getString("jibe.intent.extra.userId");
        // The audio started here is stopped in both onStop and onDestroy.
        CallAudioManager.getInstance().start(myNumber, true);
    }

    @Override
    public void finish() {
        // Dismisses the dialog on every finish path, including message 1 sent by the event
        // observer.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.finish();
    }

    /**
     * A static class with a weak reference, so pending messages do not keep a finished activity in
     * memory.
     */
    private static final class AcceptRejectHandler extends Handler {

        private final WeakReference<AcceptRejectActivity> activityRef;

        public AcceptRejectHandler(final AcceptRejectActivity activity) {
            activityRef = new WeakReference<AcceptRejectActivity>(activity);
        }

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final AcceptRejectActivity activity = activityRef.get();

            // Messages are dropped once the activity has been collected or destroyed, so no dialog
            // is shown on a dead window.
            if (activity != null && !activity.isDestroyedSafe()) {
                switch (msg.what) {

                    case 0: {
                        // A nonzero arg1 means the invitation has blocked users.
                        if (msg.arg1 != 0){
                            activity.showSessionDialog();
                        } else {
                            activity.showDefaultDialog();
                        }
                        break;
                    }

                    case 1: {
                        activity.finish();
                        break;
                    }

                    default: {
                        break;
                    }

                }
            }

        }
    }
}
