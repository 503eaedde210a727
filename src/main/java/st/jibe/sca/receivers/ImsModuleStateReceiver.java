/*
 * A singleton that adds itself to the application's event manager on start and subscribes to event
 * category 4 once the manager connects. notifyEvent watches for codes 40050 and 40100, then
 * removes each waiting listener and calls its onProfileReady, so each addListener yields at most
 * one call. The listener set is static and shared by every caller; stop removes the receiver and
 * unsubscribes but leaves waiting listeners in place.
 */
package st.jibe.sca.receivers;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.common.data.listeners.JibeEventListener;
import st.jibe.sca.listener.ImsModuleStateListener;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.events.Event;

/**
 * Follows the engine's IMS events (category 4) while started. When the IMS module registers, and
 * with it has the user's RCS profile, the waiting listeners are told once and then dropped.
 */
public final class ImsModuleStateReceiver extends JibeEventListener {

    private static final String TAG = ImsModuleStateReceiver.class.getCanonicalName();
    /**
     * The same value is passed to subscribe and unsubscribe, so the two always match.
     */
    private static final int CATEGORY_IMS = 4;

    private static ImsModuleStateReceiver instance;
    /**
     * A CopyOnWriteArraySet makes a duplicate add a no-op and lets notifyEvent remove entries
     * while it iterates over a snapshot.
     */
    private static final CopyOnWriteArraySet<ImsModuleStateListener> listeners =
            new CopyOnWriteArraySet<ImsModuleStateListener>();

    private ImsModuleStateReceiver() {
    }

    public static synchronized ImsModuleStateReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new ImsModuleStateReceiver();
        }
        return instance;
    }

    public static void addListener(ImsModuleStateListener listener) {
        listeners.add(listener);
    }

    public void start() {
        // start only registers for onJibeEventManagerConnected; the subscription itself happens in
        // that callback.
        JibeApplication.getInstance().getEventManager().addListener(this);
    }

    public void stop() {
        JibeApplication.getInstance().getEventManager().removeListener(this);
        try {
            // Unsubscribe runs even if subscribe never succeeded; a service error is only logged.
            JibeApplication.getInstance().getEventManager().getEventService().unsubscribe(CATEGORY_IMS, this);
        } catch (JibeServiceException e) {
            Log.w(TAG, "Unable to unsubscribe from IMS events", e);
        }
    }

    @Override
    public void onJibeEventManagerConnected() {
        try {
            JibeApplication.getInstance().getEventManager().getEventService().subscribe(CATEGORY_IMS, this);
        } catch (JibeServiceException e) {
            Log.w(TAG, "Unable to subscribe to IMS events", e);
        }
    }

    @Override
    public void notifyEvent(Event event) throws RemoteException {
        // 40050 and 40100 are the registered states.
        if (event.getEventCode() == 40050 || event.getEventCode() == 40100) {
            for (ImsModuleStateListener listener : listeners) {
                // Removed before being told, so a listener that calls addListener again from
                // onProfileReady waits for the next registered event and is not called again in
                // this loop.
                listeners.remove(listener);
                listener.onProfileReady();
            }
        }
    }
}
