/*
 * Listens for a debug broadcast that increments the SDK session id. start creates a new instance
 * bound to the given context and registers it, and stop unregisters the instance most recently
 * created, so stop is only meaningful after start.
 */
package st.jibe.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import st.jibe.sdk.state.SdkState;

/**
 * Debug options receiver
 */
public class DebugOptionsReceiver extends BroadcastReceiver {

    private Context context;
    
    private static final String LOG_TAG = DebugOptionsReceiver.class.getCanonicalName();

    /**
     * Set by start and read by stop; each call to start overwrites it.
     */
    private static DebugOptionsReceiver instance;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // increase the session id
        if ("st.jibe.intent.action.debugOptionIncreaseSessionId".equals(action)) {
            SdkState.getInstance().increaseSessionId();
        }
    }

    /**
     * Start listener
     * @param c context
     */
    public static synchronized void start(Context c) {
        instance = new DebugOptionsReceiver(c);
    }

    /**
     * Stop listener
     */
    public static synchronized void stop() {
        instance.unregisterSelf();
    }

    /**
     * Constructor
     * @param c context
     */
    private DebugOptionsReceiver(Context c) {
        // The context is kept so that unregisterSelf unregisters from the same context that
        // registration used.
        context = c;
        registerSelf();
    }

    private void registerSelf() {
        IntentFilter filter = new IntentFilter("st.jibe.intent.action.debugOptionIncreaseSessionId");
        context.registerReceiver(this, filter);
    }

    private void unregisterSelf() {
        context.unregisterReceiver(this);
    }
}
