/*
 * Gathers remote authentication listeners and delivers a one-time success or failure notice to
 * them on a handler thread. create() builds the single instance, and register() adds a listener.
 * The first registration also subscribes the instance to the EventBus, and an event with code
 * 10001 then triggers a success broadcast. The invoke methods only post messages, and
 * CallbackHandler runs the broadcasts on the handler's thread. After each broadcast the
 * subscription is dropped and the listener list is killed and replaced, so a listener hears at
 * most one broadcast.
 */
package st.jibe.sdk.service;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;

import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventObserver;
import st.jibe.sdk.client.signup.IAuthenticationListener;
import st.jibe.sdk.events.EventBus;

public class RemoteAuthenticationCallbackRegistry extends EventObserver {

    /**
     * Set by create(). destroy() releases its resources but leaves it in place, so getInstance()
     * returns null only before the first create().
     */
    private static RemoteAuthenticationCallbackRegistry instance;

    private RemoteCallbackList<IAuthenticationListener> listeners;
    /**
     * Non-zero while an EventBus subscription is held and 0 when there is none. register() and
     * callbacksPending() both rely on this.
     */
    private volatile int registrationId;
    private Handler handler;

    private static final String logTag = RemoteAuthenticationCallbackRegistry.class.getCanonicalName();
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_FAILURE = 2;

    private RemoteAuthenticationCallbackRegistry() {
        this.listeners = new RemoteCallbackList<IAuthenticationListener>();
        this.registrationId = 0;
        // The no-argument Handler binds to the Looper of the thread calling create(). That thread
        // must have a Looper, and every callback runs on it.
        this.handler = new CallbackHandler(this);
    }

    public static void create() {
        instance = new RemoteAuthenticationCallbackRegistry();
    }

    public static void destroy() {
        if (instance != null) {
            instance.releaseResources();
        }
    }

    private void releaseResources() {
        // Killing the list drops all callbacks. destroy() keeps the killed list, and
        // RemoteCallbackList rejects registrations on a killed list. finishBroadcastAndReset()
        // swaps in a fresh list.
        instance.listeners.kill();
        if (registrationId != 0) {
            EventBus.getInstance().unregisterObserver(1, registrationId);
            registrationId = 0;
        }
    }

    public static RemoteAuthenticationCallbackRegistry getInstance() {
        return instance;
    }

    @Override
    public void notifyEvent(Event event) throws RemoteException {
        // Only event code 10001 is acted on. The broadcast is posted rather than run here, so it
        // happens on the handler thread.
        if (event.getEventCode() == 10001) {
            handler.sendEmptyMessage(MSG_SUCCESS);
        }
    }

    public boolean callbacksPending() {
        return registrationId != 0;
    }

    public void register(IAuthenticationListener callback) {
        synchronized (listeners) {
            listeners.register(callback);
        }
        // Only the first callback after a reset subscribes. Later callbacks wait for the same
        // pending broadcast.
        if (registrationId == 0) {
            registrationId = EventBus.getInstance().registerObserver(1, this);
        }
    }

    public void invokeSuccessCallbacks() {
        handler.sendEmptyMessage(MSG_SUCCESS);
    }

    /**
     * Notifies only this callback and leaves the list and the subscription untouched, so the
     * callback still receives the next broadcast.
     */
    public void invokeSuccessCallback(IAuthenticationListener callback) {
        Message.obtain(handler, MSG_SUCCESS, callback).sendToTarget();
    }

    public void invokeFailureCallbacks(int errorCode) {
        // The error code travels in arg1 and reaches every listener through broadcastFailure().
        Message message = Message.obtain(handler, MSG_FAILURE);
        message.arg1 = errorCode;
        message.sendToTarget();
    }

    private void broadcastSuccess() {
        synchronized (listeners) {
            // beginBroadcast() returns the number of live callbacks and must be paired with
            // finishBroadcast(), which finishBroadcastAndReset() calls.
            int count = listeners.beginBroadcast();
            for (int i=0; i<count; i++) {
                notifyListenerSuccess(i);
            }
            finishBroadcastAndReset();
        }
    }

    private void notifyListenerSuccess(int index) {
        try {
            IAuthenticationListener listener = listeners.getBroadcastItem(index);
            // A RemoteException from one listener is logged, and the loop goes on to the rest.
            listener.onAuthenticationSuccessInternal();
        } catch (RemoteException e) {
            Log.w(logTag, "Failed to execute onAuthenticationSuccess.", e);
        }
    }

    /**
     * The broadcast is closed before the list is killed and replaced, which ends the subscription
     * for this round.
     */
    private void finishBroadcastAndReset() {
        listeners.finishBroadcast();
        // Remove event registration
        releaseResources();
        // Create new pending list
        listeners = new RemoteCallbackList<IAuthenticationListener>();
    }

    private void broadcastFailure(int errorCode) {
        synchronized (listeners) {
            int count = listeners.beginBroadcast();
            for (int i=0; i<count; i++) {
                notifyListenerFailure(i, errorCode);
            }
            finishBroadcastAndReset();
        }
    }

    private void notifyListenerFailure(int index, int errorCode) {
        try {
            IAuthenticationListener listener = listeners.getBroadcastItem(index);
            listener.onAuthenticationFailureInternal(errorCode);
        } catch (RemoteException e) {
            Log.w(logTag, "Failed to execute onAuthenticationSuccess.", e);
        }
    }

    private static void notifySingleListener(IAuthenticationListener listener) {
        try {
            listener.onAuthenticationSuccessInternal();
        } catch (RemoteException e) {
            Log.w(logTag, "Failed to execute remote authentication callback.", e);
        }
    }

    static final class CallbackHandler extends Handler {
        /**
         * The weak reference keeps queued messages from holding the registry alive.
         */
        private final WeakReference<RemoteAuthenticationCallbackRegistry> registryRef;

        CallbackHandler(RemoteAuthenticationCallbackRegistry registry) {
            registryRef = new WeakReference<RemoteAuthenticationCallbackRegistry>(registry);
        }

        @Override
        public final void handleMessage(Message msg) {
            RemoteAuthenticationCallbackRegistry registry = registryRef.get();
            // If the registry has been collected, the pending message is dropped.
            if (registry == null) return;
            switch (msg.what) {
                case RemoteAuthenticationCallbackRegistry.MSG_SUCCESS:
                    // A null obj means broadcast to all listeners. An object means only that
                    // callback is notified.
                    if (msg.obj == null) {
                        registry.broadcastSuccess();
                    } else {
                        notifySingleListener((IAuthenticationListener) msg.obj);
                    }
                    break;
                case RemoteAuthenticationCallbackRegistry.MSG_FAILURE:
                    registry.broadcastFailure(msg.arg1);
                    break;
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    }
}
