/*
 * Passes each received broadcast straight to IncomingRcsEventService.start with the receiver's
 * context; all handling happens there.
 */
package st.jibe.sca.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import st.jibe.sca.service.IncomingRcsEventService;

/**
 * Hands the engine's broadcasts of incoming sessions (the manifest's filter) to
 * IncomingRcsEventService, which records them and tells the app's listeners.
 */
public final class IncomingRcsEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is filtered here: every action that reaches this receiver is forwarded.
        IncomingRcsEventService.start(context, intent);
    }
}
