/*
 * Stores outgoing chat messages, stickers, file transfers and location shares in the history
 * store, tells registered listeners whether each was stored, and later sends stored pending items
 * once the device reports it is registered. All public work except hasPendingItems is posted to
 * one single-thread executor, so store writes and send passes run one at a time, in submit order,
 * off the caller's thread. init must run before getInstance returns anything but null. The
 * constructor subscribes the instance to connectivity changes, and each report of being connected
 * starts a send pass. Listener callbacks run on the executor thread while the listener list's own
 * lock is held.
 */
package st.jibe.sca.util.chat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import st.jibe.sca.listeners.ConnectivityListener;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.jsc.dataprovider.history.model.StickerItem;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.receivers.NetworkConnectivityReceiver;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.MimeUtils;
import st.jibe.sca.util.helpers.PriorityThreadFactory;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.utils.IdGenerator;

public class MessageQueue implements ConnectivityListener {
    private static final String TAG = MessageQueue.class.getCanonicalName();
    /**
     * A single worker thread from PriorityThreadFactory. Because every task runs on it in order, a
     * queue task and a send pass never overlap, and a long send pass delays queue calls made
     * meanwhile.
     */
    private Executor executor;
    /**
     * Null until init runs; each init call replaces it with a new queue and a new executor.
     */
    private static MessageQueue instance;
    private Context context;
    /**
     * Collections.synchronizedList makes single add, remove and contains calls atomic. Iterating
     * it still needs the list's own monitor, which every notify method takes.
     */
    private final List<QueueListener> listeners = Collections
            .synchronizedList(new ArrayList<QueueListener>());

    /**
     * Returns null before init has been called.
     */
    public static MessageQueue getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new MessageQueue(context);
    }

    /**
     * The executor is created before the connectivity registration, so a connectivity callback
     * arriving right after registration already has somewhere to post its work.
     */
    private MessageQueue(Context context) {
        this.context = context;
        executor = Executors
                .newSingleThreadExecutor(new PriorityThreadFactory());
        registerConnectivityListener();
    }

    /**
     * A listener already present, by equals, is not added again, so a repeated add doesn't cause
     * duplicate callbacks.
     */
    public final void addListener(QueueListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that isn't present does nothing.
     */
    public final void removeListener(QueueListener listener) {
        listeners.remove(listener);
    }

    private void registerConnectivityListener() {
        NetworkConnectivityReceiver.addListener(this);
    }

    /**
     * Only a report of being connected acts. A disconnect leaves stored items untouched, and the
     * next connect starts a fresh pass.
     */
    @Override
    public final void onConnectivityChanged(boolean connected) {
        if (connected) {
            resendPendingMessages();
        }
    }

    /**
     * Updates the stored states of the given items on the worker thread. Listeners get
     * onItemsResent only when updateStates reports success. On failure only an analytics error is
     * logged, and no onQueueFailed callback is sent.
     */
    public final void resendItems(final List<CommunicationItem> items) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (JibeApplication.getInstance().getHistoryStore().updateStates(items)) {
                    notifyItemsResent(items);
                } else {
                    Analytics.logErrorMessage("Failed to queue messages for resending");
                }
            }
        });
    }

    /**
     * Inserts a one-to-one location share under a newly generated message id with state value 7.
     * It then reads the row back by its id, so listeners receive the item as persisted rather than
     * as built here.
     */
    public final void queueLocationShare(final String userId,
                                         final long sessionId, final LocationInformation location) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();

                String messageId = IdGenerator.generateId();

                long itemId = historyStore.insertSingleLocationSharing(userId, sessionId, location,
                                messageId, 7);
                // The insert signals failure with an id below 0, so any id from 0 upward counts as
                // stored.
                if (itemId > -1) {
                    LocationSharingItem item = historyStore
                            .getFirstLocationById(itemId);
                    notifyItemQueued(item);
                    Analytics.logEvent("messaging_sharing_location_push_queued");
                } else {
                    Log.e(TAG,
                            "Failed to queue location share " + location
                                    + " for " + userId);
                    // Listeners learn of the failure only through onQueueFailed, which carries
                    // neither the item nor a reason.
                    notifyQueueFailed();
                    Analytics.logErrorMessage("Failed to queue location share");
                }
            }
        });
    }

    /**
     * Follows the same flow as queueLocationShare, but is keyed by the session identity. sessionId
     * is passed for both id arguments of insertLocationSharing, and the caller's state is stored
     * unchanged.
     */
    public final void queueGroupLocationShare(final String sessionIdentity,
                                              final LocationInformation location, final long sessionId,
                                              final int state) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();

                String messageId = IdGenerator.generateId();

                long itemId = historyStore.insertLocationSharing(
                        sessionIdentity, sessionId, sessionId, location,
                        messageId, 7, state);
                if (itemId > -1) {
                    LocationSharingItem item = historyStore
                            .getFirstLocationById(itemId);
                    notifyItemQueued(item);
                    Analytics.logEvent("messaging_group_location_push_queued");
                } else {
                    Log.e(TAG,
                            "Failed to queue location share " + location
                                    + " for " + sessionIdentity
                                    + " and sessionId " + sessionId);
                    notifyQueueFailed();
                    Analytics
                            .logErrorMessage("Failed to queue group location share");
                }
            }
        });
    }

    /**
     * Builds a FileTransferInfo from the share result, with the MIME type derived from the file
     * path. It stores the result as a one-to-one transfer by passing -1 for both id arguments and
     * 1 as the last argument. The group variant passes its session id and the caller's state in
     * those positions.
     */
    public final void queueFileTransfer(final String userId,
                                        final ShareHelperResult result) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                HistoryStore store = JibeApplication.getInstance().getHistoryStore();

                String mimeType =
                        MimeUtils.getMimeTypeForPath(result
                                .getFilePath());

                // Preview data and its content type are taken from the share result as they are;
                // only the MIME type is computed here.
                FileTransferInfo info =
                        new FileTransferInfo(
                                FileTransferServiceType.FILE_TRANSFER,
                                result.getFilePath(), mimeType, result
                                .getPreviewData(), result
                                .getPreviewContentType());

                String messageId = IdGenerator.generateId();
                // Besides the file path, the original path, content URI and contact lookup URI
                // from the result are stored with the transfer.
                long itemId =
                        store.insertFileTransfer(userId, -1, -1,
                                info, result.getOriginalFilePath(), result.getContentUri(), result.getContactLookupUri(),
                                messageId, 14, 1);
                if (itemId > -1) {
                    // load the stored item and notify it as queued
                    FileTransferItem item =
                            store.getFileTransferById(itemId);
                    notifyItemQueued(item);
                } else {
                    // Failures are logged with the file path and user id, then reported to
                    // listeners without details.
                    Log.e(TAG,
                            "Failed to queue filetransfer "
                                    + result.getFilePath() + " for "
                                    + userId);
                    notifyQueueFailed();
                    Analytics.logErrorMessage("Failed to queue file transfer");
                }
            }
        });
    }

    /**
     * Group version of queueFileTransfer. It differs only in the identity used, the session id
     * passed as the third argument, and the state supplied by the caller.
     */
    public final void queueGroupFileTransfer(final String sessionIdentity, final ShareHelperResult result,
                                             final long sessionId, final int state) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();

                String mimeType = MimeUtils.getMimeTypeForPath(result
                        .getFilePath());

                FileTransferInfo info = new FileTransferInfo(
                        FileTransferServiceType.FILE_TRANSFER,
                        result.getFilePath(), mimeType, result.getPreviewData(),
                        result.getPreviewContentType());

                String messageId = IdGenerator.generateId();
                long itemId = historyStore.insertFileTransfer(
                                sessionIdentity, -1, sessionId, info,
                                result.getOriginalFilePath(), result.getContentUri(), result.getContactLookupUri(),
                                messageId, 14, state);
                if (itemId > -1) {
                    // load the stored item and notify it as queued
                    FileTransferItem item = historyStore
                            .getFileTransferById(itemId);
                    notifyItemQueued(item);
                } else {
                    Log.e(TAG,
                            "Failed to queue group filetransfer "
                                    + result.getFilePath() + " for "
                                    + sessionIdentity + " and sessionId: "
                                    + sessionId);
                    notifyQueueFailed();
                    Analytics
                            .logErrorMessage("Failed to queue group file transfer");
                }

            }


        });
    }

    /**
     * createChatItem returns the stored item itself, so, unlike the other queue methods, success
     * is read from the item's id and no second read from the store is needed.
     */
    public final void queueChatMessage(final String userId,
                                       final ChatMessage message, final long sessionId) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {

                HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();

                ChatMessageItem item =
                        historyStore.createChatItem(userId, message, sessionId,
                                7, 1);

                // item is dereferenced without a null check, so createChatItem has to report
                // failure through an id below 0 rather than by returning null.
                if (item.getId() > -1) {
                    notifyItemQueued(item);
                } else {
                    Log.e(TAG,
                            "Failed to queue message " + message
                                    + " for " + userId
                                    + " and sessionId " + sessionId);
                    notifyQueueFailed();
                    Analytics.logErrorMessage("Failed to queue chat message");
                }
            }
        });
    }

    /**
     * Inserts the outgoing message and then builds the listener's item in memory instead of
     * reading it back. The item gets the row id, a timestamp taken after the insert, the message's
     * own id and text, and the caller's state.
     */
    public final void queueGroupChatMessage(final String sessionIdentity,
                                            final ChatMessage message, final long sessionId,
                                            final int state) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {

                HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();

                long itemId = historyStore.insertOutgoingChat(sessionIdentity,
                        message, sessionId, state);
                if (itemId > -1) {
                    ChatMessageItem item;
                    // Stickers become a StickerItem with message type 12. Every other message type
                    // becomes a plain ChatMessageItem with message type 7.
                    if (message.getType() == ChatMessage.Type.STICKER) {
                        item = StickerItem.create(itemId,
                                System.currentTimeMillis(), 7,
                                sessionIdentity, sessionId,
                                message.getContentAsString(),
                                message.getMessageId(), state);
                        item.setMessageType(12);
                    } else {
                        item = ChatMessageItem.create(itemId,
                                System.currentTimeMillis(), 7,
                                sessionIdentity, sessionId,
                                message.getContentAsString(),
                                message.getMessageId(), state);
                        item.setMessageType(7);
                    }
                    notifyItemQueued(item);

                } else {
                    notifyQueueFailed();
                    Analytics
                            .logErrorMessage("Failed to queue group chat message");
                }
            }
        });
    }

    /**
     * Sets the passed item's state to 8 in memory before the store call. The caller's object
     * therefore shows the new state even when markForResend fails and listeners get onQueueFailed.
     */
    public final void retryItem(final ChatMessageItem item) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {

                HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();
                item.setState(8);

                // Only the stored row is marked here; the actual sending happens in a later send
                // pass.
                boolean success = historyStore.markForResend(item.getId());

                if (success) {
                    notifyItemRetry(item);
                } else {
                    notifyQueueFailed();
                    Analytics.logErrorMessage("Failed to queue item with type: "
                            + item.getMessageType());
                }

            }


        });
    }

    /**
     * Holding the list's monitor keeps the iteration consistent with add and remove calls from
     * other threads. A listener must not add or remove listeners from inside a callback, because
     * that changes the list during this loop on the same thread.
     */
    private void notifyItemQueued(CommunicationItem item) {
        synchronized (listeners) {
            for (QueueListener l : listeners) {
                l.onItemQueued(item);
            }
        }
    }

    /**
     * Uses the same locking as notifyItemQueued; listeners receive the item whose state was
     * already changed.
     */
    private void notifyItemRetry(ChatMessageItem item) {
        synchronized (listeners) {
            for (QueueListener l : listeners) {
                l.onItemRetried(item);
            }
        }
    }

    /**
     * Uses the same locking as notifyItemQueued; listeners receive the list exactly as it was
     * passed to resendItems.
     */
    private void notifyItemsResent(List<CommunicationItem> items) {
        synchronized (listeners) {
            for (QueueListener l : listeners) {
                l.onItemsResent(items);
            }
        }
    }

    /**
     * Uses the same locking as notifyItemQueued. All failure paths share this single callback
     * without arguments.
     */
    private void notifyQueueFailed() {
        synchronized (listeners) {
            for (QueueListener l : listeners) {
                l.onQueueFailed();
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread and doesn't wait for tasks still queued on the
     * executor. It returns true when countDelivered is above zero.
     */
    public static boolean hasPendingItems() {
        return JibeApplication.getInstance().getHistoryStore().countDelivered() > 0;
    }

    /**
     * Every callback is invoked on the queue's worker thread while the listener list is locked, so
     * callbacks should return quickly and hand UI work to another thread.
     */
    public interface QueueListener {

        void onItemQueued(CommunicationItem item);

        /**
         * Called for any failed insert or failed resend mark, with no way to tell which request
         * failed.
         */
        void onQueueFailed();

        void onItemsResent(List<CommunicationItem> items);

        void onItemRetried(ChatMessageItem item);
    }

    /**
     * Posts one send pass. The pass checks registration first and returns without sending if the
     * check fails or throws. Otherwise it sends each item returned by getDeliveredItems, one at a
     * time. A call made while unregistered is dropped rather than deferred; only a later call
     * starts a new pass.
     */
    public final void resendPendingMessages() {
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                // Starts as false, so an exception from isRegistered counts the same as not being
                // registered.
                boolean isAlive = false;
                try {
                    isAlive = AppServices.getInstance().getRegistrationService().isRegistered();
                } catch (JibeServiceException e) {
                    Log.e(
                            TAG,
                            "Exception trying to check is we are RCS registered, not sending queued messages",
                            e);
                    Analytics.logException(e);
                }
                if (!isAlive) {
                    return;
                }
                List<CommunicationItem> items = JibeApplication.getInstance().getHistoryStore()
                        .getDeliveredItems();
                // An empty result skips the loop, and with it the 100 ms pauses.
                if (!items.isEmpty()) {
                    sendQueuedItems(items);
                }
            }

            // Dispatches items by type. Chat messages and stickers go through MessageSender; file
            // transfers and location shares go through CommunicationManager. A
            // JibeServiceException on one item is logged, and the loop goes on with the next. Any
            // other type throws IllegalStateException, which ends the pass and leaves the
            // remaining items unsent until a later pass.
            private void sendQueuedItems(List<CommunicationItem> delivered) {
                for (CommunicationItem item : delivered) {
                    switch (item.getType()) {
                        case CHAT_MESSAGE:
                        case STICKER:
                            // Both CHAT_MESSAGE and STICKER items are cast to ChatMessageItem, so
                            // sticker items must be ChatMessageItem instances.
                            MessageSender.sendChatMessage((ChatMessageItem) item);
                            break;
                        case FILE_TRANSFER: {
                            FileTransferItem ftItem = (FileTransferItem) item;
                            // Group-chat items carry a session id in getGroupSessionId; they are sent once
                            // here when that session is live. Otherwise the error is logged and
                            // the item is skipped.
                            if(ftItem.isGroupChatItem()) {
                                long sessionId = ftItem.getGroupSessionId();
                                // Group transfers check liveness through
                                // GroupChatUtils.isSessionLive, whereas group location shares
                                // below use CommunicationManager.isChatSessionActive.
                                if(GroupChatUtils.isSessionLive(sessionId)){
                                    try {
                                        CommunicationManager
                                                .getInstance().sendQueuedFileTransfer(
                                                        ftItem);
                                    } catch (JibeServiceException e) {
                                        Log.e(TAG,
                                                "Jibe service exception while sending FT",
                                                e);
                                        Analytics.logException(e);
                                    }
                                    // This break leaves the switch and skips the one-to-one send
                                    // below. Without it, a group item would be sent a second time.
                                    break;
                                }else {
                                    Log.e(TAG,
                                            "Queued group file transfer won't be sent. Session id is invalid. sessionId:"
                                                    + sessionId);
                                    // The skipped item stays in the store as it was, so a later
                                    // pass may pick it up again.
                                    break;
                                }
                            }

                            // Reached only for file transfers that are not group-chat items.
                            try {
                                CommunicationManager
                                        .getInstance().sendQueuedFileTransfer(
                                                ftItem);
                            } catch (
                                    JibeServiceException e) {
                                Log.e(TAG,
                                        "Jibe service exception while sending FT",
                                        e);
                                Analytics.logException(e);
                            }
                        }
                        // This break sits after the case's block. Without it, a FILE_TRANSFER item
                        // would fall through into LOCATION_SHARING and fail the cast to
                        // LocationSharingItem.
                        break;
                        case LOCATION_SHARING: {
                            LocationSharingItem lsItem = (LocationSharingItem) item;
                            if(lsItem.isGroupChatItem()) {
                                long sessionId = lsItem.getGroupSessionId();
                                // The session must be active at the moment of the check; an
                                // inactive session is logged and the item is left for a later
                                // pass.
                                if(CommunicationManager.getInstance().isChatSessionActive(sessionId)){
                                    try {
                                        CommunicationManager
                                                .getInstance().sendQueuedLocationShare(
                                                        lsItem);
                                    } catch (
                                            JibeServiceException e) {
                                        Log.e(TAG,
                                                "Jibe service exception while sending location share",
                                                e);
                                        Analytics.logException(e);
                                    }
                                    // This break leaves the switch so the one-to-one send below
                                    // doesn't send the group item again.
                                    break;
                                }else {
                                    Log.e(TAG,
                                            "Queued group location share won't be sent. Session id is invalid. sessionId:"
                                                    + sessionId);
                                    break;
                                }
                            }

                            // Reached only for location shares that are not group-chat items.
                            try {
                                CommunicationManager
                                        .getInstance().sendQueuedLocationShare(
                                                lsItem);
                            } catch (
                                    JibeServiceException e) {
                                Log.e(TAG,
                                        "Jibe service exception while sending location share",
                                        e);
                                Analytics.logException(e);
                            }
                        }
                        break;
                        // A type without a case aborts the whole pass rather than just skipping
                        // the item.
                        default:
                            throw new IllegalStateException(
                                    "CommunicationItem type is not supported. Type: "
                                            + item.getType());
                    }

                    // Runs after every item, including skipped and failed ones. For example, 30
                    // pending items hold the worker for at least 3 seconds, and any queue calls
                    // made in that time wait behind them.
                    pauseBriefly();
                }
            }

            // Waits on the runnable's own monitor, which nothing notifies, so it acts as a 100 ms
            // sleep. An interrupt ends the wait early, and the loop goes on with the next item.
            private void pauseBriefly() {
                synchronized (this) {
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
    }
}
