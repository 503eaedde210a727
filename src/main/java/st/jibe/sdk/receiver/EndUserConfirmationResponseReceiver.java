/*
 * Relays the user's answer to an end-user confirmation request, carried in broadcast intents, to
 * the IMS ConfirmationService. onReceive chooses accept, decline or timeout by action, reads the
 * request id and pin from extras, and calls the matching helper. Each helper resolves the service
 * afresh through getConfirmationService and does nothing when any part of the engine chain is
 * unavailable, so broadcasts that arrive before start-up or after shutdown are dropped.
 */
package st.jibe.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brivavex.rcs.core.ims.service.confirmation.ConfirmationService;
import com.brivavex.rcs.core.ims.service.confirmation.ConfirmationServiceException;
import com.brasavik.rcs.core.ims.ImsModule;

import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.service.ServiceEngines;

public class EndUserConfirmationResponseReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = EndUserConfirmationResponseReceiver.class.getCanonicalName();

    /**
     * Service failures are logged and not rethrown, so the broadcast still completes normally.
     */
    private static void acceptRequest(String requestId, String pin) {
        ConfirmationService confirmationService = getConfirmationService();
        if (confirmationService == null) {
            return;
        }
        try {
            confirmationService.acceptRequest(requestId, pin);
        } catch (ConfirmationServiceException e1) {
            Log.e(LOG_TAG, "Failed to accept end user confirmation request", e1);
        }
    }

    private static void declineRequest(String requestId, String pin) {
        ConfirmationService confirmationService = getConfirmationService();
        if (confirmationService == null) {
            return;
        }
        try {
            confirmationService.declineRequest(requestId, pin);
        } catch (ConfirmationServiceException e1) {
            Log.e(LOG_TAG, "Failed to decline end user confirmation request", e1);
        }
    }

    /**
     * Used on timeout: it drops the request without sending an answer, so no pin is needed.
     */
    private static void removeRequest(String requestId) {
        ConfirmationService confirmationService = getConfirmationService();
        if (confirmationService == null) {
            return;
        }
        confirmationService.removeRequest(requestId);
    }

    /**
     * Walks ServiceEngines, RcsEngine and ImsModule in that order and returns null at the first
     * missing link.
     */
    private static ConfirmationService getConfirmationService() {
        ConfirmationService result = null;
        ServiceEngines serviceEngines = ServiceEngines.getInstance();
        if (serviceEngines == null) {
            return result;
        }
        RcsEngine rcsEngine = serviceEngines.getRcsEngine();
        if (rcsEngine == null) {
            return result;
        }
        ImsModule imsModule = rcsEngine.getImsModule();
        if (imsModule != null) {
            result = imsModule.getService(ConfirmationService.class);
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored before any extras are read.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if ("st.jibe.intent.action.endUserConfirmationRequestAccept".equals(action)) {
            // Accept and decline read the same extra keys, and a missing extra is passed on as
            // null.
            String requestId = intent.getStringExtra("jibe.intent.extra.requestId");
            String pin = intent.getStringExtra("jibe.intent.extra.pin");
            acceptRequest(requestId, pin);                
        } else if("st.jibe.intent.action.endUserConfirmationRequestDecline".equals(action)) {
            String requestId = intent.getStringExtra("jibe.intent.extra.requestId");
            String pin = intent.getStringExtra("jibe.intent.extra.pin");
            declineRequest(requestId, pin);
        } else if("st.jibe.intent.action.endUserConfirmationRequestTimeout".equals(action)) {
            // A timeout needs only the request id.
            String requestId = intent.getStringExtra("jibe.intent.extra.requestId");
            removeRequest(requestId);
        }
    }
}
