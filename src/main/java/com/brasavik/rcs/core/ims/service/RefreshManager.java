/*
 * Keeps Refreshable objects in a priority queue ordered by absolute expiry time. One scheduled
 * pass runs at a time, each refresh interval (900 by default). A pass removes every entry that
 * would expire before the next pass and gives it a listener that re-adds the refreshable when it
 * reports a refresh or expiry. The queue and the pending-pass reference are guarded by the queue's
 * lock. A refreshable whose expires value is not above the interval is rejected, and removing the
 * last entry cancels the pending pass.
 */
package com.brasavik.rcs.core.ims.service;

import android.content.Context;

import com.brivavex.rcs.core.utils.ContextThread;
import com.brivavex.rcs.core.utils.TaskScheduler;
import com.brasavik.rcs.logging.Logger;

import java.util.PriorityQueue;

public class RefreshManager {

    private static final Logger LOG = Logger.forClass(RefreshManager.class.getName());

    /**
     * Handed to each ContextThread that runs a pass.
     */
    private Context context;
    private TaskScheduler scheduler = new TaskScheduler();

    private PriorityQueue<RefreshEntry> entries = new PriorityQueue<>();

    /**
     * Non-null only while a pass is scheduled. scheduleRefresh checks it so at most one pass is
     * pending, and refreshExpired clears it first thing.
     */
    private Thread refreshThread;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            refreshExpired();
        }
    };

    /**
     * In seconds; refreshExpired multiplies it by 1000 to get milliseconds.
     */
    private long refreshIntervalSeconds = 900L;

    public RefreshManager(Context context) {
        this.context = context;
    }

    public final boolean addRefreshable(Refreshable refreshable) {
        String message = "adding refreshable: " + refreshable;
        LOG.debug();
        if (refreshable == null) {
            throw new IllegalArgumentException("Refreshable MUST NOT be null");
        }

        boolean ok;

        // Example: with interval 900, expires 900 is rejected and 901 is accepted, so every entry
        // outlives at least one pass. The add does not look for an existing entry, so adding the
        // same refreshable twice queues two entries.
        if (refreshable.getExpires() <= refreshIntervalSeconds) {
            LOG.warn("Expires value below configured interval. " + "Expected at least: "
                    + refreshIntervalSeconds + " was " + refreshable.getExpires());
            ok = false;
        } else {
            RefreshEntry entry = new RefreshEntry(refreshable);
            synchronized (entries) {
                ok = entries.add(entry);
                if (ok) {
                    scheduleRefresh();
                }
            }
        }
        return ok;
    }

    public final boolean removeRefreshable(Refreshable refreshable) {
        String message = "removing refreshable: " + refreshable;
        LOG.debug();
        boolean ok;
        synchronized (entries) {
            // Finds the entry whatever its expiry time, because RefreshEntry equality compares
            // only the refreshable.
            ok = entries.remove(new RefreshEntry(refreshable));
            if (entries.isEmpty() && refreshThread != null) {
                LOG.debug();
                scheduler.cancel();
                refreshThread = null;
            }
        }
        return ok;
    }

    private void refreshExpired() {
        // find all entries to be refreshed
        long now = System.currentTimeMillis();
        // Anything expiring before the next pass must be handled now. Example, with passes exactly
        // on time: expires 3600 added at T; passes at T+900s, T+1800s and T+2700s compute limits
        // up to T+3600s, which is not strictly above the expiry, so the entry is kept. The pass at
        // T+3600s takes it.
        long earliest_start = now + refreshIntervalSeconds * 1000L;

        synchronized (entries) {
            refreshThread = null;

            if (entries.isEmpty()) {
                return;
            }

            RefreshEntry e = entries.peek();
            while (e.expiryTime < earliest_start) {
                // Removed before refresh, so the listener's later re-add queues a fresh entry with
                // a new expiry.
                e = entries.remove();
                refresh(e);

                if (entries.isEmpty()) {
                    break;
                } else {
                    e = entries.peek();
                }
            }

            if (!entries.isEmpty()) {
                // others to be refreshed
                scheduleRefresh();
            }
        }
    }

    /**
     * Only installs a listener; the refreshable itself is not called here. The entry is out of the
     * queue and returns only when the refreshable calls onRefresh or onExpired. Both re-add it
     * with an expiry computed again from getExpires.
     */
    private void refresh(RefreshEntry e) {
        e.refreshable.setListener(new RefreshableListener() {
            @Override
            public final void onRefresh(Refreshable refreshable) {
                addRefreshable(refreshable);
            }

            @Override
            public final void onExpired(Refreshable refreshable) {
                addRefreshable(refreshable);
            }
        });
    }

    private void scheduleRefresh() {
        if (refreshThread == null) {
            String message = "Scheduling refresh task in: " + refreshIntervalSeconds + "s";
            LOG.debug();
            refreshThread = new ContextThread(context, refreshRunnable);
            scheduler.schedule(refreshThread, refreshIntervalSeconds);
        }
    }

    /**
     * Ordered by expiryTime in milliseconds for the queue, but equal by refreshable alone, so
     * ordering and equality use different fields.
     */
    private static final class RefreshEntry implements Comparable {

        private long expiryTime;

        private Refreshable refreshable;

        public RefreshEntry(Refreshable refreshable) {
            this.refreshable = refreshable;
            this.expiryTime = System.currentTimeMillis() + refreshable.getExpires() * 1000;
        }

        private int compareExpiry(RefreshEntry entry) {
            return (int) (null == entry ? 1 : (expiryTime - entry.expiryTime));
        }

        @Override
        public final boolean equals(Object o) {
            return o != null && refreshable.equals(((RefreshEntry) o).refreshable);
        }

        @Override
        public final int hashCode() {
            return refreshable.hashCode();
        }

        @Override
        public final int compareTo(Object object) {
            return compareExpiry((RefreshEntry) object);
        }
    }
}
