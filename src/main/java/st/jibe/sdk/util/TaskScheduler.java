package st.jibe.sdk.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TaskScheduler {

    /**
     * One shared thread for all callers: tasks run strictly one at a time in delay order, so a
     * slow task delays every later one.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Executes the given command after the given delay.
     *
     * @param command
     * @param delay
     * @param timeUnit
     * @return a ScheduledFuture representing pending completion of the task
     */
    public static ScheduledFuture<?> schedule(final Runnable command, long delay, TimeUnit timeUnit) {
        return scheduler.schedule(command, delay, timeUnit);
    }
}
