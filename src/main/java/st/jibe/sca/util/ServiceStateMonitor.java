/*
 * Tracks the phone's cellular service state and, each time a callback reports the phone in
 * service, asks MessageSender to resend queued SMS messages in the background. The constructor
 * registers the listener with TelephonyManager and stopListening unregisters it, so each instance
 * keeps receiving callbacks until stopListening is called with a Context.
 */
package st.jibe.sca.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.concurrent.RejectedExecutionException;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.chat.MessageSender;

public class ServiceStateMonitor {
    private static final String LOG_TAG = ServiceStateMonitor.class.getCanonicalName();
    private final PhoneStateListener stateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState state) {
            super.onServiceStateChanged(state);
            // The listener writes this field before calling isInService, so the resend check sees
            // the state just reported; before any callback the field starts as in service.
            serviceState = state.getState();
            if (isInService()) {
                Context context = JibeApplication.getInstance().getApplicationContext();
                // If the resend task cannot be queued, the RejectedExecutionException is logged
                // and the listener keeps running.
                try {
                    MessageSender.resendQueuedSmsAsync(context);
                } catch (RejectedExecutionException e) {
                    Log.e(LOG_TAG, "Unable to resend queued SMS messages!", e);
                }
            }
        }
    };
    private int serviceState = ServiceState.STATE_IN_SERVICE;

    public ServiceStateMonitor(Context context) {
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).listen(stateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public boolean isInService() {
        return serviceState == ServiceState.STATE_IN_SERVICE;
    }

    public void stopListening(Context context) {
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).listen(stateListener, PhoneStateListener.LISTEN_NONE);
    }
}
