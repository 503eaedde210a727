/*
 * Removes a group chat's history as a RemoveConversationTask. It supplies the dialog's title and
 * message resources and two removal paths. Both paths leave the group chat through
 * CommunicationManager, delete from the application's HistoryStore, and cancel the session's
 * message notifications and every notification keyed by the session id. performDelete deletes the
 * whole session; performCleanup deletes only its unlocked items. With a session id of zero or
 * less, neither path does anything and canRemove reports false.
 */
package st.jibe.sca.manager.removal;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.notification.MessageNotification;
import st.jibe.sca.util.notification.NotificationCanceller;

/**
 * Removes a group conversation: leaves the group chat and deletes the session's history; an MMS
 * group thread, if any, goes through its message store.
 */
public final class RemoveGroupTask extends RemoveConversationTask {

    /**
     * Id of the group chat session, passed unchanged to the communication manager, history store
     * and notification helpers; zero or less means no session.
     */
    private final long sessionId;

    public RemoveGroupTask(ActivityCallbacks activity, RemovalCallback callback, MessageStore messageStore,
                           long sessionId) {
        super(activity, callback, messageStore);
        this.sessionId = sessionId;
    }

    /**
     * @return true if the session's history holds locked items
     */
    @Override
    protected boolean canRemove() {
        // The short-circuit keeps the history store from being queried for a session id of 0 or
        // below.
        return sessionId > 0 && getHistoryStore().hasLockedSession(sessionId);
    }

    @Override
    protected int getTitleResId() {
        return R.string.delete_conversations;
    }

    @Override
    protected int getMessageResId() {
        return R.string.delete_item;
    }

    @Override
    protected void performDelete() {
        if (sessionId > 0) {
            // Left first: leaving records a state row, which the deletion then takes too.
            CommunicationManager.getInstance().leaveGroupChat(sessionId);
            getHistoryStore().deleteSession(sessionId);
            // The session's message notifications and all notifications keyed by its id are
            // cancelled, in both removal paths alike.
            MessageNotification.cancelForSession(sessionId);
            NotificationCanceller.cancelAllForKey(sessionId);
        }
    }

    /**
     * Keeps the locked items.
     */
    @Override
    protected void performCleanup() {
        if (sessionId > 0) {
            CommunicationManager.getInstance().leaveGroupChat(sessionId);
            // Unlike performDelete, only unlocked rows are deleted, so the session's locked items
            // stay in the history.
            getHistoryStore().deleteUnlockedSession(sessionId);
            MessageNotification.cancelForSession(sessionId);
            NotificationCanceller.cancelAllForKey(sessionId);
        }
    }

    /**
     * Looked up from the application singleton on every call; the task keeps no reference to the
     * store.
     */
    private static HistoryStore getHistoryStore() {
        return JibeApplication.getInstance().getHistoryStore();
    }
}
