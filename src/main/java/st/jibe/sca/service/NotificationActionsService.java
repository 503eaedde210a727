/*
 * A receiver that routes notification-button broadcasts, by action string, to
 * CommunicationManager, UndeliveredMessagesManager, SessionNotifier or the HistoryStore. It first
 * checks that the application is ready, reads both possible ids with -1 for a missing extra, then
 * runs exactly one branch; an unknown action does nothing.
 */
package st.jibe.sca.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.util.chat.UndeliveredMessagesManager;
import st.jibe.sca.util.notification.SessionNotifier;

/**
 * Carries out the actions of the app's notification buttons. NotificationUtils sends them as
 * broadcasts limited to this package; each names the item it acts on in EXTRA_ID or, for a group
 * chat, the session in jibe.intent.extra.sessionid.
 */
public final class NotificationActionsService extends BroadcastReceiver {

    private static final String TAG = NotificationActionsService.class.getCanonicalName();

    public static final String EXTRA_ID = "st.jibe.sca.intent.extra.ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        JibeApplication application = JibeApplication.getInstance();
        // A dropped broadcast is not retried, so a button pressed before the app is ready has no
        // effect.
        if (application == null || !application.isReady()) {
            Log.w(TAG, "App not started, dropping " + intent.getAction());
            return;
        }
        String action = intent.getAction();
        // -1 marks a missing extra; only the group-chat branches check for it, and the
        // file-transfer branches rely on the history lookup finding no item.
        long id = intent.getLongExtra(EXTRA_ID, -1);
        long sessionId = intent.getLongExtra("jibe.intent.extra.sessionid", -1);
        HistoryStore history = application.getHistoryStore();
        // Both accept actions make the same call, with no further size check.
        if ("st.jibe.intent.action.acceptFileTransfer".equals(action)
                || "st.jibe.intent.action.acceptFileTransferWarnings".equals(action)) {
            FileTransferItem item = history.getFileTransferById(id);
            if (item != null) {
                CommunicationManager.getInstance().acceptFileTransfer(item);
            }
        } else if ("st.jibe.intent.action.rejectFileTransfer".equals(action)) {
            FileTransferItem item = history.getFileTransferById(id);
            if (item != null) {
                // The transfer is rejected by its session id, not by the history id that came in
                // the extra.
                CommunicationManager.getInstance().rejectFileTransfer(item.getSessionId());
            }
        } else if ("st.jibe.intent.action.resendUndeliveredMessagesAsSms".equals(action)) {
            UndeliveredMessagesManager.getInstance().resendAll();
        } else if ("st.jibe.intent.action.dismissUndeliveredMessages".equals(action)) {
            UndeliveredMessagesManager.getInstance().clearUndelivered();
        } else if ("st.jibe.intent.action.rejectGroupChatInvitation".equals(action)) {
            if (sessionId != -1) {
                // rejectChatSession is called statically while leaveGroupChat goes through the
                // instance; each is followed by cancelling that session's notification.
                CommunicationManager.rejectChatSession(sessionId);
                SessionNotifier.getInstance().cancelSession(sessionId);
            }
        } else if ("st.jibe.intent.action.leaveGroupChat".equals(action)) {
            if (sessionId != -1) {
                CommunicationManager.getInstance().leaveGroupChat(sessionId);
                SessionNotifier.getInstance().cancelSession(sessionId);
            }
        } else if ("st.jibe.intent.action.markMissedGroupChatInvitationAsSeen".equals(action)) {
            // The history row named by EXTRA_ID is deleted outright rather than flagged as seen.
            history.deleteById(id);
        }
    }
}
