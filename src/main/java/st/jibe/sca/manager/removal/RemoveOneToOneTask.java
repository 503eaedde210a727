/*
 * Removes the history kept for one user as a RemoveConversationTask, supplying the dialog's title
 * and message resources and two removal paths. performDelete ends the chat session with the user,
 * deletes all of the user's history and cancels the user's notifications. performCleanup deletes
 * only the unlocked history and cancels the notifications, but does not end the chat session.
 * Every history access goes to the application's HistoryStore.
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
 * Removes the conversation with one user: ends the chat session and deletes the user's history;
 * the SMS/MMS thread, if any, goes through its message store.
 */
public final class RemoveOneToOneTask extends RemoveConversationTask {

    /**
     * The user whose history is removed, passed as it is to every helper; nothing here checks it
     * for null or empty.
     */
    private final String userId;

    public RemoveOneToOneTask(ActivityCallbacks activity, RemovalCallback callback, MessageStore messageStore,
                              String userId) {
        super(activity, callback, messageStore);
        this.userId = userId;
    }

    /**
     * @return true if the user's history holds locked items
     */
    @Override
    protected boolean canRemove() {
        // Unlike the group task, there is no guard, so the lookup runs for any user id.
        return getHistoryStore().hasLockedForUser(userId);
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
        CommunicationManager.getInstance().endChatSession(userId);
        getHistoryStore().deleteUserHistory(userId);
        MessageNotification.cancelForContact(userId);
        NotificationCanceller.cancelAllForContact(userId);
    }

    /**
     * Keeps the locked items.
     */
    @Override
    protected void performCleanup() {
        // Unlike performDelete, the chat session is not ended, and only unlocked history rows are
        // deleted.
        getHistoryStore().deleteUnlockedUserHistory(userId);
        MessageNotification.cancelForContact(userId);
        NotificationCanceller.cancelAllForContact(userId);
    }

    /**
     * Fetched from the application singleton on each call rather than held by the task.
     */
    private static HistoryStore getHistoryStore() {
        return JibeApplication.getInstance().getHistoryStore();
    }
}
