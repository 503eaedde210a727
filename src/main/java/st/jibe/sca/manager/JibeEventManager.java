/*
 * Wraps one EventService that has this manager as its connection listener, and passes its connect
 * notice on to every JibeEventListener. addListener either notifies the new listener at once when
 * already connected, or starts a bind. The connecting flag, guarded by the instance lock, stops
 * concurrent adds from binding twice, and the connect and failure callbacks clear it. Disconnects
 * are only logged.
 */
package st.jibe.sca.manager;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import st.jibe.sca.common.data.listeners.JibeEventListener;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.events.EventService;

/**
 * Holds the app's one connection to the engine's event service. Listeners are told once the
 * connection is up, and again whenever it comes back, so that they subscribe to the event
 * categories they need; a listener added while connected is told at once.
 */
public class JibeEventManager implements JibeServiceListener {

    private static final String TAG = JibeEventManager.class.getCanonicalName();

    private final EventService eventService;
    /**
     * Copy-on-write, so listeners added or removed during a notification loop neither throw nor
     * join that pass.
     */
    private final CopyOnWriteArraySet<JibeEventListener> listeners =
            new CopyOnWriteArraySet<JibeEventListener>();
    /**
     * True from a bind request that succeeded until the service reports connected or failed. A
     * bind that returns false leaves it false, so the next addListener tries again.
     */
    private boolean connecting;

    public JibeEventManager(Context context) {
        // Passing this routes the service's connect, disconnect and failure notices to the handle
        // methods below.
        eventService = new EventService(context, this);
    }

    /**
     * Adds the listener and connects to the event service if needed.
     */
    public final void addListener(JibeEventListener listener) {
        listeners.add(listener);
        // A listener added while a bind is pending is not told here; handleServiceConnected tells
        // it along with the rest.
        if (eventService.isConnected()) {
            listener.onJibeEventManagerConnected();
        } else {
            connect();
        }
    }

    /**
     * Removes the listener. Its subscriptions stay until it unsubscribes from the event service.
     */
    public final void removeListener(JibeEventListener listener) {
        listeners.remove(listener);
    }

    public final boolean isConnected() {
        return eventService.isConnected();
    }

    public final EventService getEventService() {
        return eventService;
    }

    private synchronized void connect() {
        if (!connecting) {
            connecting = eventService.connect();
            if (!connecting) {
                Log.e(TAG, "Cannot bind to the event service");
            }
        }
    }

    @Override
    public final void handleServiceConnected(String serviceName) {
        synchronized (this) {
            connecting = false;
        }
        // Runs outside the lock, so a listener may call addListener or removeListener from its
        // callback.
        for (JibeEventListener listener : listeners) {
            listener.onJibeEventManagerConnected();
        }
    }

    /**
     * The binding stays: the service is bound again, and the listeners told again, when the
     * engine comes back.
     */
    @Override
    public final void handleServiceDisconnected(String serviceName) {
        Log.w(TAG, "Event service disconnected: " + serviceName);
    }

    @Override
    public final void handleServiceConnectFailed(String serviceName, ConnectFailedReason reason) {
        synchronized (this) {
            // Cleared so a later addListener can bind again.
            connecting = false;
        }
        Log.e(TAG, "Failed to connect to " + serviceName + ": " + reason);
    }
}
