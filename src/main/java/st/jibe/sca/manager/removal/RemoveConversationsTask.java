/*
 * Overrides the hooks of RemoveConversationTask to work over a list of conversations. The base
 * class is given null and the copied list is used instead. Each conversation is handled by its
 * kind: a conference group by its conference id, a one-to-one conversation by its contact's user
 * id. Any other kind is skipped by removal, while its message store still counts in the checks and
 * reports. Removal deletes from the application's HistoryStore and cancels the matching
 * notifications.
 */
package st.jibe.sca.manager.removal;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.ContactHistoryItem;
import st.jibe.sca.jsc.dataprovider.history.model.ConversationSummary;
import st.jibe.sca.jsc.dataprovider.history.model.GroupChatItem;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.notification.MessageNotification;
import st.jibe.sca.util.notification.NotificationCanceller;

/**
 * Removes several conversations at once, one-to-one and group alike, with one confirmation.
 * Each conversation's SMS/MMS thread goes through its own message store.
 */
public final class RemoveConversationsTask extends RemoveConversationTask {

    private final List<ConversationSummary> conversations;

    public RemoveConversationsTask(ActivityCallbacks activity, RemovalCallback callback,
                                   List<ConversationSummary> conversations) {
        super(activity, callback, null);
        // Copied, so later changes to the caller's list do not change what is removed. A null list
        // throws here.
        this.conversations = new ArrayList<ConversationSummary>(conversations);
    }

    /**
     * @return true if the history of any of the conversations holds locked items
     */
    @Override
    protected boolean canRemove() {
        HistoryStore store = getHistoryStore();
        for (ConversationSummary conversation : conversations) {
            long sessionId = getSessionId(conversation);
            String userId = getUserId(conversation);
            // A conference is checked through its session and a one-to-one conversation through
            // its user. A conversation that is neither is not checked.
            if ((sessionId > 0 && store.hasLockedSession(sessionId))
                    || (userId != null && store.hasLockedForUser(userId))) {
                // Stops at the first conversation found with locked items.
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if any of the message stores holds locked messages
     */
    @Override
    protected boolean isRemovalAllowed() {
        for (ConversationSummary conversation : conversations) {
            // A conversation without an SMS/MMS thread has a null store and is passed over.
            MessageStore messages = conversation.getHistory();
            if (messages != null && messages.hasLockedMessages()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deleting SMS/MMS threads needs the default SMS app role whenever one of the conversations
     * has a thread.
     */
    @Override
    protected boolean hasCallback() {
        for (ConversationSummary conversation : conversations) {
            if (conversation.getHistory() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void reportSuccess() {
        for (ConversationSummary conversation : conversations) {
            // Called once per conversation, passing the store as it is, null for those without a
            // thread.
            callbackSucceeded(conversation.getHistory());
        }
    }

    @Override
    protected void reportFailure() {
        for (ConversationSummary conversation : conversations) {
            callbackFailed(conversation.getHistory());
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.delete_conversations;
    }

    @Override
    protected int getMessageResId() {
        return R.string.delete_items;
    }

    @Override
    protected void performDelete() {
        // Deletes everything, locked items included.
        remove(true);
    }

    /**
     * Keeps the locked items.
     */
    @Override
    protected void performCleanup() {
        remove(false);
    }

    private void remove(boolean withLocked) {
        HistoryStore store = getHistoryStore();
        CommunicationManager manager = CommunicationManager.getInstance();
        for (ConversationSummary conversation : conversations) {
            long sessionId = getSessionId(conversation);
            String userId = getUserId(conversation);
            if (sessionId > 0) {
                // The group is left in both modes, before its history is deleted. A one-to-one
                // chat session is ended only when locked items go too.
                manager.leaveGroupChat(sessionId);
                if (withLocked) {
                    store.deleteSession(sessionId);
                } else {
                    store.deleteUnlockedSession(sessionId);
                }
                // Notifications are cancelled in both modes, even when locked items remain.
                MessageNotification.cancelForSession(sessionId);
                NotificationCanceller.cancelAllForKey(sessionId);
            } else if (userId != null) {
                if (withLocked) {
                    manager.endChatSession(userId);
                    store.deleteUserHistory(userId);
                } else {
                    store.deleteUnlockedUserHistory(userId);
                }
                MessageNotification.cancelForContact(userId);
                NotificationCanceller.cancelAllForContact(userId);
            }
        }
    }

    /**
     * @return the joyn group session of a group conversation, or 0
     */
    private static long getSessionId(ConversationSummary conversation) {
        // Only a conference group gives an id; a GroupChatItem that is not a conference gets 0.
        if (conversation instanceof GroupChatItem && ((GroupChatItem) conversation).isConference()) {
            return ((GroupChatItem) conversation).getConferenceId();
        }
        return 0L;
    }

    /**
     * @return the user of a one-to-one conversation, or null
     */
    private static String getUserId(ConversationSummary conversation) {
        if (conversation instanceof ContactHistoryItem) {
            // getContact is used without a null check, so every ContactHistoryItem here must have
            // a contact.
            return ((ContactHistoryItem) conversation).getContact().getUserId();
        }
        return null;
    }

    private static HistoryStore getHistoryStore() {
        // Fetched again on each call from the application singleton rather than held in a field.
        return JibeApplication.getInstance().getHistoryStore();
    }
}
