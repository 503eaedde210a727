/*
 * A receiver registered at run time that, between start and stop, turns phone-state broadcasts and
 * two app actions into calls on its set of callbacks. Each broadcast becomes a boolean sent to
 * every callback. The previous value is not kept, so repeated broadcasts repeat the calls.
 */
package st.jibe.sca.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * While active, follows the phone's in-call screen (the call going off hook and back to idle)
 * and the in-call sharing screen attaching and detaching (ACTION_ATTACH_MANAGER_UI /
 * ACTION_DETACH_MANAGER_UI), and tells the callbacks.
 */
public final class ConnectivityMonitor extends BroadcastReceiver {

    public interface Callback {
        void onInCallScreenVisibilityChanged(boolean visible);

        void onSharingStateChanged(boolean enabled);
    }

    private static final String ACTION_ATTACH = "st.jibe.sca.intent.action.ACTION_ATTACH_MANAGER_UI";
    private static final String ACTION_DETACH = "st.jibe.sca.intent.action.ACTION_DETACH_MANAGER_UI";

    private final Context context;
    /**
     * Copy-on-write, so callbacks can be added while onReceive iterates over them.
     */
    private final CopyOnWriteArraySet<Callback> callbacks = new CopyOnWriteArraySet<Callback>();
    /**
     * Tracks registration so that start and stop can be called more than once; it shares the
     * instance lock with isActive.
     */
    private boolean active;

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    public void addListener(Callback callback) {
        callbacks.add(callback);
    }

    public synchronized void start() {
        if (!active) {
            active = true;
            // One filter carries all three actions, so onReceive must branch on the action.
            IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            filter.addAction(ACTION_ATTACH);
            filter.addAction(ACTION_DETACH);
            context.registerReceiver(this, filter);
        }
    }

    public synchronized void stop() {
        if (active) {
            active = false;
            // Unregisters from the same context given to the constructor, matching start.
            context.unregisterReceiver(this);
        }
    }

    public synchronized boolean isActive() {
        return active;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Only OFFHOOK counts as visible: RINGING, IDLE and a missing state extra all report
            // false.
            boolean visible = TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state);
            for (Callback callback : callbacks) {
                callback.onInCallScreenVisibilityChanged(visible);
            }
        } else if (ACTION_ATTACH.equals(action) || ACTION_DETACH.equals(action)) {
            // This branch admits only the two actions, so anything but ATTACH is DETACH and
            // reports false.
            boolean enabled = ACTION_ATTACH.equals(action);
            for (Callback callback : callbacks) {
                callback.onSharingStateChanged(enabled);
            }
        }
    }
}
