/*
 * Exposes video sharing through a binder stub and routes each call to a registered
 * VideoSharingProvider, using a ProviderRegistry that maps session ids to providers. Outgoing
 * shares draw a fresh id and use the first registered provider, and the id is bound to that
 * provider only when the result succeeds. Later accept, update, terminate and media calls look the
 * provider up by id. Providers report events back through notifyVideoSharingOberver, which
 * forwards them to the single client observer if one is set.
 */
package st.jibe.sdk.videosharing;

import android.os.RemoteException;
import android.util.Log;

import st.jibe.sdk.client.session.Media;
import st.jibe.sdk.client.videosharing.IVideoSharing;
import st.jibe.sdk.client.videosharing.IVideoSharingObserver;
import st.jibe.sdk.client.videosharing.VideoSharingEvent;
import st.jibe.sdk.client.videosharing.VideoSharingResult;
import st.jibe.sdk.service.ProviderRegistry;
import st.jibe.sdk.service.SessionRegistry;

public class VideoSharingEngine extends
        IVideoSharing.Stub implements SessionRegistry<VideoSharingProvider> {

    private static final String TAG = VideoSharingEngine.class.getCanonicalName();

    // Video sharing operation provider
    private ProviderRegistry<VideoSharingProvider> providers;

    /**
     * Observer for video sharing events.
     */
    private IVideoSharingObserver observer;

    public VideoSharingEngine() {
        providers = new ProviderRegistry<>();
    }

    @Override
    public Media[] getLocalMedia(long sessionId) throws RemoteException {
        // Returns null if the session id is unknown.
        VideoSharingProvider provider = providers.getProvider(sessionId);
        // Delegates to whichever provider is bound to this id, so media for different sessions may
        // come from different providers.
        return provider == null ? null : provider.getLocalMedia(sessionId);
    }

    @Override
    public Media[] getRemoteMedia(long sessionId) throws RemoteException {
        // Returns null if the session id is unknown.
        VideoSharingProvider provider = providers.getProvider(sessionId);
        return provider == null ? null : provider.getRemoteMedia(sessionId);
    }

    @Override
    public VideoSharingResult shareLiveVideo(String contact, Media media) throws RemoteException {

        // The id is drawn before any check so that every failure result below can carry it.
        long sessionId = ProviderRegistry.generateSessionId();

        try {

            // Only the first registered provider is tried; with none registered the call fails
            // with code 2 and no message.
            VideoSharingProvider provider = providers.getFirstProvider();

            if (provider == null) {
                return VideoSharingResult.createFailure(sessionId, 2, null);
            }

            // The provider receives the engine's id and stores its own session under it before the
            // engine binds the id.
            VideoSharingResult result = provider.shareSession(sessionId, contact, media);

            // Binding only after success means an id whose share failed is never bound to a
            // provider.
            if (result.succeeded()) {
                providers.bindSession(sessionId, provider);
            }

            return result;

        } catch (Exception ex) {
            // Any exception from the provider becomes a code 1 failure carrying the exception
            // message, so the binder caller gets a result instead of a thrown exception.
            Log.e(TAG, "Error while sharing video: " + ex.getMessage(), ex);
            return VideoSharingResult.createFailure(sessionId, 1, ex.getMessage());
        }
    }

    @Override
    public VideoSharingResult acceptVideoSharingSession(long sessionId, Media media)
            throws RemoteException {

        try {

            VideoSharingProvider provider = providers.getProvider(sessionId);

            if (provider == null) {
                // An id with no bound provider yields failure code 9, the same value update and
                // terminate use.
                return VideoSharingResult.createFailure(sessionId, 9, null);
            }

            // The provider's returned result is not used here; success is reported whenever this
            // call returns without throwing.
            provider.acceptSession(sessionId, media);

            return VideoSharingResult.createSuccess(sessionId);

        } catch (Exception ex) {
            Log.e(TAG, "Error while accepting video: " + ex.getMessage(), ex);
            return VideoSharingResult.createFailure(sessionId, 1, ex.getMessage());
        }
    }

    @Override
    public VideoSharingResult updateVideoSharingSession(long sessionId, Media media) {

        try {

            VideoSharingProvider provider = providers.getProvider(sessionId);

            if (provider == null) {
                return VideoSharingResult.createFailure(sessionId, 9, null);
            }

            // Unlike accept and terminate, update hands the provider's own result straight back to
            // the caller.
            return provider.updateSession(sessionId, media);

        } catch (Exception ex) {
            Log.e(TAG, "Error while updating video: " + ex.getMessage(), ex);
            return VideoSharingResult.createFailure(sessionId, 1, ex.getMessage());
        }
    }

    @Override
    public VideoSharingResult terminateVideoSharingSession(long sessionId) throws RemoteException {

        try {

            VideoSharingProvider provider = providers.getProvider(sessionId);

            if (provider == null) {
                return VideoSharingResult.createFailure(sessionId, 9, null);
            }

            provider.terminateSession(sessionId);

            return VideoSharingResult.createSuccess(sessionId);

        } catch (Exception ex) {
            Log.e(TAG, "Error while terminating video: " + ex.getMessage(), ex);
            return VideoSharingResult.createFailure(sessionId, 1, ex.getMessage());
        }
    }

    @Override
    public void setVideosharingObserver(IVideoSharingObserver observer) {
        // Replaces any earlier observer; passing null turns forwarding off, so each event falls
        // back to its defaultValue.
        this.observer = observer;
    }

    /**
     * @return the observer's answer, or defaultValue if there is no observer or the call failed
     */
    public boolean notifyVideoSharingOberver(VideoSharingEvent event, boolean defaultValue) {

        // VideoSharingSessionProvider passes true as defaultValue, so with no observer its events
        // still go on to the EventBus.
        boolean consumed = defaultValue;

        if (observer != null) {

            try {
                consumed = observer.videoSharingEvent(event);

            } catch (RemoteException ex) {
                Log.e(TAG, "Error while calling observer: " + ex.getMessage(), ex);
                // Dropping the observer after one failed remote call means every later event uses
                // defaultValue until setVideosharingObserver is called again.
                observer = null;
            }
        }

        return consumed;
    }

    @Override
    public String getVideoSharingServiceProperty(String key) {

        // Properties come from the first registered provider only; the result is null when none is
        // registered or that provider returns null.
        VideoSharingProvider provider = providers.getFirstProvider();

        return provider == null ? null : provider.getServiceProperty(key);
    }

    public void registerProvider(VideoSharingProvider provider) {
        providers.addProvider(provider);
    }

    public void unregisterProvider(VideoSharingProvider provider) {
        providers.removeProvider(provider);
    }

    /**
     * Used by providers for sessions that did not start through shareLiveVideo, such as incoming
     * invitations; the returned id is the one later engine calls must use.
     */
    public long registerSession(VideoSharingProvider provider) {
        return providers.registerSession(provider);
    }

    @Override
    public void unregisterSession(long sessionId) {
        // Called by the session provider's listener when a session ends, fails, is aborted,
        // canceled or rejected.
        providers.unregisterSession(sessionId);
    }

    @Override
    public long[] getActiveSessions() {
        return providers.getSessionIds();
    }
}
