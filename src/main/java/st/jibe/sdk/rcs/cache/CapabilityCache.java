/*
 * Keeps IMS capabilities per phone number in memory, stamped with the time they were stored, for
 * lookups that can demand a maximum age. Writes and reads lock the cache. Each write makes sure a
 * one-second cleanup is posted on the Handler, and each cleanup drops stale entries from the front
 * of the insertion-ordered map, then posts itself again while anything remains. The no-argument
 * Handler binds to the constructing thread's Looper, so the cache must be built on a thread that
 * has one, and cleanup runs there.
 */
package st.jibe.sdk.rcs.cache;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;

import st.jibe.sdk.client.contacts.ImsCapabilities;

public class CapabilityCache {

    private static final String logTag = CapabilityCache.class.getCanonicalName();
    /**
     * True while a cleanup post is pending, so at most one is queued at a time.
     */
    private boolean cleanupScheduled = false;
    private Handler handler = new Handler();
    private Runnable cleanupTask = new Runnable() {
        @Override
        public final void run() {
            cleanup();
        }
    };
    private long validityMillis = 5000L;
    private LinkedHashMap<String, CacheEntry> entries;

    private final class CacheEntry {
        public ImsCapabilities capabilities;
        public long timestamp;

        public CacheEntry(ImsCapabilities capabilities, long timestamp) {
            this.capabilities = capabilities;
            this.timestamp = timestamp;
        }
    }

    public CapabilityCache() {
        // Access order is off, so iteration follows insertion order, which cleanup relies on.
        entries = new LinkedHashMap<>(10, 0.5F, false);
    }

    /**
     * Converts seconds to milliseconds, so 30 becomes 30000; zero or a negative value falls back
     * to 5000 ms.
     */
    public final void setValidityTime(long seconds) {
        if (seconds > 0L) {
            this.validityMillis = seconds * 1000L;
        } else {
            Log.w(logTag, new StringBuilder().append(seconds).append("s is not a valid validity time for the capability cache. Using default.").toString());
            validityMillis = 5000L;
        }
    }

    public final synchronized void cacheCapabilities(String phonenumber, ImsCapabilities capabilities) {
        if (TextUtils.isEmpty(phonenumber)) {
            Log.w(logTag, "Unable to cache capabilities for empty MSISDN: ".concat(String.valueOf(capabilities)));
            return;
        }
        // Removing first moves a re-cached number to the end of the insertion order; a plain put
        // would keep its old position.
        entries.remove(phonenumber);
        entries.put(phonenumber, new CacheEntry(capabilities, System.currentTimeMillis()));
        scheduleCleanup();
    }

    /**
     * Sets when the number's entry was last refreshed; an older time makes it look stale to
     * lookups with a max age.
     */
    public final synchronized void setTimestamp(String phonenumber, long timestamp) {
        CacheEntry entry = entries.get(phonenumber);
        if (entry != null) {
            entry.timestamp = timestamp;
        }
    }

    // A max age of -1 accepts any cached entry regardless of its age.
    public final synchronized ImsCapabilities getCapabilities(String phonenumber, long maxAgeMillis) {
        CacheEntry entry = entries.get(phonenumber);
        ImsCapabilities result = null;
        if (isEntryValid(entry, maxAgeMillis)) {
            String tag = logTag;
            String message = String.valueOf("Found valid item for " + phonenumber + " and max age " + maxAgeMillis + " ms");
            result = entry.capabilities;
        }
        return result;
    }

    /**
     * An entry is valid while timestamp plus max age is strictly ahead of now: stored at 1000 with
     * max age 5000, it passes at 5999 and fails at 6000.
     */
    private static boolean isEntryValid(CacheEntry entry, long maxAge) {
        boolean valid = false;
        if (entry != null) {
            if (maxAge == -1L) {
                valid = true;
            } else {
                long currentTime = System.currentTimeMillis();
                if (entry.timestamp + maxAge > currentTime) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    // Entries are kept in insertion order, so removal stops at the first entry that is still fresh.
    private synchronized void cleanup() {
        // Cleared before the work so the rescheduling below can post again; an empty map posts
        // nothing, and the chain restarts on the next cacheCapabilities.
        this.cleanupScheduled = false;
        if (entries.size() == 0) {
            String tag = logTag;
        } else {
            long currentTime = System.currentTimeMillis();
            // Entries stamped at or before now minus the validity time are removed: with 5000 ms
            // at time 20000, one stamped 15000 goes and one stamped 15001 stays.
            long cleanTime = currentTime - validityMillis;
            Iterator ite = entries.values().iterator();
            while (ite.hasNext()) {
                CacheEntry entry = (CacheEntry) ite.next();
                if (entry.timestamp > cleanTime) {
                    break;
                }
                String tag = logTag;
                String message = String.valueOf("Removing item [" + entry.toString() + "]");
                ite.remove();
            }
            scheduleCleanup();
        }
    }

    private void scheduleCleanup() {
        if (!cleanupScheduled && entries.size() > 0) {
            handler.postDelayed(cleanupTask, 1000L);
            cleanupScheduled = true;
        }
    }
}
