/*
 * Runs capability discovery on one background thread. start registers for database changes and
 * triggers a run, each change triggers another, and stop unregisters and interrupts the thread.
 * discover, discoverAgain, start and stop share the started flag, the thread reference and the
 * rerun flag under the object's lock, so changes made during a run lead to one more pass rather
 * than a new thread each. attach must come before any run, because discover returns while
 * capabilityService is null.
 */
package st.jibe.sdk.rcs;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.capability.CapabilityConfiguration;
import com.brasavik.rcs.core.ims.service.capability.ImsCapabilityService;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sdk.client.ims.ImsEvent;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.rcs.database.ContactDatabase2;
import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.sync.internal.util.database.CursorCloser;

/**
 * Finds out which numbers of the contact database are RCS users: it asks the capabilities of each
 * number whose state is not known yet (state 0), one after the other, and posts its progress as
 * the events 40010 (started), 40011 (one more number done) and 40012 (ended), their info holding
 * the total in the high 32 bits and the numbers done in the low 32. The answers reach the contact
 * database through the engine's capability listener.
 */
public class ImsContactsDiscovery implements ContactDatabase2.ContactDatabaseListener {

    private static final String TAG = ImsContactsDiscovery.class.getCanonicalName();

    private final Context context;

    private final ContactDatabase database;

    private final ContactDatabase2 databaseHelper;

    private ImsCapabilityService capabilityService;

    private CapabilityConfiguration settings;

    private Thread discoveryThread;

    /**
     * Set when a change arrives during a run; several changes collapse into a single extra pass.
     */
    private boolean discoverAgain;

    private boolean started;

    public ImsContactsDiscovery(Context context, ContactDatabase database, ContactDatabase2 databaseHelper) {
        this.context = context;
        this.database = database;
        this.databaseHelper = databaseHelper;
    }

    public void attach(ImsModule imsModule) {
        this.capabilityService = imsModule.getCapabilityService();
    }

    public void updateSettings(CapabilityConfiguration settings) {
        this.settings = settings;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // The listener is added before the first run, so changes made while that run is going set
        // the rerun flag.
        databaseHelper.addListener(this);
        discover();
    }

    public synchronized void stop() {
        started = false;
        databaseHelper.removeListener(this);
        if (discoveryThread != null) {
            // The interrupt stops runDiscovery before its next number and stops discoverAgain from
            // allowing a rerun. The thread is forgotten at once, so a later start may run a new
            // thread while this one is still finishing its current request.
            discoveryThread.interrupt();
            discoveryThread = null;
        }
    }

    @Override
    public void onDatabaseChanged() {
        discover();
    }

    /** Asks for the unknown numbers' capabilities; asked for while it runs, it runs again after. */
    private synchronized void discover() {
        // Changes that arrive before start or attach are dropped, not queued; start makes a run of
        // its own anyway.
        if (!started || capabilityService == null) {
            return;
        }
        // While a thread is alive only the flag is set, and that thread reads it in discoverAgain.
        if (discoveryThread != null && discoveryThread.isAlive()) {
            discoverAgain = true;
            return;
        }
        discoveryThread = new Thread("ImsContactsDiscovery") {
            @Override
            public void run() {
                do {
                    runDiscovery();
                } while (discoverAgain(this));
            }
        };
        discoveryThread.start();
    }

    /**
     * @return whether a run was asked for during the thread's run; if not, the thread is done. A
     *         thread that stop replaced leaves the flag to the one that runs now.
     */
    private synchronized boolean discoverAgain(Thread thread) {
        // A thread that stop dropped ends here without touching the flag.
        if (discoveryThread != thread) {
            return false;
        }
        // An interrupted thread never reruns, even with the flag set.
        boolean again = discoverAgain && !thread.isInterrupted();
        discoverAgain = false;
        if (!again) {
            discoveryThread = null;
        }
        return again;
    }

    final void runDiscovery() {
        // The list is read once per pass; numbers added during a pass are reached by the rerun
        // that their change triggers.
        List<String> numbers = getUnknownNumbers();
        int total = numbers.size();
        EventBus.getInstance().post(new ImsEvent(40010, progress(total, 0)));
        int done = 0;
        for (String number : numbers) {
            // Checked before each request, so stop takes effect between numbers; the ended event
            // is still posted with the count reached.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            try {
                capabilityService.requestCapabilities(null, SdkState.getInstance().nextRequestId(), number);
            } catch (Exception e) {
                Log.w(TAG, "Capability request for " + number + " failed", e);
            }
            done++;
            EventBus.getInstance().post(new ImsEvent(40011, progress(total, done)));
        }
        EventBus.getInstance().post(new ImsEvent(40012, progress(total, done)));
    }

    private List<String> getUnknownNumbers() {
        List<String> numbers = new ArrayList<String>();
        Cursor cursor = database.getReadableDatabase().query("Subscribers", new String[]{"number"},
                "serviceStatus=?", new String[]{"0"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
        } finally {
            CursorCloser.close(cursor);
        }
        return numbers;
    }

    private static long progress(int total, int done) {
        // Example: total 5 and done 3 give (5 << 32) | 3 = 21474836483. The mask keeps a negative
        // done from filling the high bits.
        return ((long) total << 32) | (done & 0xffffffffL);
    }
}
