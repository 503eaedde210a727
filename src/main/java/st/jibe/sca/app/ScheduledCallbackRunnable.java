/*
 * Adapts a ScheduledCallback to Runnable; each run calls execute() on that callback's owner.
 */
package st.jibe.sca.app;

final class ScheduledCallbackRunnable implements Runnable {
    final ScheduledCallback callback;

    ScheduledCallbackRunnable(ScheduledCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.owner.execute();
    }
}
