package st.jibe.sdk.util;

import android.content.Context;

import com.brivavex.rcs.core.utils.TaskScheduler;

import java.util.HashMap;
import java.util.Map;

import st.jibe.sdk.client.contacts.ContactsManager2;

/**
 * Counts IMS contacts periodically and reports the count through analytics.
 */
public class ContactsCounter {

    private static final String TAG = ContactsCounter.class.getCanonicalName();

    private final class ReportTask extends Thread {

        @Override
        public void run() {
            reportContactsCount();
        }
    }

    private TaskScheduler scheduler = new TaskScheduler();

    private Context context;

    /**
     * Constructor
     *
     * @param context The context
     */
    public ContactsCounter(Context context) {
        this.context = context;
    }

    private void reportContactsCount() {
        ContactsManager2 contactsManager = ContactsManager2.getInstance(context);
        // Runs on the scheduler thread after the first report; an empty list reports "0".
        int count = contactsManager.getImsContacts().size();

        Map<String, String> params = new HashMap<String, String>();
        params.put("ims_contacts_count", count + "");

        Analytics.logSessionEvent(context, "contacts_count", params);

        // Each report schedules the next one, which makes the counting repeat.
        scheduleReport();
    }

    private void scheduleReport() {
        // 86400 is one day in seconds. The unit depends on TaskScheduler, which is not shown here.
        final long delay = 86400L;
        scheduler.schedule(new ReportTask(), delay);
    }

    /**
     * Starts periodical counting for IMS contacts.
     */
    public final synchronized void start() {
        if (!isScheduled()) {
            // The first count runs synchronously on the caller's thread while the lock is held.
            reportContactsCount();

            // Together with the reschedule inside reportContactsCount, this call schedules a
            // second time on start.
            scheduleReport();
        }
    }

    /**
     * Stops the scheduled task.
     */
    public final synchronized void stop() {
        if (isScheduled()) {
            scheduler.cancel();
        }
    }

    /**
     * Checks whether the task is already scheduled. NOTE: This method is not thread-safe.
     *
     * @return true if the task is scheduled, false otherwise.
     */
    private boolean isScheduled() {
        return scheduler.isScheduled();
    }
}
