/*
 * Keeps a registry of category → registration id → observer and delivers events through it, with
 * observers called outside the lock. Calls come both from engine code and from binder threads
 * through the IEvent stub, so all shared state is touched only under the bus's monitor. post
 * copies the observers of the event's category and calls each one in registration order.
 * postSticky also stores the event, and registerObserver replays stored events of its category to
 * the new observer. postProgress rate-limits progress events per source before they reach post. An
 * observer whose process has died is removed on its first failed delivery.
 */
package st.jibe.sdk.events;

import android.os.Binder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.IEvent;
import st.jibe.sdk.client.events.IEventObserver;

/**
 * Hands the engine's events to the observers of their category (the event code / 10000), in the
 * engine and, through {@link #getBinder()}, in the clients. Registration ids start at 1, so 0 can
 * stand for "not registered". A sticky event is kept, the last one per code, and handed to an
 * observer as it registers for its category.
 */
public final class EventBus {

    private static final String TAG = EventBus.class.getCanonicalName();

    /**
     * Progress of one source is handed on at most once in this time, its completion always.
     */
    private static final long PROGRESS_INTERVAL_MS = 250L;

    private static EventBus instance;

    /**
     * Maps category to registration id to observer; the LinkedHashMap keeps delivery in
     * registration order.
     */
    private final Map<Integer, Map<Integer, IEventObserver>> observers = new HashMap<Integer, Map<Integer, IEventObserver>>();

    /**
     * Maps event code to its latest sticky event. Replacing a code keeps its first insertion
     * position, so replay follows the order in which codes were first posted. No method here
     * removes entries.
     */
    private final Map<Integer, Event> stickyEvents = new LinkedHashMap<Integer, Event>();

    /**
     * Maps event source to the elapsed-realtime time of its last progress event that was posted.
     */
    private final Map<Long, Long> lastProgress = new HashMap<Long, Long>();

    /**
     * Incremented only under the lock, so no two registrations share an id.
     */
    private int nextRegistrationId = 1;

    /**
     * Gives remote clients the same register and unregister paths as engine code; these calls
     * arrive on binder threads.
     */
    private final Binder binder = new IEvent.Stub() {
        @Override
        public int registerObserver(int category, IEventObserver observer) {
            return EventBus.this.registerObserver(category, observer);
        }

        @Override
        public void unregisterObserver(int category, int registrationId) {
            EventBus.this.unregisterObserver(category, registrationId);
        }
    };

    private EventBus() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single bus.
     */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /**
     * @return the IEvent binder that the clients' event service binds to
     */
    public Binder getBinder() {
        return binder;
    }

    /**
     * Registers an observer for the events of a category.
     *
     * @return the registration id
     */
    public int registerObserver(int category, IEventObserver observer) {
        // Matching sticky events are collected under the lock and delivered after it is released,
        // so a slow or remote observer never blocks other posts and registrations.
        List<Event> sticky = new ArrayList<Event>();
        int registrationId;
        // The id, the registry entry and the sticky snapshot are taken in one locked step, so an
        // event posted afterwards reaches the new observer through post.
        synchronized (this) {
            registrationId = nextRegistrationId++;
            Map<Integer, IEventObserver> categoryObservers = observers.get(category);
            if (categoryObservers == null) {
                categoryObservers = new LinkedHashMap<Integer, IEventObserver>();
                observers.put(category, categoryObservers);
            }
            categoryObservers.put(registrationId, observer);
            for (Event event : stickyEvents.values()) {
                if (event.getCategory() == category) {
                    sticky.add(event);
                }
            }
        }
        for (Event event : sticky) {
            // If this delivery finds the observer's process dead, the registration is removed at
            // once, yet the id is still returned.
            deliver(category, registrationId, observer, event);
        }
        return registrationId;
    }

    public synchronized void unregisterObserver(int category, int registrationId) {
        Map<Integer, IEventObserver> categoryObservers = observers.get(category);
        if (categoryObservers != null) {
            // Unknown categories and ids are ignored; the emptied category map is kept.
            categoryObservers.remove(registrationId);
        }
    }

    /**
     * Registers an observer of the engine itself; see {@link #registerObserver(int, IEventObserver)}.
     */
    public int addObserver(int category, IEventObserver observer) {
        return registerObserver(category, observer);
    }

    public void removeObserver(int category, int registrationId) {
        unregisterObserver(category, registrationId);
    }

    /**
     * Hands the event to the observers of its category.
     */
    public void post(Event event) {
        Map<Integer, IEventObserver> targets;
        synchronized (this) {
            Map<Integer, IEventObserver> categoryObservers = observers.get(event.getCategory());
            if (categoryObservers == null || categoryObservers.isEmpty()) {
                return;
            }
            // Copies the observers so delivery runs outside the lock, and so that deliver's
            // unregisterObserver cannot change the map being iterated.
            targets = new LinkedHashMap<Integer, IEventObserver>(categoryObservers);
        }
        for (Map.Entry<Integer, IEventObserver> target : targets.entrySet()) {
            deliver(event.getCategory(), target.getKey(), target.getValue(), event);
        }
    }

    /**
     * Posts the event and keeps it, as the last one of its code, for observers that register
     * later.
     */
    public void postSticky(Event event) {
        synchronized (this) {
            // Stored before posting; a newer event with the same code replaces the older one.
            stickyEvents.put(event.getEventCode(), event);
        }
        post(event);
    }

    /**
     * Posts a progress event (total in the high 32 bits of the info, done in the low ones),
     * dropping those that follow the last one of the same source too closely. The last one of a
     * transfer, done equal to total, is always posted.
     */
    public void postProgress(Event event) {
        long info = event.getInfo();
        // For example, info (100 << 32) | 40 means 40 of 100 done and is not complete. Info 0
        // counts as complete, since total and done are both 0.
        boolean complete = (info >>> 32) == (info & 0xFFFFFFFFL);
        // elapsedRealtime is monotonic, so a change of the wall clock cannot stall or flood
        // progress.
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            Long last = lastProgress.get(event.getSource());
            // With a previous post at 1000 ms, an event at 1200 ms is dropped (200 < 250) and one
            // at 1260 ms is posted.
            if (!complete && last != null && now - last < PROGRESS_INTERVAL_MS) {
                return;
            }
            if (complete) {
                // Removing the entry lets the next transfer from the same source post its first
                // progress at once.
                lastProgress.remove(event.getSource());
            } else {
                lastProgress.put(event.getSource(), now);
            }
        }
        post(event);
    }

    private void deliver(int category, int registrationId, IEventObserver observer, Event event) {
        try {
            // Runs on the caller's thread; for a remote observer this is a binder call into the
            // client process.
            observer.notifyEvent(event);
        } catch (RemoteException e) {
            // The observer's process is gone: it gets no more events.
            Log.w(TAG, "Removing observer " + registrationId + " of category " + category + ": " + e);
            // The bus lock is not held here, because post and registerObserver call deliver after
            // releasing it.
            unregisterObserver(category, registrationId);
        } catch (RuntimeException e) {
            // A runtime failure is only logged, and the observer stays registered.
            Log.e(TAG, "Observer " + registrationId + " failed on " + event, e);
        }
    }
}
