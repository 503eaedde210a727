package st.jibe.sca.app;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.notification.CallOnHoldNotifier;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.call.CallHoldState;
import st.jibe.sdk.client.call.CallService;

/**
 * Holds this app's active calls while a phone call is in progress and resumes only the calls it
 * held once the phone goes idle.
 */
public class CallHoldManager {

    public static final String logTag = CallHoldManager.class.getCanonicalName();

    private Context context;

    /**
     * Indicates if the active calls were put on hold because of a phone call
     */
    private boolean callsHeldByPhone;

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        
        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            switch(state){
                case TelephonyManager.CALL_STATE_IDLE: {
                    
                    // Only resumes when this manager caused the hold, so an idle state without a
                    // prior off-hook does nothing.
                    if (callsHeldByPhone) {
                        // we were in call but everything is now disconnected
                        // we can resume the calls that were put on hold
                        callsHeldByPhone = false;
                        resumeHeldCalls();
                    }
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    // we are now in call, stop all the active calls
                    callsHeldByPhone = true;
                    holdActiveCalls();
                    break;
                }
            }
        };
    };

    /**
     * Keep track of call held by this manager.
     */
    private List<Long> heldCallIds;

    public CallHoldManager(Context context) {
        heldCallIds = new ArrayList<Long>();
        this.context = context;
    }

    public final void registerListener() {
        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
         manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public final void unregisterListener() {
        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // resetting variable status
        callsHeldByPhone = false;
        // Held ids are forgotten without resuming, so calls held before unregistering stay on
        // hold.
        heldCallIds.clear();
    }

    public static boolean hasActiveCalls() {
        long[] activeCalls = fetchActiveCalls();
        return activeCalls != null && activeCalls.length > 0;
    }

    private void holdActiveCalls() {
        long[] activeCalls = fetchActiveCalls();
        // fetchActiveCalls never returns null; it falls back to an empty array when disconnected
        // or on error.
        if (activeCalls.length > 0) {
            holdCalls(activeCalls);
        }
    }

    private static long[] fetchActiveCalls() {
        CallService callService = AppServices.getInstance().getCallService();
        long[] activeCalls = new long[0];
        if (callService.isConnected()) {
            try {
                activeCalls = callService.getActiveCalls();
            } catch (JibeServiceException e) {
                Log.e(logTag, "Failed to retrieve the current active calls", e);
                Analytics.logException(e);
            }
        }
        return activeCalls;
    }

    private void holdCalls(long[] callIds) {
        for (long callId : callIds) {

            // Calls already on hold are skipped so they are not tracked and later resumed by this
            // manager.
            if (!isCallOnHold(callId)) {
                if (holdCall(callId)) {
                    // we successfully put that call on hold, let's track that we did it
                    heldCallIds.add(callId);
                }
            }
        }
    }

    private static boolean isCallOnHold(long callId) {
        boolean isOnHold = false;
        CallService callService = AppServices.getInstance().getCallService();
        try {
            CallHoldState holdState = callService.getCallHoldState(callId);
            if (CallHoldState.HOLD == holdState || CallHoldState.HOLDING == holdState) {
                isOnHold = true;
            }
        } catch (JibeServiceException e) {
            // for some reason, getting the hold state may fail. Log Crittercism and prefer to notify
            // the call has been putted on hold potentially more than once rather than not at all
            Log.w(logTag, "Failed to retrieve the hold state for call " + callId, e);
            Analytics.logException(e);
        }

        return isOnHold;
    }

    private static boolean holdCall(long callId) {
        CallService callService = AppServices.getInstance().getCallService();
        try {
            if (callService.holdCall(callId).succeeded()) {
                return true;
            } else {
                Log.e(logTag, "Failed to hold call " + callId);
            }
        } catch (JibeServiceException e) {
            Log.e(logTag, "Failed to hold call " + callId, e);
            Analytics.logException(e);
        }
        return false;
    }

    private void resumeHeldCalls() {
        CallService callService = AppServices.getInstance().getCallService();
        for (Long callId : heldCallIds) {
            try {
                if (callService.resumeCall(callId).succeeded()) {
                    // we successfully resumed the call, cancel any
                    // on hold notification if any
                    CallOnHoldNotifier.cancel(context);
                } else {
                    Log.e(logTag, "Failed to resume call " + callId);
                }
            } catch (JibeServiceException e) {
                Log.e(logTag, "Failed to resume call " + callId, e);
                Analytics.logException(e);
            }
        }
        // Cleared even when some resumes failed, so failed calls are not retried.
        heldCallIds.clear();
    }

}
