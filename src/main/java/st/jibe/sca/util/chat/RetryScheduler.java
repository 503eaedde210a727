/*
 * Keeps a set of item ids under retry and one delayed task that resends all unsent items, plus
 * on-demand passes for one user's or one group session's failed items. All passes run on one
 * scheduled single-thread executor; retryingIds and both futures are guarded by lock. A pass sends
 * chat messages and stickers through MessageSender and hands the items it didn't send back to
 * MessageQueue.resendItems, so MessageQueue must be initialized first. The constructor schedules
 * the first full pass 10 seconds after init.
 */
package st.jibe.sca.util.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.PriorityThreadFactory;

/**
 * Schedules retries of failed messages with a growing delay and runs
 * explicitly requested retries for a user or a group session.
 */
public class RetryScheduler {

    /**
     * Null until init runs.
     */
    private static RetryScheduler instance;
    /**
     * Future of the last on-demand pass; submitRetry admits a new one only after this one has
     * finished or been cancelled.
     */
    private Future<?> currentRetry;
    private ScheduledExecutorService executor;
    /**
     * The pending RetryAllTask. scheduleRetry cancels it before replacing it, so only the newest
     * schedule stays pending.
     */
    private ScheduledFuture<?> scheduledRetry;
    private Context context;

    private static final String TAG = RetryScheduler.class.getCanonicalName();
    private Object lock = new Object();

    /**
     * Ids currently counted as under retry. An unseen id resets the back-off, while a known id
     * either restarts the pending wait or doubles the delay.
     */
    private final HashSet<Long> retryingIds = new HashSet<>();
    /**
     * Seconds until the next full pass. It starts at 10, doubles on each back-off up to 1800, and
     * returns to 10 whenever a new id arrives.
     */
    private volatile int retryDelay = 10;


    public static RetryScheduler getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new RetryScheduler(context);
    }

    private RetryScheduler(Context context) {
        this.context = context;
        executor = Executors.newSingleThreadScheduledExecutor(new PriorityThreadFactory());
        scheduleRetry(retryDelay);
    }

    /**
     * Handles three cases under lock. An unseen id is recorded and the delay reset to 10 s. A
     * known id while a full pass is still waiting restarts that wait at the current delay. A known
     * id with no pass waiting doubles the delay.
     */
    public final void addToRetry(CommunicationItem item) {
        long id = item.getId();

        // An id below 0 is only logged; the item is still tracked below.
        if (id < 0) {
            Log.e(TAG, "Tried to add a item with a invalid id: " + item);
        }
        synchronized (lock) {
            if (!retryingIds.contains(id)) {
                retryingIds.add(id);
                resetDelay();
            } else if (isRetryPending()) {
                scheduleRetry(retryDelay);
            } else {
                increaseDelay();
            }
        }
    }

    public final void removeFromRetry(CommunicationItem item) {
        long id = item.getId();
        // An id below 0 is only logged; removal still proceeds.
        if (id < 0) {
            Log.e(TAG, "Tried to remove a item with a invalid id: " + item);
        }
        synchronized (lock) {
            // Emptying the set cancels both the pending full pass and any running on-demand pass,
            // interrupting the worker if a pass is running.
            if (retryingIds.contains(id)) {
                retryingIds.remove(id);
                if (retryingIds.isEmpty()) {
                    // all items retried, nothing left to schedule
                    cancelRetries();
                }
            }
        }
    }

    /**
     * Null or empty user ids are ignored.
     */
    public final void retryUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        submitRetry(new RetryUserTask(userId));

    }

    /**
     * Session ids of 0 or below are ignored.
     */
    public final void retryGroup(long sessionId) {
        if (sessionId <= 0) {
            return;
        }
        submitRetry(new RetryGroupTask(sessionId));
    }

    /**
     * The request is dropped, not queued, when an on-demand pass is still active or a full pass
     * has reached its start time but hasn't finished.
     */
    private void submitRetry(RetryTask task) {
        synchronized (lock) {
            if (!isRetrySubmitted()) {
                currentRetry = executor.submit(task);
            }
        }
    }

    /**
     * After shutdownNow the executor rejects new work, so a later addToRetry or retryUser call
     * would throw RejectedExecutionException.
     */
    public final void shutdown() {
        synchronized (lock) {
            cancelRetries();
            executor.shutdownNow();
        }

    }

    private void cancelRetries() {
        cancelFuture(scheduledRetry);
        cancelFuture(currentRetry);
    }

    private void increaseDelay() {
        retryDelay = nextDelay(retryDelay);
        scheduleRetry(retryDelay);
    }

    private void resetDelay() {
        retryDelay = 10;
        scheduleRetry(retryDelay);
    }

    /**
     * Cancelling with interruption can stop a full pass that is already running; that pass ends at
     * its next interrupt check.
     */
    private void scheduleRetry(long delay) {
        cancelFuture(scheduledRetry);
        scheduledRetry = executor.schedule(new RetryAllTask(), delay, TimeUnit.SECONDS);
    }

    /**
     * With a start of 10, the delays run 10, 20, 40, 80, 160, 320, 640 and 1280; the next doubling
     * gives 2560, which is capped at 1800.
     */
    private static int nextDelay(int delay) {
        return Math.min(delay * 2, 1800);
    }

    private static void resendItems(List<CommunicationItem> items) {
        MessageQueue messageQueue = MessageQueue.getInstance();
        messageQueue.resendItems(items);
    }

    private boolean isRetrySubmitted() {
        return isFutureActive(currentRetry) ? true : isRetryDue();
    }

    /**
     * getDelay in seconds is rounded toward zero, so a pass less than a second from its start
     * already counts as due; for example, 0.8 s left reads as 0.
     */
    private boolean isRetryDue() {
        return isFutureActive(scheduledRetry)
                && scheduledRetry.getDelay(TimeUnit.SECONDS) <= 0;
    }

    private boolean isRetryPending() {
        return isFutureActive(scheduledRetry)
                && scheduledRetry.getDelay(TimeUnit.SECONDS) > 0;
    }

    /**
     * A null future counts as inactive, which covers the state before any pass was scheduled or
     * submitted.
     */
    private static boolean isFutureActive(Future<?> future) {
        return future != null && !future.isCancelled() && !future.isDone();
    }

    private static void cancelFuture(Future<?> future) {
        if (future != null) {
            future.cancel(true);
        }
    }

    private final class RetryAllTask extends RetryTask {
        public RetryAllTask() {
            super("RetryAllRunnable");
        }

        @Override
        public final List<CommunicationItem> fetchItems() {
            return JibeApplication.getInstance().getHistoryStore()
                    .getUnsentItems();
        }
    }

    private final class RetryUserTask extends RetryTask {
        private final String userId;

        public RetryUserTask(String userId) {
            super("RetryUserRunnable(" + userId + ")");
            this.userId = userId;
        }

        @Override
        public final List<CommunicationItem> fetchItems() {
            return JibeApplication.getInstance().getHistoryStore()
                    .getFailedItemsForUser(userId);
        }
    }

    private final class RetryGroupTask extends RetryTask {
        private final long groupId;

        public RetryGroupTask(long groupId) {
            super("RetryGroupRunnable(" + groupId + ")");
            this.groupId = groupId;
        }

        @Override
        public final List<CommunicationItem> fetchItems() {
            return JibeApplication.getInstance().getHistoryStore()
                    .getFailedItemsForSession(groupId);
        }
    }


    /**
     * Shared pass logic: subclasses pick the items through fetchItems, and run decides which to
     * send and which to hand back.
     */
    private abstract class RetryTask implements Runnable {

        final String name;

        protected RetryTask(String name) {
            this.name = name;
        }

        /**
         * Acts as a 50 ms sleep between sends. It restores the interrupt flag, so the loop's
         * interrupt check ends the pass before the next item.
         */
        private void waitBriefly() {
            synchronized (this) {
                try {
                    this.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

            }
        }

        @Override
        public void run() {
            List<CommunicationItem> items = fetchItems();
            if (!items.isEmpty()) {
                Iterator<CommunicationItem> it = items.iterator();
                HashSet<Long> resent = new HashSet<>();

                while (it.hasNext()) {
                    // An interrupt from cancelRetries or scheduleRetry ends the pass at once; the
                    // remaining items are neither tracked nor handed back.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // Losing IMS registration stops sending, but the pass still hands the
                    // remaining items to MessageQueue below.
                    if (!AppUtils.isImsRegistered()) {
                        break;
                    }

                    CommunicationItem item = it.next();
                    // Each item taken is removed, so at the end items holds only what this pass
                    // didn't get to.
                    it.remove();
                    if (item.getType() == CommunicationItem.Type.CHAT_MESSAGE
                            || item.getType() == CommunicationItem.Type.STICKER) {
                        ChatMessageItem cmItem = (ChatMessageItem) item;
                        resent.add(cmItem.getId());
                        MessageSender.sendChatMessage(cmItem);
                        waitBriefly();
                    } else {
                        // Items of other types were already removed from the list, so they are
                        // neither sent nor handed back.
                        Log.w(TAG, "Ignored item with unexpected type: " + item);
                    }
                }

                // Sent ids are added and unsent ones removed, so only items this pass resent stay
                // tracked. The update bypasses addToRetry, leaving the delay and schedule
                // unchanged.
                synchronized (lock) {
                    retryingIds.addAll(resent);
                    for (CommunicationItem item : items) {
                        retryingIds.remove(item.getId());
                    }
                }
                if (!items.isEmpty()) {
                    // hand the items not sent here back to the message queue
                    resendItems(items);
                }
            }
        }

        public abstract List<CommunicationItem> fetchItems();
    }
}
