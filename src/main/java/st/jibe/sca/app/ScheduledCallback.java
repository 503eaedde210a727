/*
 * Wraps a single Runnable built around this object, so schedule() can remove any pending post of
 * that same Runnable before posting it again, and at most one call is pending at a time; cancel()
 * removes it without posting.
 */
package st.jibe.sca.app;

import android.os.Handler;

/**
 * A delayed call of its owner's execute() on the given handler; scheduling again replaces the
 * pending call.
 */
final class ScheduledCallback {
    final AppServices owner;
    private final Handler handler;
    private final Runnable runnable = new ScheduledCallbackRunnable(this);

    ScheduledCallback(AppServices owner, Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    void schedule(long delayMs) {
        // Removing first is what makes a second schedule() restart the delay: calling
        // schedule(500) and then schedule(200) leaves only the 200 ms post.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delayMs);
    }

    void cancel() {
        handler.removeCallbacks(runnable);
    }
}
