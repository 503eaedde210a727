/*
 * Runs a wrapped Runnable on its own thread and catches any Throwable it throws, logging it with
 * the stack trace so the thread ends normally instead of reaching the uncaught-exception handler.
 */
package st.jibe.sdk.util;

import android.util.Log;

public class SafeThread extends Thread {

    private static final String TAG = SafeThread.class.getCanonicalName();

    private Runnable task;

    public SafeThread(Runnable runnable, String name) {
        super(name);
        this.task = runnable;
    }

    public SafeThread(Runnable runnable) {
        this.task = runnable;
    }

    @Override
    public final void run() {

        try {
            // A null task makes this call throw, and that exception is caught and logged like any
            // other.
            this.task.run();

        } catch (Throwable throwable) {
            Log.e(TAG, "Error while executing runnable: " + throwable.getMessage(), throwable);
        }
    }
}
