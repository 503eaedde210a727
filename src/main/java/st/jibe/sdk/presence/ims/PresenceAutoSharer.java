package st.jibe.sdk.presence.ims;

import android.database.Cursor;
import android.util.Log;

import com.brivavex.rcs.core.ims.service.presence.PresenceUserServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import st.jibe.sdk.client.presence.PresenceServiceResult;
import st.jibe.sdk.rcs.database.ContactDatabase2;
import st.jibe.sdk.sync.internal.util.database.CursorCloser;

/**
 * This class is responsible for sharing presence to contacts. It does this
 * each time a new IMS contact is found or the contact database changes.
 * IMS authorizations are queued and delayed on a background executor.
 * <p>
 * In the case of an authorization failure, sharing is retried several times.
 */
public class PresenceAutoSharer implements ContactDatabase2.ContactDatabaseListener {
	private final static String TAG = PresenceAutoSharer.class.getCanonicalName();

	private static final List<String> VIP_FEATURES = Arrays.asList("jibe.presence.feature.VIP");
	/**
	 * Retry delays in seconds; after the eighth failure every further retry waits 5*60 = 300 s.
	 */
	private static final long[] RETRY_DELAYS = { 10, 10, 10, 30, 60, 120, 240, 5*60 };
	private static final TimeUnit RETRY_UNIT = TimeUnit.SECONDS; 

	private enum State {
		STOPPED(false), // Executor shut down.
		IDLE(true),     // No tasks are executing. Accept new tasks.
		PENDING(false), // Task was submitted, but not executed yet. Reject new tasks.
		/**
		 * Name of the flag notwithstanding, true means a new submit is allowed: IDLE and RUNNING
		 * accept, PENDING and STOPPED reject.
		 */
		RUNNING(true);  // Executor is working. Continue accepting new tasks

		private State(boolean acceptingTasks) {
			this.mExecutionRequired = acceptingTasks; 
		}

		/**
		 * True means submitSharingTask may queue another run.
		 */
		private boolean mExecutionRequired;

		public boolean isExecutionRequired() {
			return mExecutionRequired;
		}
	}

	private ContactDatabase2 contactDatabase;
	private ImsPresenceManager authorizer;
	private ScheduledExecutorService scheduler;
	private Object lock = new Object();
	private State state = State.STOPPED;

	private volatile int retryCount;

	public PresenceAutoSharer(ContactDatabase2 contactDatabase) {
		this.contactDatabase = contactDatabase;
	}


	public final void start(ImsPresenceManager authorizer) {
		synchronized (lock) {
			// start after start is ignored, so only one scheduler and one database listener exist
			// at a time.
			if (state != State.STOPPED) {
				Log.w(TAG, "Already started. Ignoring");
				return;
			}

			scheduler = Executors.newSingleThreadScheduledExecutor();			
			this.authorizer = authorizer;

			contactDatabase.addListener(this);

			state = State.IDLE;
		} // synchronized (lock)
	}

    private long nextRetryDelay() {
        // The index stops at the last entry, e.g. retryCount 0 gives 10 s and retryCount 20 gives
        // 300 s.
        int index = Math.min(retryCount, RETRY_DELAYS.length - 1);
        retryCount++;
        return RETRY_DELAYS[index];
    }

	private void scheduleRetry() {
		synchronized (lock) {
		    long delay = nextRetryDelay();
			// Retries bypass state and are scheduled even while a submitted run is PENDING.
			scheduler.schedule(sharingTask, delay, RETRY_UNIT);
		}
	}

	public final void stop() {
		synchronized (lock) {	
			if (state == State.STOPPED) {
				Log.w(TAG, "Already stopped. Ignoring");
				return;
			}

			contactDatabase.removeListener(this);
			// shutdownNow interrupts a running sharingTask; its interrupt and STOPPED checks make
			// it exit early.
			scheduler.shutdownNow();
			scheduler = null;

			state = State.STOPPED;
		}
		
		// Outside the lock, so a task still finishing may change retryCount after this reset.
		retryCount = 0;
	}

	/**
	 * Called when the contact database changes. Runs checks for new contacts and
	 * verifies existing contacts.
	 */
	@Override
	public final void onDatabaseChanged() {
		submitSharingTask();
	}

	/**
	 * Called when a new contact enters the contact database.
	 * 
	 * @param userId the new contact's user id
	 */
	public final void onNewContact(String userId) {
		synchronized (lock) {
			// Not started, there is no authorizer yet: the runs that start brings check every
			// contact, so the one whose message or file is arriving is not held up.
			if (state == State.STOPPED) {
				return;
			}
		}
		boolean authorizationRequired = true;
		try {
			// Contacts already shared the VIP feature need no run; an error reading sharing state
			// also skips the run.
			if (authorizer.isSharingWith(userId, VIP_FEATURES)) {
				authorizationRequired = false;
			}
		} catch (PresenceUserServiceException e) {
			// Sharing state is unknown, abort
			authorizationRequired = false;
		}
		
		if (authorizationRequired) {
			submitSharingTask();
		}
	}
	
	private void submitSharingTask() {
		synchronized (lock) {
			if (state.isExecutionRequired()) {
				scheduler.submit(sharingTask);
				state = State.PENDING;
			}
		} // synchronized(lock)
	}

	private Runnable sharingTask = new Runnable() {
		public void run() {
			// The 3-second wait lets several database changes land before the run starts. An
			// interrupt ends the wait early; the check that follows sees the resulting state.
			pauseBriefly();

			// Moving to RUNNING lets further changes queue another run while this one works;
			// returns early when stopped.
			if (transitionTo(State.RUNNING)) return;
			ContactStore store = ContactStore.getInstance();
			Set<String> revoked = revokeStaleContacts(store);
			// Only contacts whose revoke failed remain in the set, since the set is cleared on
			// success.
			ContactStore.removeContacts(revoked);
			if (shouldAbort()) return;
			PresenceServiceResult result = authorizeContacts(store);
			if (shouldAbort()) return;

			// Code 3 means an authorization failure, which gets a delayed retry; any other result,
			// failure or success, resets the backoff.
			if (isAuthorizationError(result)) {
				Log.e(TAG, "Authorization error, result was " + result);
				scheduleRetry();
			} else {
			    // Reset retry counter, everything is working as expected
			    retryCount = 0;
			}

			transitionTo(State.IDLE);
		}

        private boolean transitionTo(State newState) {
            synchronized (lock) {
				// Under the lock so a stop() cannot be overwritten by this transition.
				if (shouldAbort()) {
					return true;
				}
				state = newState;
			}
            return false;
        }

        private boolean shouldAbort() {
            if (Thread.currentThread().isInterrupted()) {
                return true;
            }
            synchronized (lock) {
                return state == State.STOPPED;
            }
        }

        // Pause briefly.
        private void pauseBriefly() {
            synchronized(this) {
    			try {
    				wait(3000);
    			} catch (InterruptedException e) {
    				// Interruption is ignored here
    			}
    		}
        }
	};

	private Set<String> revokeStaleContacts(ContactStore store) {
		Set<String> staleContacts = collectSharableContacts();
		if (!Thread.currentThread().isInterrupted() && !staleContacts.isEmpty()) {
			PresenceServiceResult result = authorizer.revokeUserSet(staleContacts);
			if (result != null && result.succeeded()) {
				staleContacts.clear();
			} else {
				Log.e(TAG, "Error revoking " + staleContacts + " result was " + result);
				// On an authorization error, interrupt the thread so the task stops.
				if (isAuthorizationError(result)) {
					// Sets the interrupt flag so later steps in this run stop; the run then ends
					// through shouldAbort without a retry.
					Thread.currentThread().interrupt();
				}
			}
		}

        return staleContacts;
	}

	/**
	 * Collects sharable contacts from the contact store. A number is sharable
	 * when an authorized record of it is read before any unauthorized record
	 * of the same number.
	 * 
	 * @return set of all number of sharable contacts
	 */
	private static Set<String> collectSharableContacts() {
		Set<String> sharableContacts = new HashSet<String>();

		Set<String> suspectedGaps = new HashSet<String>();
		Cursor cursor = ContactStore.queryAuthorizedContacts();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String number = cursor.getString(1);
					
					// Column 0 is the authorization flag, 1 meaning authorized; column 1 is the
					// number.
					boolean authorized = cursor.getInt(0) == 1 ? true : false;
					// Once an unauthorized row is read for a number, later authorized rows for it
					// are skipped; authorized rows read earlier stay in the set.
					if (!authorized || suspectedGaps.contains(number)) {
						if (!authorized) {
							suspectedGaps.add(number);
						}
					}
					else {
						sharableContacts.add(number);
					}
				} // while (cursor.moveToNext())
			} finally {
				CursorCloser.close(cursor);
			}
		}
		return sharableContacts;
	}

	private static boolean isAuthorizationError(PresenceServiceResult result) {
		return result != null && result.getCode() == 3;
	}


	private PresenceServiceResult authorizeContacts(ContactStore store) {
		// Code 0 is returned when interrupted or when there are no new contacts, which resets the
		// retry counter.
		PresenceServiceResult result = new PresenceServiceResult(0);
		if (!Thread.currentThread().isInterrupted()) {
			Cursor cursor = store.queryNewContacts();
			if (cursor != null) {
				List<String> newContacts = new ArrayList<String>();
				try {
					while (cursor.moveToNext()) {						
						// Returns before the share call, so contacts collected so far are dropped;
						// shouldAbort then ends the run.
						if (Thread.currentThread().isInterrupted()) return result;
						String userSignature = cursor.getString(0);
						newContacts.add(userSignature);
					}
				} finally {
					CursorCloser.close(cursor);
				}
				
				if (!newContacts.isEmpty()) {
					result = authorizer.shareMultiple(newContacts, VIP_FEATURES);
				}
			}

		} // if
		return result;
	}

} // PresenceAutoSharer
