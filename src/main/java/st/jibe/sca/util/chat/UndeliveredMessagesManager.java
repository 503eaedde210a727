/*
 * Tracks which history items are being resent as SMS, and tells listeners when undelivered items
 * are cleared or a resend run finishes. init and release manage a single instance and throw if
 * called out of order; getInstance returns null outside that window. resendAll walks the store's
 * recent items on the caller's thread and marks each one in an in-memory set, so overlapping calls
 * skip items already being resent. It then shows the undelivered-messages notification.
 */
package st.jibe.sca.util.chat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.util.notification.UndeliveredMessagesNotifier;

public class UndeliveredMessagesManager {
    private static UndeliveredMessagesManager instance;
    private final static String TAG = UndeliveredMessagesManager.class.getCanonicalName();
    /**
     * Items whose SMS resend is in progress. Membership depends on CommunicationItem's equals and
     * hashCode, and the set is guarded by the instance monitor.
     */
    private Set<CommunicationItem> undeliveredItems = new HashSet<CommunicationItem>();
    /**
     * A copy-on-write set, so the notify loops iterate a snapshot, and listeners may add or remove
     * themselves during a callback.
     */
    private final CopyOnWriteArraySet<UndeliveredListener> listeners = new CopyOnWriteArraySet<UndeliveredListener>();

    private UndeliveredMessagesManager() {

    }

    public static synchronized void init() {
        if (instance != null) {
            throw new IllegalStateException("UndeliveredMessagesManager has already been instantiated!");
        }
        instance = new UndeliveredMessagesManager();
    }

    public static synchronized void release() {
        if (instance == null) {
            throw new IllegalStateException("UndeliveredMessagesManager has not been instantiated!");
        }
        // Clearing the listeners means a later init starts with none registered.
        instance.listeners.clear();
        instance = null;
    }

    public static UndeliveredMessagesManager getInstance() {
        return instance;
    }

    public final void addListener(UndeliveredListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(UndeliveredListener listener) {
        listeners.remove(listener);
    }

    private void notifyCleared(String userId) {
        for (UndeliveredListener l : listeners) {
            l.onUndeliveredCleared(userId);
        }
    }

    public final void notifyResendStarted(String userId) {
        for (UndeliveredListener l : listeners) {
            l.onUndeliveredRemoved(userId);
        }
    }

    /**
     * Passing null as the user id tells listeners that items for every user were cleared.
     */
    public final void clearUndelivered() {
        JibeApplication.getInstance().getHistoryStore().ignoreUndelivered();
        notifyCleared(null);
    }

    public final void removeUndelivered(String userId) {
        JibeApplication.getInstance().getHistoryStore()
                .markUndeliveredIgnored(userId);
        notifyCleared(userId);
    }

    public static List<CommunicationItem> getUndeliveredItems() {
        return JibeApplication.getInstance().getHistoryStore().getUnreadItems();
    }
    /**
     * Blocks for 2 seconds per recent item, whether or not that item is resent; for example, 5
     * items take at least 10 seconds, so this should run off the UI thread. Each marked item is
     * cast to ChatMessageItem.
     */
    public final void resendAll() {
        List<CommunicationItem> recentItems = JibeApplication.getInstance().getHistoryStore()
                .getRecentItems();

        for (CommunicationItem item : recentItems) {
            boolean marked = markResending(item);
            if (marked) {
                MessageSender.resendAsSms((ChatMessageItem) item);
                // Unmarking right after resendAsSms returns means the set blocks duplicates only
                // while that call runs.
                unmarkResending(item);
            } else {
                // item is already being resent
            }
            pauseBetweenResends();
        }
        // A null user id signals the end of a run that covered all users.
        this.notifyResendStarted(null);
        UndeliveredMessagesNotifier.getInstance().show();
    }

    /**
     * Returns true and marks the item only when it isn't already marked and the store holds a
     * resend state other than RESENT. A null state or RESENT returns false.
     */
    public final synchronized boolean markResending(CommunicationItem item) {
        boolean shouldResend = false;

        if (undeliveredItems.contains(item)) {
            // already being resent
        } else {
            ChatMessageItem.ResendAsSmsState state = JibeApplication.getInstance().getHistoryStore()
                    .getResendState(item.getId());
            if (state == null) {
                // no resend state stored for this item
            } else if (state == ChatMessageItem.ResendAsSmsState.RESENT) {
                // already resent
            } else {
                undeliveredItems.add(item);
                shouldResend = true;
            }
        }

        return shouldResend;
    }

    public final synchronized void unmarkResending(CommunicationItem item) {
        undeliveredItems.remove(item);
    }

    /**
     * An interrupt ends the pause early and is ignored, so the next resend starts sooner.
     */
    public static void pauseBetweenResends() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
    }

    public interface UndeliveredListener {

        void onUndeliveredCleared(String userId);

        void onUndeliveredRemoved(String userId);

    }
}
