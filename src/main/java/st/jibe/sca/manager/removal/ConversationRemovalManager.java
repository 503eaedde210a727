/*
 * Keeps one process-wide coordinator that starts group-leave and conversation-removal requests and
 * deletes single history items, then relays each outcome. The leave and conversation-removal
 * methods each take a fresh ID from one shared counter and wrap it, with the target, in a small
 * inner adapter that implements the task's callback interface. Each then starts the task and
 * returns the ID at once, so callers can match the later events. The adapters turn a task's full,
 * partial or cancelled result into a toast and a fan-out to every registered RemovalObserver.
 * Batch removals are the exception: they report only to the caller's own BatchRemovalCallback.
 * initialize must run before getInstance returns anything, and release drops all observers.
 */
package st.jibe.sca.manager.removal;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.ConversationSummary;
import st.jibe.sca.mms.MessageStore;

public class ConversationRemovalManager {
    private static final String TAG = ConversationRemovalManager.class.getCanonicalName();

    /**
     * Set only by initialize and cleared only by release, both synchronized on the class, so
     * getInstance yields null before the first initialize and after release.
     */
    private static ConversationRemovalManager instance;

    /**
     * Copy-on-write set: each notify loop walks a snapshot, so an observer may add or remove
     * observers while being notified. Adding an observer that is already present (by equals) keeps
     * one entry.
     */
    private final CopyOnWriteArraySet<RemovalObserver> listeners;
    /**
     * Shared by the leave request and all conversation-removal requests, starting at 0 and rising
     * by one per request; for example, a leave followed by a batch removal gets IDs 0 and 1.
     * getAndIncrement keeps IDs distinct across threads; item removals take none.
     */
    private final AtomicInteger requestCounter;

    private ConversationRemovalManager() {
        this.listeners = new CopyOnWriteArraySet<>();
        this.requestCounter = new AtomicInteger();
    }

    /**
     * Throws IllegalStateException on a second call without a release in between, so an existing
     * instance and its observers are never silently replaced.
     */
    public static synchronized void initialize() {
        if (null != instance) {
            throw new IllegalStateException("ConversationRemovalManager has already been instantiated!");
        }

        instance = new ConversationRemovalManager();
    }

    /**
     * Throws if there is no instance. Observers are cleared first, so adapters of tasks still
     * running, which hold the old instance, notify nobody afterwards.
     */
    public static synchronized void release() {
        if (null == instance) {
            throw new IllegalStateException("ConversationRemovalManager has not been instantiated!");
        }

        instance.listeners.clear();
        instance = null;
    }

    /**
     * Returns null until initialize has run, so callers must not assume an instance.
     */
    public static synchronized ConversationRemovalManager getInstance() {
        return instance;
    }

    public final void addListener(final RemovalObserver observer) {
        this.listeners.add(observer);
    }

    public final void removeListener(final RemovalObserver observer) {
        this.listeners.remove(observer);
    }

    /**
     * Returns the request ID immediately; success later arrives through LeaveCallback as
     * onGroupLeaveSucceeded with this same ID.
     */
    public final int leaveGroupConversation(final Context ctx, final long sessionId) {
        int requestId = requestCounter.getAndIncrement();
        Log.d(TAG, "Leaving group conversation with session ID " + sessionId + ", request ID " + requestId);
        final LeaveGroupTask.LeaveGroupCallback callback = new LeaveCallback(requestId);
        new LeaveGroupTask(ctx, callback, sessionId).start();
        return requestId;
    }

    /**
     * Public entry for group-left events raised elsewhere; unlike the leave-success path, it
     * carries no request ID and shows no toast.
     */
    public final void notifyGroupLeft(final long sessionId) {
        Log.d(TAG, "Notifying group conversation left. sessionId: " + sessionId);
        for (final RemovalObserver listener : this.listeners) {
            listener.onGroupLeft(sessionId);
        }
    }

    /**
     * The list size is captured here to size the success toast. Results go only to callback, which
     * the adapter holds weakly, and never to the RemovalObservers; a null list throws
     * NullPointerException.
     */
    public final int removeConversations(final ActivityCallbacks context,
                                         final List<ConversationSummary> conversations,
                                         final BatchRemovalCallback callback) {
        int requestId = requestCounter.getAndIncrement();
        Log.d(TAG, "Removing " + conversations.size() + " conversations, request ID " + requestId);
        final BatchRemovalAdapter adapter =
                new BatchRemovalAdapter(requestId, conversations.size(), callback);
        new RemoveConversationsTask(context, adapter, conversations).start();
        return requestId;
    }

    /**
     * The MessageStore parameter named callback is handed to the task, not used for results. The
     * outcome reaches observers as removed, partially removed or cancelled, with this session ID
     * and the returned request ID.
     */
    public final int removeGroupConversation(final ActivityCallbacks context, final long sessionId, final MessageStore callback) {
        int requestId = requestCounter.getAndIncrement();
        Log.d(TAG, "Removing group conversation with session ID " + sessionId + ", request ID " + requestId);
        final GroupRemovalCallback adapter = new GroupRemovalCallback(sessionId, requestId);
        new RemoveGroupTask(context, adapter, callback, sessionId).start();
        return requestId;
    }

    /**
     * Same flow as removeGroupConversation, keyed by the contact string instead of a session ID.
     */
    public final int removeOneToOneConversation(final ActivityCallbacks context, final String contact, final MessageStore callback) {
        int requestId = requestCounter.getAndIncrement();
        Log.d(TAG, "Removing 1-1 conversation for user " + contact + ", request ID " + requestId);
        final OneToOneRemovalCallback adapter = new OneToOneRemovalCallback(contact, requestId);
        new RemoveOneToOneTask(context, adapter, callback, contact).start();
        return requestId;
    }

    /**
     * No request ID is taken. Observers receive onItemsRemoved with the list of items actually
     * removed, or a null list when the request is cancelled.
     */
    public final void removeItems(ActivityCallbacks context, final List<CommunicationItem> items, final boolean showDialog) {
        Log.d(TAG, "Removing " + (items == null ? 0 : items.size()) + " items");
        ItemsRemovalAdapter adapter = new ItemsRemovalAdapter();
        new DeleteItemsDialog(context, adapter, items, showDialog).start();
    }

    public final void removeItem(ActivityCallbacks context, final CommunicationItem item, final boolean showDialog) {
        Log.d(TAG, "Removing conversation item " + item);
        // Wraps the single item in a mutable list so it follows the same path; in a one-item list
        // a locked item is never skipped.
        removeItems(context, new ArrayList<>(Arrays.asList(item)), showDialog);
    }

    /**
     * Runs from the removal adapter on completion; the toast uses the plural resource with
     * quantity 1 and format argument 1, since exactly one conversation went.
     */
    private void notifyGroupRemoved(final long groupChatSessionId, final int requestId) {
        Log.d(TAG, "Notifying group conversation removal for session ID " + groupChatSessionId + ", request ID " + requestId);
        final Context ctx = JibeApplication.getInstance().getApplicationContext();
        Toast.makeText(ctx, ctx.getResources().getQuantityString(R.plurals.remove_conversations_success_message, 1, 1), Toast.LENGTH_SHORT).show();
        for (final RemovalObserver listener : this.listeners) {
            listener.onGroupRemoved(groupChatSessionId, requestId);
        }
    }

    /**
     * Cancellation and partial removal show no toast; only observers are told.
     */
    private void notifyGroupRemovalCancelled(final long groupChatSessionId, final int requestId) {
        Log.d(TAG, "Notifying group conversation removal cancelled for session ID " + groupChatSessionId + ", request ID " + requestId);
        for (final RemovalObserver listener : this.listeners) {
            listener.onGroupRemovalCancelled(groupChatSessionId, requestId);
        }
    }

    private void notifyGroupPartiallyRemoved(final long groupChatSessionId, final int requestId) {
        Log.d(TAG, "Notifying group conversation partial removal for session ID " + groupChatSessionId + ", request ID " + requestId);
        for (final RemovalObserver listener : this.listeners) {
            listener.onGroupPartiallyRemoved(groupChatSessionId, requestId);
        }
    }

    private void notifyOneToOneRemoved(final String target, final int requestId) {
        Log.d(TAG, "Notifying 1-1 conversation removal for user " + target + ", request ID " + requestId);
        final Context ctx = JibeApplication.getInstance().getApplicationContext();
        Toast.makeText(ctx, ctx.getResources().getQuantityString(R.plurals.remove_conversations_success_message, 1, 1), Toast.LENGTH_SHORT).show();
        for (final RemovalObserver listener : this.listeners) {
            listener.onOneToOneRemoved(target, requestId);
        }
    }

    private void notifyOneToOneRemovalCancelled(final String target, final int requestId) {
        Log.d(TAG, "Notifying 1-1 conversation removal cancelled for user " + target  + ", request ID " + requestId);
        for (final RemovalObserver listener : this.listeners) {
            listener.onOneToOneRemovalCancelled(target, requestId);
        }
    }

    private void notifyOneToOnePartiallyRemoved(final String target, final int requestId) {
        Log.d(TAG, "Notifying 1-1 conversation partial removal for user " + target + ", request ID " + requestId);
        for (final RemovalObserver listener : this.listeners) {
            listener.onOneToOnePartiallyRemoved(target, requestId);
        }
    }

    /**
     * result is false both when the user cancelled and when nothing was deleted.
     */
    private void notifyItemsRemoved(final List<CommunicationItem> items, final boolean result) {
        Log.d(TAG, "Notifying communication items removed. count: " + (items == null ? 0 : items.size()));
        for (final RemovalObserver listener : this.listeners) {
            listener.onItemsRemoved(items, result);
        }
    }

    /**
     * Shows a success toast before fanning out, unlike notifyGroupLeft.
     */
    private void notifyGroupLeaveSucceeded(final long groupChatSessionId, final int requestId) {
        Log.d(TAG, "Notifying group conversation left. sessionId: " + groupChatSessionId);
        final Context ctx = JibeApplication.getInstance().getApplicationContext();
        Toast.makeText(ctx, R.string.leave_group_success_message, Toast.LENGTH_SHORT).show();
        for (final RemovalObserver listener : this.listeners) {
            listener.onGroupLeaveSucceeded(groupChatSessionId, requestId);
        }
    }

    /**
     * Binds a leave request's ID to its later success report, since the leave task passes back
     * only the session ID.
     */
    private final class LeaveCallback implements LeaveGroupTask.LeaveGroupCallback {
        private int requestId = 0;

        public LeaveCallback(final int requestId) {
            this.requestId = requestId;
        }

        @Override
        public final void onGroupLeft(final long sessionId) {
            notifyGroupLeaveSucceeded(sessionId, requestId);
        }
    }

    /**
     * Maps the task outcome: true becomes a full removal and false a partial one, for example when
     * locked items were kept. A dialog cancel becomes a cancellation; each carries the stored
     * session and request IDs.
     */
    private final class GroupRemovalCallback implements RemoveConversationTask.RemovalCallback {

        private long sessionId;
        private int requestId;

        public GroupRemovalCallback(final long sessionId, final int requestId) {
            this.sessionId = sessionId;
            this.requestId = requestId;
        }

        @Override
        public final void onFinished(final boolean result) {
            if (result) {
                notifyGroupRemoved(this.sessionId, this.requestId);
            } else {
                notifyGroupPartiallyRemoved(this.sessionId, this.requestId);
            }
        }

        @Override
        public final void onCancelled() {
            notifyGroupRemovalCancelled(this.sessionId, this.requestId);
        }
    }

    /**
     * Same mapping as GroupRemovalCallback, but keyed by the contact string.
     */
    private final class OneToOneRemovalCallback implements RemoveConversationTask.RemovalCallback {

        private String userId;
        private int requestId;

        public OneToOneRemovalCallback(final String userId, final int requestId) {
            this.userId = userId;
            this.requestId = requestId;
        }

        @Override
        public final void onFinished(final boolean result) {
            if (result) {
                notifyOneToOneRemoved(this.userId, this.requestId);
            } else {
                notifyOneToOnePartiallyRemoved(this.userId, this.requestId);
            }
        }

        @Override
        public final void onCancelled() {
            notifyOneToOneRemovalCancelled(this.userId, this.requestId);
        }
    }

    private final class BatchRemovalAdapter implements RemoveConversationTask.RemovalCallback {

        /**
         * Weak, so a pending removal does not keep the caller alive. If the caller has been
         * collected, the toast still shows but no callback runs.
         */
        private final WeakReference<BatchRemovalCallback> callbackRef;
        private final int requestId;
        private final int itemCount;

        public BatchRemovalAdapter(
                final int requestId, final int itemCount, final BatchRemovalCallback callback) {
            this.requestId = requestId;
            this.itemCount = itemCount;
            this.callbackRef = new WeakReference<>(callback);
        }

        @Override
        public final void onFinished(final boolean result) {
            final Context ctx = JibeApplication.getInstance().getApplicationContext();
            // The toast counts every requested conversation even on a partial result; for example,
            // 3 requested gives getQuantityString(..., 3, 3).
            final String message = ctx.getResources().getQuantityString(
                    R.plurals.remove_conversations_success_message, this.itemCount, this.itemCount);
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();

            final BatchRemovalCallback callback = this.callbackRef.get();
            if (result) {
                Log.d(TAG, "Notifying conversations removal, request ID " + this.requestId);
                if (callback != null) {
                    callback.onRemoved(this.requestId);
                }
            } else {
                Log.d(TAG, "Notifying conversations partially removed, request ID " + this.requestId);
                if (callback != null) {
                    callback.onPartiallyRemoved(this.requestId);
                }
            }
        }

        /**
         * No toast on cancel, only the weakly held callback if it still exists.
         */
        @Override
        public final void onCancelled() {
            Log.d(TAG, "Notifying conversations removal cancelled, request ID " + this.requestId);
            final BatchRemovalCallback callback = this.callbackRef.get();
            if (callback != null) {
                callback.onCancelled(this.requestId);
            }
        }
    }

    /**
     * Bridges the dialog's listener to the observer fan-out; no request ID is involved.
     */
    private final class ItemsRemovalAdapter implements DeleteItemsDialog.RemovalListener {
        @Override
        public void onItemsRemoved(final List<CommunicationItem> removedItems, final boolean result) {
            notifyItemsRemoved(removedItems, result);
        }
    }

    /**
     * Implemented by the caller of removeConversations; each method receives the ID that call
     * returned.
     */
    public interface BatchRemovalCallback {
        void onRemoved(int requestId);

        void onPartiallyRemoved(int requestId);

        void onCancelled(int requestId);
    }

    public interface RemovalObserver {
        /**
         * Called when a group conversation is removed along with all of its items.
         */
        void onGroupRemoved(long targetOrSessionId, int requestId);

        /**
         * Called when the user has cancelled group conversation removal.
         */
        void onGroupRemovalCancelled(long targetOrSessionId, int requestId);

        /**
         * Called when a request to remove communication items has finished or was cancelled.
         * The list of removed items may be null.
         */
        void onItemsRemoved(List<CommunicationItem> removedItems, boolean result);

        /**
         * Called when the user has cancelled 1-1 conversation removal.
         */
        void onOneToOneRemovalCancelled(String target, int requestId);

        /**
         * Called when a 1-1 conversation is removed.
         */
        public void onOneToOneRemoved(String target, int requestId);

        /**
         * Called when part of the conversation or all conversation items were removed, but the
         * conversation itself wasn't.
         */
        void onOneToOnePartiallyRemoved(String target, int requestId);

        /**
         * Called when part of a group conversation or all its items were removed, but
         * the conversation itself wasn't.
         */
        void onGroupPartiallyRemoved(long targetOrSessionId, int requestId);

        /**
         * Fired after a leave started by leaveGroupConversation succeeds, carrying that request's
         * ID; the toast has already been shown.
         */
        void onGroupLeaveSucceeded(long groupChatSessionId, int requestId);

        /**
         * Fired only by notifyGroupLeft, without a request ID.
         */
        void onGroupLeft(long groupChatSessionId);
    }
}
