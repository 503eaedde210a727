/*
 * Forwards a capabilities refresh to the engine's IContactsManagement binder after checkConnected.
 * A RemoteException is logged and then wrapped in JibeServiceException.
 */
package st.jibe.sdk.client.contacts;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;

/**
 * Client wrapper around IContactsManagement.
 */
public class ContactsService extends JibeService<IContactsManagement> {

    private static final String TAG = ContactsService.class.getCanonicalName();

    public ContactsService(Context context, JibeServiceListener listener) {
        super(IContactsManagement.class, context, listener);
    }

    /**
     * Asks the engine for fresh capabilities of the contact; they arrive as a
     * CapabilitiesUpdateEvent (code 40013) whose source is the result's request id.
     */
    public ContactsServiceResult refreshCapabilities(String contact) throws JibeServiceException {
        checkConnected();
        try {
            // A non-zero code is returned, not thrown, so check succeeded before waiting for the
            // matching CapabilitiesUpdateEvent.
            return getServiceInterface().refreshCapabilities(contact);
        } catch (RemoteException e) {
            // The logged and the thrown text are the same, ending with the RemoteException's
            // message.
            Log.e(TAG, "Error while refreshing capabilities: " + e.getMessage());
            throw new JibeServiceException("Error while refreshing capabilities: " + e.getMessage(), e);
        }
    }
}
