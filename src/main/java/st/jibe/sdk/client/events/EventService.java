/*
 * Subscribes observers to the engine's events: subscribe and unsubscribe call the remote
 * registerObserver and unregisterObserver, and a map keeps the id the engine returned for each
 * observer and category so unsubscribe can hand it back. Every access to the map is synchronized
 * on it, and the remote calls happen while that lock is held, so the calls of one instance run one
 * at a time. A disconnect empties the map.
 */
package st.jibe.sdk.client.events;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.Map;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;

/**
 * Subscribes observers to the engine's events by category. It keeps the registration ids the
 * engine hands out, per observer and category, to unsubscribe with.
 */
public class EventService extends JibeService<IEvent> {

    private static final String TAG = EventService.class.getCanonicalName();

    /**
     * An observer appears only while it has at least one category, because unsubscribe removes an
     * emptied entry; that is why isSubscribed can test containsKey.
     */
    private final Map<EventObserver, SparseIntArray> registrations = new HashMap<EventObserver, SparseIntArray>();

    public EventService(Context context, JibeServiceListener listener) {
        super(IEvent.class, context, listener);
    }

    /**
     * Subscribes the observer to a category; a second subscription to the same category does
     * nothing.
     *
     * @throws JibeServiceException if the service is not connected or the call fails
     */
    public void subscribe(int category, EventObserver observer) throws JibeServiceException {
        // Checked before taking the lock, so an unconnected service fails without waiting for
        // other calls.
        checkConnected();
        synchronized (registrations) {
            SparseIntArray ids = registrations.get(observer);
            if (ids != null && ids.indexOfKey(category) >= 0) {
                return;
            }
            try {
                // The id is stored only after the remote call returns, so a failed call leaves no
                // local entry and the next subscribe tries again.
                int registrationId = getService().registerObserver(category, observer);
                if (ids == null) {
                    ids = new SparseIntArray();
                    registrations.put(observer, ids);
                }
                ids.put(category, registrationId);
            } catch (RemoteException e) {
                Log.e(TAG, "Error while subscribing to events: " + e.getMessage());
                throw new JibeServiceException("Error while subscribing to events: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Unsubscribes the observer from a category it was subscribed to; otherwise does nothing.
     *
     * @throws JibeServiceException if the service is not connected or the call fails
     */
    public void unsubscribe(int category, EventObserver observer) throws JibeServiceException {
        checkConnected();
        synchronized (registrations) {
            SparseIntArray ids = registrations.get(observer);
            if (ids == null || ids.indexOfKey(category) < 0) {
                return;
            }
            // The local entry goes before the remote call, so even when unregisterObserver fails
            // the id is forgotten and a second unsubscribe returns early.
            int registrationId = ids.get(category);
            ids.delete(category);
            if (ids.size() == 0) {
                registrations.remove(observer);
            }
            try {
                getService().unregisterObserver(category, registrationId);
            } catch (RemoteException e) {
                Log.e(TAG, "Error while unsubscribing from events: " + e.getMessage());
                throw new JibeServiceException("Error while unsubscribing from events: " + e.getMessage(), e);
            }
        }
    }

    /**
     * @return true if the observer is subscribed to any category
     */
    public boolean isSubscribed(EventObserver observer) {
        // Does not check the connection, so it answers from the local map even while disconnected.
        synchronized (registrations) {
            return registrations.containsKey(observer);
        }
    }

    /**
     * The engine's registrations end with its process, so none is kept.
     */
    @Override
    protected void onDisconnected(String serviceName) {
        synchronized (registrations) {
            registrations.clear();
        }
        super.onDisconnected(serviceName);
    }
}
