/*
 * Wraps the Binder video-sharing service for app code and keeps local media sessions in step with
 * it. Outgoing and incoming shares build a VideoSharingSession, pass its primary Media to the
 * service and register the session in a static map under the service's session id. One static
 * observer, installed when the service connects, looks up that map to forward each event to its
 * session. The listener removes a session and calls releaseDreamVideo when it ends, or asks the
 * service to terminate it on error. The map is shared by all instances, and every access is
 * synchronized on the map.
 */
package st.jibe.sdk.client.videosharing;

import android.content.Context;
import android.os.RemoteException;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.brasavik.rcs.platform.network.AndroidNetworkFactory;
import com.brasavik.rcs.platform.network.NetworkFactory;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.session.Media;
import st.jibe.sdk.client.session.rtp.RtpMedia;
import st.jibe.sdk.client.video.CameraMediaSource;
import st.jibe.sdk.client.video.CameraPreview;
import st.jibe.sdk.client.videosharing.session.VideoSharingListener;
import st.jibe.sdk.client.videosharing.session.VideoSharingSession;

public class VideoSharingService extends JibeService<IVideoSharing> {
    private static final String TAG = VideoSharingService.class.getCanonicalName();
    // Local sessions keyed by their session id
    private static LongSparseArray<VideoSharingSession> sessions = new LongSparseArray<>();
    /**
     * One observer serves all instances. It reads only the static map, so it can be built in the
     * static block before any service exists.
     */
    private static final IVideoSharingObserver observer;
    /**
     * Per instance because the error path needs this instance to reach the service; the ended path
     * touches only static state.
     */
    private VideoSharingListener sessionListener = new VideoSharingListener() {
        @Override
        public final void onSessionEnded(VideoSharingSession videoSharingSession) {
            Log.w(VideoSharingService.TAG, "Video sharing session terminated: " + videoSharingSession);
            VideoSharingService.cleanupSession(videoSharingSession);
        }

        @Override
        public final void onSessionError(VideoSharingSession videoSharingSession) {
            Log.w(VideoSharingService.TAG, "Error while initializing the video sharing session: " + videoSharingSession);
            VideoSharingService.this.terminateStaleSession(videoSharingSession);
        }
    };

    static {
        // Make sure a network factory is loaded before the service is used
        if (NetworkFactory.getFactory() == null) {
            // Any failure is logged and swallowed, so class initialization continues even if the
            // factory cannot be loaded.
            try {
                NetworkFactory.loadFactory(AndroidNetworkFactory.class.getName());
            } catch (Throwable throwable) {
                Log.e(TAG, "Error while loading networkfactory: " + throwable.getMessage(), throwable);
            }
        }
        // Forwards service events to the local session they belong to
        observer = new IVideoSharingObserver.Stub() {
            public final boolean videoSharingEvent(Event event) throws RemoteException {
                // The event's source serves as the session id key into the map.
                long source = event.getSource();
                VideoSharingSession videoSharingSession;
                // The lock is held only for the lookup, so the session's handler runs without
                // blocking other users of the map.
                synchronized (VideoSharingService.sessions) {
                    videoSharingSession = (VideoSharingSession) VideoSharingService.sessions.get(source);
                }
                if (videoSharingSession == null) {
                    Log.w(VideoSharingService.TAG, "No session found for id: " + source);
                    // Events for ids with no local session get true back, for example ones sent
                    // before registration or after cleanup.
                    return true;
                }
                return videoSharingSession.onSessionEvent(event);
            }
        };
    }

    public VideoSharingService(Context context, JibeServiceListener jibeServiceListener) {
        super(IVideoSharing.class, context, jibeServiceListener);
    }

    public long[] getActiveSessions() throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().getActiveSessions();
        } catch (RemoteException e) {
            Log.e(TAG, "Error getting active sessions: " + e.getMessage());
            throw new JibeServiceException("Error getting active sessions: " + e.getMessage());
        }
    }

    public VideoSharingResult shareLiveVideo(String remoteUserId, CameraMediaSource cameraMediaSource) throws JibeServiceException {
        // Rejects a null remote id before any service call is made.
        if (remoteUserId == null) {
            throw new IllegalArgumentException("remoteUserId MUST NOT be null");
        }
        checkConnected();
        VideoSharingSession videoSharingSession;
        try {
            // The service's property string decides encryption. parseBoolean gives true only for
            // "true", ignoring case, so a null or any other value yields a non-secure session.
            boolean secureSession = Boolean.parseBoolean(getServiceInterface().getVideoSharingServiceProperty("property_secure_session"));
            videoSharingSession = new VideoSharingSession(this.context, getServiceInterface(), sessionListener, cameraMediaSource, secureSession);
        } catch (Exception e) {
            // Setup failures come back as a result with session id 0 and code 1 instead of an
            // exception.
            return new VideoSharingResult(0, 1, e.getMessage());
        }
        try {
            videoSharingSession.prepareOutgoingMedia();
            Media primaryMedia = videoSharingSession.getPrimaryMedia();
            VideoSharingResult shareLiveVideo = getServiceInterface().shareLiveVideo(remoteUserId, primaryMedia);
            // The session is registered only once the service has assigned an id. On failure its
            // media is released and the failed result goes back to the caller unchanged.
            if (shareLiveVideo.succeeded()) {
                videoSharingSession.setSessionId(shareLiveVideo.getSessionId());
                synchronized (sessions) {
                    sessions.put(shareLiveVideo.getSessionId(), videoSharingSession);
                }
            } else {
                videoSharingSession.releaseDreamVideo();
            }
            return shareLiveVideo;
        } catch (Exception e) {
            // Any error after setup, including a remote one, is rethrown as JibeServiceException.
            Log.e(TAG, "Error while sharing live video: " + e.getMessage(), e);
            throw new JibeServiceException("Error while sharing live video: " + e.getMessage());
        }
    }

    public VideoSharingResult acceptVideoSharingSession(long sessionId, CameraPreview cameraPreview) throws JibeServiceException {
        checkConnected();
        try {
            // Only the first remote Media is used to set up the incoming stream.
            Media[] remoteMedia = getServiceInterface().getRemoteMedia(sessionId);
            RtpMedia rtpMedia = new RtpMedia(remoteMedia[0]);
            try {
                VideoSharingSession videoSharingSession = new VideoSharingSession(this.context, getServiceInterface(), this.sessionListener, cameraPreview);
                videoSharingSession.setSessionId(sessionId);
                videoSharingSession.acceptIncomingMedia(rtpMedia);
                // Registered before the accept call, so events the service sends for this id
                // during acceptance already find the session. It is removed again, and its media
                // released, if acceptance fails.
                synchronized (sessions) {
                    sessions.put(sessionId, videoSharingSession);
                }
                Media primaryMedia = videoSharingSession.getPrimaryMedia();
                VideoSharingResult acceptVideoSharingSession = getServiceInterface().acceptVideoSharingSession(sessionId, primaryMedia);
                if (acceptVideoSharingSession.succeeded()) {
                    return acceptVideoSharingSession;
                }
                synchronized (sessions) {
                    sessions.delete(sessionId);
                }
                videoSharingSession.releaseDreamVideo();
                return acceptVideoSharingSession;
            } catch (Exception e) {
                Log.e(TAG, "Error while accepting video: " + e.getMessage(), e);
                throw new JibeServiceException("Error while accpeting live video " + e.getMessage());
            }
        } catch (RemoteException e) {
            // Only a RemoteException from getRemoteMedia reaches here, returned as code 1 with the
            // given id. The inner catch turns later failures into a thrown JibeServiceException
            // instead.
            return new VideoSharingResult(sessionId, 1, e.getMessage());
        }
    }

    public VideoSharingResult terminateVideoSharingSession(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            // Only asks the service. The local map entry is removed in cleanupSession when the
            // listener's onSessionEnded runs.
            VideoSharingResult terminateVideoSharingSession = getServiceInterface().terminateVideoSharingSession(sessionId);
            return terminateVideoSharingSession;
        } catch (Exception e) {
            Log.e(TAG, "Error while terminating video sharing session: " + e.getMessage());
            throw new JibeServiceException("Error while rejecting live video " + e.getMessage());
        }
    }

    public int getVideoQualityLevel(long sessionId) throws JibeServiceException {
        checkConnected();
        VideoSharingSession videoSharingSession;
        synchronized (sessions) {
            videoSharingSession = sessions.get(sessionId);
        }
        if (videoSharingSession != null) {
            return videoSharingSession.getQualityLevel();
        }
        // Returns -1 when no local session has this id, for example after cleanup or for an id
        // registered by no call here.
        return -1;
    }

    @Override
    protected final void onServiceConnected(String serviceName) {
        if (VideoSharingService.class.getName().equals(serviceName)) {
            try {
                getServiceInterface().setVideosharingObserver(observer);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not set videosharing observer: " + e.getMessage(), e);
            }
        }
        super.onServiceConnected(serviceName);
    }

    /**
     * Reached from the listener's error path. A failed terminate is only logged, so the listener
     * callback does not throw.
     */
    private void terminateStaleSession(VideoSharingSession videoSharingSession) {
        try {
            terminateVideoSharingSession(videoSharingSession.getSessionId());
        } catch (JibeServiceException e) {
            Log.w(TAG, "Unable to terminate stale session: " + videoSharingSession);
        }
    }

    /**
     * Removes the entry under the session's current id, then releases its media.
     */
    private static void cleanupSession(VideoSharingSession videoSharingSession) {
        synchronized (sessions) {
            sessions.delete(videoSharingSession.getSessionId());
        }
        videoSharingSession.releaseDreamVideo();
    }
}
