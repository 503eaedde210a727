/*
 * One eagerly created receiver has two roles. The static register and unregister tie it to an
 * application context for the update broadcast, and the instance register and unregister hold at
 * most one UpdateListener. onReceive stores the broadcast's extras on JibeApplication and passes
 * the same bundle to the current listener, if one is set.
 */
package st.jibe.sca.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import st.jibe.sca.app.JibeApplication;

/**
 * Hears that a newer version of the app is available. The broadcast's extras are kept by the
 * application, so the next screen that resumes offers the update, and the screen resumed now, if
 * any, is told at once.
 */
public final class UpdateAvailableReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATE_AVAILABLE = "st.jibe.intent.action.updateAvailable";

    /** The resumed screen that offers the update. */
    public interface UpdateListener {
        void onHostBundle(Bundle extras);
    }

    private static final UpdateAvailableReceiver instance = new UpdateAvailableReceiver();
    /**
     * The application context it is registered on, or null; it is compared by reference.
     */
    private static Context registered;

    private UpdateListener listener;

    public static UpdateAvailableReceiver getInstance() {
        return instance;
    }

    public static synchronized void register(Context context) {
        // Repeated calls from the same app do nothing, so the receiver is registered once per
        // application context.
        if (registered != context.getApplicationContext()) {
            registered = context.getApplicationContext();
            registered.registerReceiver(instance, new IntentFilter(ACTION_UPDATE_AVAILABLE));
        }
    }

    public static synchronized void unregister(Context context) {
        // Only the context it was registered on can unregister it; any other call does nothing,
        // which avoids unregistering a receiver that is not registered.
        if (registered == context.getApplicationContext()) {
            registered = null;
            context.getApplicationContext().unregisterReceiver(instance);
        }
    }

    public synchronized void register(UpdateListener listener) {
        // Replaces any earlier listener, so only the last registered screen is told.
        this.listener = listener;
    }

    /**
     * Forgets the screen; tolerates a screen that never registered.
     */
    public synchronized void unregister() {
        this.listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras become an empty bundle, so neither the application nor the listener ever
        // gets null.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        JibeApplication.getInstance().setUpdateExtras(extras);
        UpdateListener current;
        // The listener is copied under the lock and called outside it, so a screen that
        // unregisters during the call does not wait on this monitor.
        synchronized (this) {
            current = listener;
        }
        if (current != null) {
            current.onHostBundle(extras);
        }
    }
}
