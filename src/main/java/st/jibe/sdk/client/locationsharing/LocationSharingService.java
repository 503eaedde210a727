/*
 * Lets apps send a location to one contact or to a whole group chat through the engine's location
 * sharing binder. Each call checks the connection, passes its arguments on unchanged, and logs a
 * RemoteException before rethrowing it wrapped with the cause kept.
 */
package st.jibe.sdk.client.locationsharing;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;

/**
 * Client wrapper around ILocationSharing. Every call fails with JibeServiceException when the
 * service is not connected or the binder call fails.
 */
public class LocationSharingService extends JibeService<ILocationSharing> {

    private static final String TAG = LocationSharingService.class.getCanonicalName();

    public LocationSharingService(Context context, JibeServiceListener listener) {
        super(ILocationSharing.class, context, listener);
    }

    public LocationSharingResult pushLocation(String userId, LocationInformation location) throws JibeServiceException {
        checkConnected();
        try {
            // The engine's result is returned as it is. Its session id, and its message id when
            // the share went as a chat message, identify the share.
            return getServiceInterface().pushLocation(userId, location);
        } catch (RemoteException e) {
            // The failure is logged before it is wrapped, so it is recorded even if the caller
            // ignores the exception.
            Log.e(TAG, "Error while pushing location: " + e.getMessage());
            throw new JibeServiceException("Error while pushing location: " + e.getMessage(), e);
        }
    }

    /**
     * Pushes the location to every member of the group chat session.
     *
     * @return one result per member
     */
    public LocationSharingResult[] pushLocationToGroup(long sessionId, LocationInformation location)
            throws JibeServiceException {
        checkConnected();
        try {
            // The engine's array is returned unchanged, with no per-member check here.
            return getServiceInterface().pushLocationToGroup(sessionId, location);
        } catch (RemoteException e) {
            Log.e(TAG, "Error while pushing location to group: " + e.getMessage());
            throw new JibeServiceException("Error while pushing location to group: " + e.getMessage(), e);
        }
    }
}
