/*
 * Static helpers for group chat sessions. They read session ids and conference flags from intent
 * extras, choose invite-failure messages, query session state through CommunicationManager and
 * AppServices, read group member ids and cancel pending file transfers. Muting stores a
 * per-session flag in UserPreferences, then shows a toast and calls the optional OnDoneListener.
 * syncAndRefresh hands a reload of the message store and history to the network executor.
 */
package st.jibe.sca.util.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupStateChangeItem2;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.scale.ScaleSession;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.group.GroupInfo;
import st.jibe.sdk.client.group.UserInfo;

public class GroupChatUtils {
    private static final String TAG = GroupChatUtils.class.getCanonicalName();

    /**
     * A positive associated session id counts as a conference even when the isConference flag is
     * missing or false.
     */
    public static boolean isConference(Bundle extras) {
        boolean isConference = extras.getBoolean("jibe.intent.extra.isConference", false);
        long associatedSessionId = extras.getLong("jibe.intent.extra.associatedSessionId", 0);
        return isConference || associatedSessionId > 0;
    }

    /**
     * Prefers a positive associated session id and otherwise returns the sessionid extra, which is
     * 0 when absent. For example, associatedSessionId 0 and sessionid 42 give 42.
     */
    public static long getSessionIdFromExtras(Bundle extras) {
        long associatedSessionId = extras.getLong("jibe.intent.extra.associatedSessionId", 0);
        if (associatedSessionId <= 0) {
            associatedSessionId = extras.getLong("jibe.intent.extra.sessionid", 0);
        }
        return associatedSessionId;
    }

    public static String getInviteFailedMessage(Resources resources, GroupStateChangeItem2 item,
                                                int count) {
        // count selects the plural form and is also the number put into the message.
        return resources.getQuantityString(
                getInviteFailedPlural(item.getInfo()), count, count);
    }

    // Maps the invite error code to its plural message
    private static int getInviteFailedPlural(long errorCode) {
        int pluralRes;
        // Codes 1 to 4 get specific messages; any other value, including 0, gets the generic one.
        switch ((int) errorCode) {
        default:
            pluralRes = R.plurals.user_invite_failed_generic;
            break;
        case 1:
            pluralRes = R.plurals.user_invite_failed_unknown;
            break;
        case 2:
            pluralRes = R.plurals.user_invite_failed_offline;
            break;
        case 3:
            pluralRes = R.plurals.user_invite_failed_timeout;
            break;
        case 4:
            pluralRes = R.plurals.user_invite_failed_rejected;
            break;
        }
        return pluralRes;
    }

    public static boolean isSessionActive(long sessionId) {
        // Ids of 0 or below return false without calling CommunicationManager.
        return sessionId > 0 && CommunicationManager.getInstance()
                .isChatSessionActive(sessionId);
    }

    public static boolean isSessionLive(long sessionId) {
        // Live when AppServices reports ready, even if this session is not active, or when the
        // session itself is active; ids of 0 or below are never live.
        return sessionId > 0 &&
                (AppServices.getInstance().isReady()
                || CommunicationManager.getInstance().isChatSessionActive(sessionId));
    }

    /**
     * Returns 0 for a null or empty user id, or when the session service throws; the exception is
     * logged and sent to Analytics.
     */
    public static long getPreferredSessionId(String userId) {
        long sessionId = 0;
        if (!TextUtils.isEmpty(userId)) {
            try {
                sessionId = AppServices.getInstance().getSessionService()
                        .getPreferredChatSessionByUser(userId).getSessionId();
            } catch (JibeServiceException e) {
                Log.w(TAG, "Unable to check for active sessions with user " + userId + ": "
                        + e.getMessage(), e);
                Analytics.logException(e);
            }
        }
        return sessionId;
    }

    public static GroupInfo getGroupInfo(long sessionId) {
        GroupInfo groupInfo = AppUtils.getGroupInfo(sessionId);
        AppUtils.removeSelfFromGroup(groupInfo);
        return groupInfo;
    }

    /**
     * Returns null, not an empty array, when the user list is null or empty.
     */
    public static String[] getGroupUserIds(long sessionId) {
        List<UserInfo> usersInfo = getGroupInfo(sessionId).getUsers();
        String[] userIds = null;

        if (usersInfo != null && usersInfo.size() != 0) {
            userIds = new String[usersInfo.size()];
            for (int i = 0; i < usersInfo.size(); i++) {
                userIds[i] = usersInfo.get(i).getUserId();
            }
        }

        return userIds;
    }

    public static boolean hasNoUsers(long sessionId) {
        return getGroupInfo(sessionId).getUsers().isEmpty();
    }

    /**
     * Passes true to setMuted, either at once or after the user confirms the dialog, depending on
     * the confirmation preference.
     */
    public static void toggleMute(Context context, final long sessionId, final OnDoneListener listener) {
        if (UserPreferences.shouldShowMuteGroupChatConfirmation()) {
            showMuteDialog(context, sessionId, listener);
        } else {
            setMuted(context, sessionId, true, listener);
        }
    }

    public static void mute(Context context, final long sessionId, final OnDoneListener listener) {
        // Passes false to setMuted, which clears the muted flag and shows the unmuted toast.
        setMuted(context, sessionId, false, listener);
    }

    private static void showMuteDialog(final Context context, final long sessionId, final OnDoneListener listener) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
        // Inflated with the themed wrapper so the checkbox takes the dialog theme; a null parent
        // works because setView attaches the view.
        @SuppressLint("InflateParams") final View checkBoxView = View.inflate(contextThemeWrapper, R.layout.dont_show_again_checkbox, null);
        final CheckBox box = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        // Cancel has no click listener, so it only closes the dialog: no preference is written and
        // OnDoneListener is not called.
        new AlertDialog.Builder(contextThemeWrapper).setTitle(R.string.mute_group)
                .setMessage(R.string.group_chat_mute_dialog_message)
                .setView(checkBoxView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read only when Yes is pressed, so ticking the box and then cancelling
                        // keeps the confirmation.
                        if (box.isChecked()) {
                            UserPreferences.disableMuteGroupChatConfirmation();
                        }

                        setMuted(context, sessionId, true, listener);
                    }
                }).create().show();
    }

    /**
     * Writes the preference first, then shows the toast and notifies the listener, which may be
     * null.
     */
    static void setMuted(Context context, long sessionId, boolean mute, OnDoneListener listener) {
        UserPreferences.setGroupChatNotificationsMuted(sessionId, mute);
        Toast.makeText(context, mute ? R.string.group_chat_muted : R.string.group_chat_unmuted, Toast.LENGTH_SHORT)
                .show();
        if (listener != null) {
            listener.onDone();
        }
    }

    public static void processUserSessions(String userId) {
        List<FileTransferItem> sessions = JibeApplication.getInstance().getHistoryStore()
                .getPendingFilesForUser(userId);
        processSessions(sessions);
    }

    /**
     * Cancels the ScaleSession matched by each pending file transfer's id. Items with no session
     * are skipped, and a null result from getSession is ignored.
     */
    private static void processSessions(List<FileTransferItem> sessions) {
        for (FileTransferItem session : sessions) {
            if (ScaleSession.hasSession(session.getId())) {
                ScaleSession scaleSession = ScaleSession.getSession(session.getId());
                if (scaleSession != null){
                    scaleSession.cancel();
                }
            }
        }
    }

    /**
     * Does the same cancellation as processUserSessions, for the pending files of one group
     * session.
     */
    public static void processGroupSessions(long groupSessionId) {
        List<FileTransferItem> sessions = JibeApplication.getInstance().getHistoryStore()
                .getPendingFilesForSession(groupSessionId);
        processSessions(sessions);
    }

    public interface OnDoneListener {
        void onDone();
    }

    public static void syncAndRefresh() {
        // Only schedules the work, so it returns before the reload is done.
        JibeApplication application = JibeApplication.getInstance();
        application.getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                JibeApplication application1 = JibeApplication.getInstance();
                // The message store is loaded before the history store refreshes, in that order on
                // the executor thread.
                MessageStore.load(application1);
                application1.getHistoryStore().refresh();
            }
        });
    }
}
