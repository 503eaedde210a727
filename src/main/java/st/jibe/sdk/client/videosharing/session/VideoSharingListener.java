/*
 * Callbacks through which a video sharing session reports its closing or a failed media start.
 */
package st.jibe.sdk.client.videosharing.session;

public interface VideoSharingListener {
	void onSessionEnded(VideoSharingSession videoSharingSession);

	void onSessionError(VideoSharingSession videoSharingSession);
}
