/*
 * Coalesces per-contact sharing-state and sharing-data updates and writes them to the ContactStore
 * in timed batches. A put replaces any pending value for the same contact key, so each flush
 * carries only the latest value per key. Each queue's run takes its pending map under a lock,
 * flushes it outside the lock and retries a failed batch. Data batches then report their contact
 * keys to the UpdateListener.
 */
package st.jibe.sdk.presence.ims;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import st.jibe.sdk.client.presence.PresenceData;
import st.jibe.sdk.client.presence.PresenceSharingState;

public class BatchPresenceUpdater {
	static final String TAG = BatchPresenceUpdater.class.getCanonicalName();
	/**
	 * One thread serves both queues, so their flushes never run at the same time.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private BatchQueue<PresenceSharingState> sharingStateQueue = new BatchQueue<PresenceSharingState>() {
		@Override
		protected void flush(Map<String, PresenceSharingState> updates) {
			updateSink.updateSharingStates(updates);
		}
		
		@Override
		public void schedule() {
			super.schedule();
		};
	};
	private BatchQueue<PresenceData> sharingDataQueue = new BatchQueue<PresenceData>() {
		@Override
		protected void flush(Map<String, PresenceData> updates) {
			updateSink.updateSharingData(updates.values());
			// If the thread was interrupted, the data is still written, but the listener is not
			// told which contacts changed.
			if (!Thread.currentThread().isInterrupted()) {
				listener.deliver(updates.keySet());
			}
		}
		
		@Override
		public void schedule() {
			super.schedule();
		};
	};
	UpdateListener listener;
	protected ContactStore updateSink;
	
	public BatchPresenceUpdater(ContactStore dataBase, UpdateListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Listener cannot be null");
		this.updateSink = dataBase;
		this.listener = listener;
	}

	/**
	 * Update sharing state for a contact.
	 * 
	 * @param contact contact key
	 * @param sharingState new value
	 */
	public final void updateSharingState(String contact, PresenceSharingState sharingState) {
		sharingStateQueue.put(contact, sharingState);
		sharingStateQueue.schedule();
	}

	/**
	 * Update sharing data for a contact.
	 * 
	 * @param contact contact key
	 * @param sharingData new value
	 */
	public final void updateSharingData(String contact, PresenceData sharingData) {
		sharingDataQueue.put(contact, sharingData);
		sharingDataQueue.schedule();
	}

	public static interface UpdateListener {
		void deliver(Collection<String> contacts);
	}

	private static enum State {
		IDLE,
		PENDING,
		RUNNING
	}
	
	/**
	 * This class coalesces and batches updates together. Updates are
	 * delivered 5 seconds after being scheduled.
	 */
	private abstract class BatchQueue<T> implements Runnable {

		private HashMap<String, T> pending = new HashMap<String, T>();
		private Object lock = new Object();
		/**
		 * Stays IDLE until schedule marks it PENDING, and run sets RUNNING and then IDLE. Calling
		 * schedule while the state is RUNNING queues another run, so puts made during a flush are
		 * not left behind.
		 */
		private State state = State.IDLE;
		
		public void put(String key, T value) {
			synchronized (lock) {
				pending.put(key, value);
			}
		}

		public void run()
		{
			HashMap<String, T> updates;
			synchronized (lock) {
				setState(State.RUNNING);
				// Copying and clearing under the lock means puts that arrive during flush go into
				// the emptied pending map for the next run. Example: put a=s1 and then put a=s2
				// before the run, and flush receives {a=s2}.
				updates = new HashMap<String, T>(pending);
				pending.clear();
			}
			boolean failed = false;
			try {
				flush(updates);
			} catch (RuntimeException e) {
				// Put the failed batch back, keeping any newer puts made meanwhile, so it is retried.
				failed = true;
				synchronized (lock) {
					for (Map.Entry<String, T> entry : updates.entrySet()) {
						if (!pending.containsKey(entry.getKey())) {
							pending.put(entry.getKey(), entry.getValue());
						}
					}
				}
			} finally {
				setState(State.IDLE);
			}
			// The retry is scheduled after the state has returned to IDLE, so schedule does not
			// skip it as PENDING.
			if (failed) {
				schedule();
			}
		}

		private void setState(State state) {
			synchronized (lock) {				
				this.state = state;
			}
		}
		
		protected abstract void flush(Map<String, T> updates);

		public void schedule() {
			synchronized(lock) {
				if (state != State.PENDING) {
					scheduler.schedule(this, 5, TimeUnit.SECONDS);
					setState(State.PENDING);
				}
			}
		}


	}
}
