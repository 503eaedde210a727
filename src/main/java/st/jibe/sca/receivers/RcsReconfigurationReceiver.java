/*
 * A statically held receiver, registered on the application context for one engine action. Each
 * broadcast adds the application again as a one-time listener of ImsModuleStateReceiver.
 */
package st.jibe.sca.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import st.jibe.sca.app.JibeApplication;

/**
 * Hears the engine announce a new RCS configuration. The IMS module starts again with it, so the
 * application waits again for the user's profile to be ready (ImsModuleStateReceiver).
 */
public final class RcsReconfigurationReceiver extends BroadcastReceiver {

    public static final String ACTION_RCS_RECONFIGURATION = "st.jibe.intent.action.rcsReconfiguration";

    private static RcsReconfigurationReceiver instance;
    /**
     * Kept so that unregister uses the same context the receiver was registered on.
     */
    private static Context registeredContext;

    public static synchronized void register(Context context) {
        // Only the first call registers; later calls do nothing until unregister clears instance.
        if (instance == null) {
            instance = new RcsReconfigurationReceiver();
            registeredContext = context.getApplicationContext();
            registeredContext.registerReceiver(instance, new IntentFilter(ACTION_RCS_RECONFIGURATION));
        }
    }

    public static synchronized void unregister() {
        if (instance != null) {
            registeredContext.unregisterReceiver(instance);
            instance = null;
            registeredContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener set ignores duplicates, so several broadcasts before the profile is ready
        // still lead to one onProfileReady call.
        ImsModuleStateReceiver.addListener(JibeApplication.getInstance());
    }
}
