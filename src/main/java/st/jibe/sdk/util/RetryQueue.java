package st.jibe.sdk.util;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Retry queue provides a capability to reprocess some operation with respect to the result of its execution,
 * with a delay between trials. Whether another trial is needed is decided by the retry handler of each element.
 *
 * @param <K> The key type for retry element to differentiate them
 * @param <V> The type of the value to process on retry
 */
public class RetryQueue<K, V> {

    private static final String TAG = RetryQueue.class.getCanonicalName();

    /**
     * Holds the elements for start()/retryAll. Keyed by K, like the scheduled futures.
     */
    private ConcurrentHashMap<K, RetryElement<K, V>> elements = new ConcurrentHashMap<K, RetryElement<K, V>>();

    private ScheduledFuture<?> scheduledFuture;

    /**
     * A plain HashMap; every access goes through synchronized(scheduledFutures).
     */
    private HashMap<K, ScheduledFuture<?>> scheduledFutures = new HashMap<K, ScheduledFuture<?>>();

    /**
     * Represents the result of the processing. Depending on it, the element is removed from the queue,
     * scheduled for further processing or kept. The scheduling logic is managed by the retry queue
     * object.
     */
    public enum Result {


        /**
         * Remove element from the retry queue
         */
        REMOVE,
        /**
         * Reschedule the element for retry
         */
        RESCHEDULE,

        /**
         * Keep the element and roll over to the next
         */
        KEEP
    }

    /**
     * Represents an element of retry queue. It contains the value object to retry
     * and the retry handler to seek for the result of processing to detect the necessity of another trial.
     *
     * @param <K> The key type
     * @param <V> The type of the value to process on retry
     */
    private static final class RetryElement<K, V> {
        /**
         * Element key
         */
        public K key;
        /**
         * Value to seek for retry
         */
        public V value;
        /**
         * Delay between retries in milliseconds. Zero means no delay
         */
        public long delayMillis;
        /**
         * Retry handler responsible for processing and returning result
         */
        public RetryHandler<V> handler;
    }

    /**
     * Retry handler is responsible for SYNCHRONOUS processing on the element value. The method #retry is NOT
     * supposed to schedule the retry. It should just perform the processing and return the result.
     *
     * @param <V> The type of the value to process on retry
     */
    public interface RetryHandler<V> {

        /**
         * Retry processing of the given value
         *
         * @param value The element value to retry
         * @return The processing result
         */
        Result retry(V value);
    }

    /**
     * Process task for all the scheduled retries.
     */
    private final class ProcessRetriesTask implements Runnable {

        @Override
        public final void run() {
            retryAll();
        }
    }

    /**
     * Reschedule task for retry queue element. Normally, try to execute again and reschedule if needed.
     */
    private final class RescheduleTask implements Runnable {

        /**
         * The same element is reused for every reschedule, so its delay and handler stay fixed for
         * as long as it is queued.
         */
        private RetryElement<K, V> element;

        /**
         * Constructor
         *
         * @param element Element to reschedule
         */
        public RescheduleTask(RetryElement<K, V> element) {
            this.element = element;
        }

        @Override
        public final void run() {
            // Retrying while holding the lock serializes every retry with scheduling and
            // cancellation. A RESCHEDULE result schedules again while the lock is still held,
            // which is fine because the lock is reentrant.
            synchronized (scheduledFutures) {
                scheduledFutures.remove(element.key);
                retryElement(element);
            }
        }
    }

    /**
     * Retry all elements
     */
    private void retryAll() {
        Log.d(TAG, "Retrying all elements");

        // ConcurrentHashMap iteration is weakly consistent, so elements added or removed during
        // the sweep may or may not be visited.
        for (RetryElement<K, V> element : elements.values()) {
            retryElement(element);
        }
    }

    /**
     * Process single element
     */
    private void retryElement(RetryElement<K, V> element) {
        final V value = element.value;
        RetryHandler<V> handler = element.handler;

        Log.d(TAG, "Retrying element: " + element.value);

        // The handler runs synchronously on the calling thread. A null result would throw in
        // handleResult's switch.
        handleResult(handler.retry(value), element);
    }

    /**
     * Cancel retry for element with specified key on demand.
     *
     * @param key The element key
     */
    public final void cancelRetry(K key) {
        // Removing the element first means a RescheduleTask that is already running can still
        // finish its current trial, but a later REMOVE result does nothing.
        RetryElement<K, V> element = elements.remove(key);
        if (element != null) {
            synchronized (scheduledFutures) {
                ScheduledFuture<?> future = scheduledFutures.remove(key);
                if (future != null) {
                    future.cancel(false);
                }
            }
        }
    }

    /**
     * Add element to the queue. The element will be scheduled for retry based on its delay and the retry
     * handler should be provided.
     *
     * @param key     The element key
     * @param value   The element value to retry
     * @param handler The handler to use for retry
     */
    public final void scheduleRetry(K key, V value, RetryHandler<V> handler) {
        Log.d(TAG, "Scheduling retry for " + value);

        RetryElement<K, V> element = new RetryElement<K, V>();
        element.key = key;
        element.value = value;
        // Every element gets a fixed 5000 ms delay between trials.
        element.delayMillis = TimeUnit.SECONDS.toMillis(5);
        element.handler = handler;

        // A second call with the same key replaces the element, and schedule cancels the earlier
        // future.
        elements.put(key, element);

        schedule(element);
    }

    /**
     * Start handling the retry queue
     */
    public final void start() {
        Log.d(TAG, "Starting retry queue");

        if (isRunning()) {
            Log.i(TAG, "Retry queue is already running");
            return;
        }

        // Process the retry queue right now
        cancelAll();

        scheduledFuture = BackgroundExecutor
                .schedule(new ProcessRetriesTask(), 0, TimeUnit.MILLISECONDS);
    }

    private void cancelAll() {
        synchronized (scheduledFutures) {
            for (ScheduledFuture<?> future : scheduledFutures.values()) {
                future.cancel(false);
            }

            scheduledFutures.clear();
        }
    }

    private boolean isRunning() {
        return scheduledFuture != null && !scheduledFuture.isCancelled()
                && !scheduledFuture.isDone();
    }

    private void schedule(RetryElement<K, V> element) {
        synchronized (scheduledFutures) {
            ScheduledFuture<?> scheduledFuture = BackgroundExecutor
                    .schedule(new RescheduleTask(element), element.delayMillis,
                            TimeUnit.MILLISECONDS);

            // Replaces and cancels any future already stored for the same key.
            ScheduledFuture<?> previous = scheduledFutures.put(element.key, scheduledFuture);
            if (previous != null) {
                previous.cancel(false);
            }
        }
    }

    /**
     * Handle the processing result for element.
     *
     * @param result  The result of processing
     * @param element The processed element
     */
    private void handleResult(Result result, RetryElement<K, V> element) {
        Log.d(TAG, "Processing result " + result + " for element " + element.value);

        switch (result) {
            case RESCHEDULE:
                schedule(element);
                break;
            case REMOVE:
                // Only the element map is cleared. No future is pending at this point, because
                // RescheduleTask removed it before retrying.
                elements.remove(element.key, element);
                break;
            // KEEP leaves the element queued with no timer, so it is retried again only by the
            // next start() sweep.
            default:
                break;
        }
    }

}
