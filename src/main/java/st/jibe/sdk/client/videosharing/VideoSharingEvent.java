/*
 * Declares the type codes for video-sharing session events and passes type, source and timestamp
 * straight to SessionEvent.
 */
package st.jibe.sdk.client.videosharing;

import st.jibe.sdk.client.events.SessionEvent;

public class VideoSharingEvent extends SessionEvent {
    /**
     * The codes are not listed in value order: 30001 to 30003 cover starting, 30004 and 30005
     * termination, and 30006 to 30009 updates.
     */
    public static final int VIDEOSHARING_STARTED = 30002;
    public static final int VIDEOSHARING_STARTING = 30001;
    public static final int VIDEOSHARING_START_FAILED = 30003;
    public static final int VIDEOSHARING_TERMINATED = 30005;
    public static final int VIDEOSHARING_TERMINATING = 30004;
    public static final int VIDEOSHARING_UPDATED = 30008;
    public static final int VIDEOSHARING_UPDATE_FAILED = 30009;
    public static final int VIDEOSHARING_UPDATE_RECEIVED = 30006;
    public static final int VIDEOSHARING_UPDATING = 30007;

    public VideoSharingEvent(int type, long source, long timestamp) {
        super(type, source, timestamp);
    }
}
