/*
 * A static single-thread scheduler that runs delayed tasks one at a time.
 */
package st.jibe.sdk.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One background thread, shared by the engine, that runs tasks after a delay.
 */
public final class BackgroundExecutor {

    /**
     * One thread means a slow task delays every task due after it.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private BackgroundExecutor() {
    }

    public static ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        // The returned future lets the caller cancel the task before it runs.
        return executor.schedule(task, delay, unit);
    }
}
