/*
 * Gives apps the device's IMS registration status from the engine. Both methods check the
 * connection, make one binder call, and turn a RemoteException into a logged JibeServiceException
 * that keeps the cause.
 */
package st.jibe.sdk.client.ims;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;

/**
 * Client wrapper around IImsConnectionTracker: whether, and how, the device is registered for
 * IMS services.
 */
public class ImsConnectionTrackerService extends JibeService<IImsConnectionTracker> {

    private static final String TAG = ImsConnectionTrackerService.class.getCanonicalName();

    public ImsConnectionTrackerService(Context context, JibeServiceListener listener) {
        super(IImsConnectionTracker.class, context, listener);
    }

    public ImsRegistrationState getRegistrationState() throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().getRegistrationState();
        } catch (RemoteException e) {
            Log.e(TAG, "Error while getting registration state: " + e.getMessage());
            throw new JibeServiceException("Error while getting registration state: " + e.getMessage(), e);
        }
    }

    /**
     * Gives only a yes or no answer; getRegistrationState also supplies the event code and any
     * stop reason.
     */
    public boolean isRegistered() throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().isRegistered();
        } catch (RemoteException e) {
            Log.e(TAG, "Error while getting registration: " + e.getMessage());
            throw new JibeServiceException("Error while getting registration: " + e.getMessage(), e);
        }
    }
}
