/*
 * Forwards every broadcast it receives to InCallService.
 */
package st.jibe.sca.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import st.jibe.sca.service.InCallService;

/**
 * Hands the broadcasts of calls starting, held, resumed and ending (the manifest's filter) to
 * InCallService, which takes them as its start commands.
 */
public final class InCallEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copies the intent, keeping its action, data and extras, and only changes the target
        // component, so the service sees what the broadcast carried.
        context.startService(new Intent(intent).setClass(context, InCallService.class));
    }
}
