package st.jibe.sca.adapters;

import java.util.concurrent.ConcurrentLinkedQueue;

import st.jibe.sca.jsc.dataprovider.history.model.ReportableItem;

/**
 * FIFO queue of display reports. The reports are sent one after the other
 * on a single worker thread, which is started when needed.
 */
public final class HistoryDispatcher {

    /**
     * The worker doing the report
     */
    private Thread worker;
    /**
     * The reports queue
     */
    private ConcurrentLinkedQueue<ReportableItem> pending;
    /**
     * The report dispatcher task, to run on the worker thread
     */
    private  Runnable drainTask = new Runnable() {
        @Override
        public final void run() {
            ReportableItem item;
            // The head stays queued while its report is sent, so enqueue() sees it through
            // contains() and does not add it a second time.
            while((item = pending.peek()) != null) {
                item.sendDisplayReport();
                // Removed only after sending; if sendDisplayReport() throws, the item stays at the
                // head and the worker thread ends.
                pending.remove(item);
            }
        }
    };

    /**
     * Create an HistoryDispatcher
     */
    public HistoryDispatcher() {
        pending = new ConcurrentLinkedQueue<>();
    }

    /**
     * Add a display report to be sent
     * @param item the item whose display report is queued
     */
    public final void enqueue(ReportableItem item) {

        // Items already pending, or with nothing to report, are dropped, and no worker is started
        // for them.
        if(!pending.contains(item) && item.shouldSendDisplayReport()) {
            pending.add(item);
        } else {
            return;
        }

        // A worker that has drained the queue has ended, so a fresh thread is started; isAlive()
        // is false for a thread that has finished.
        if(worker == null || !worker.isAlive()) {
            worker = new Thread((drainTask));
            worker.start();
        }
    }
}
