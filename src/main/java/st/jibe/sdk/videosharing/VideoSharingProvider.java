/*
 * Defines what a video sharing back end must offer the engine: session actions and media queries
 * keyed by a session id the engine supplies, plus string service properties looked up by key.
 */
package st.jibe.sdk.videosharing;

import st.jibe.sdk.client.session.Media;
import st.jibe.sdk.client.videosharing.VideoSharingResult;

public interface VideoSharingProvider {

    VideoSharingResult shareSession(long sessionId, String contact, Media media);

    VideoSharingResult acceptSession(long sessionId, Media media);

    VideoSharingResult updateSession(long sessionId, Media media);

    VideoSharingResult terminateSession(long sessionId);

    Media[] getLocalMedia(long sessionId);

    Media[] getRemoteMedia(long sessionId);

    String getServiceProperty(String key);
}
