/*
 * Defines a call event that carries a numeric type, a dialog id and a timestamp, plus constants
 * naming call event types and media-change flags.
 */
package st.jibe.sdk.client.call;

import st.jibe.sdk.client.events.SessionEvent;

public class CallEvent extends SessionEvent {

    /**
     * Call event type codes sit in the 50000 range; the sequence skips 50014 to 50016, and
     * incoming-call events start at 50100.
     */
    public static final int CALL_STARTING = 50001;
    public static final int CALL_STARTED = 50002;
    public static final int CALL_START_FAILED = 50003;
    public static final int CALL_TERMINATING = 50004;
    public static final int CALL_TERMINATED = 50005;
    public static final int CALL_UPDATE_RECEIVED = 50006;
    public static final int CALL_UPDATING = 50007;
    public static final int CALL_UPDATED = 50008;
    public static final int CALL_UPDATE_FAILED = 50009;
    public static final int CALL_HOLDING = 50010;
    public static final int CALL_HOLD = 50011;
    public static final int CALL_RESUMING = 50012;
    public static final int CALL_RESUMED = 50013;
    public static final int CALL_TRANSFERRING = 50017;
    public static final int CALL_TRANSFERRED = 50018;
    public static final int CALL_RECEIVED = 50100;
    public static final int CALL_ALERTING = 50101;

    /**
     * Media change flags are distinct powers of two, so several can be combined in one int, as
     * CallMediaInfo.toBitmask does.
     */
    public static final int INFO_ADD_VIDEO_SEND = 1;
    public static final int INFO_ADD_VIDEO_RECEIVE = 2;
    public static final int INFO_REMOVE_VIDEO_SEND = 4;
    public static final int INFO_REMOVE_VIDEO_RECEIVE = 8;
    public static final int INFO_VIDEO_CHANGE = 16;
    public static final int INFO_ADD_AUDIO_SEND = 32;
    public static final int INFO_ADD_AUDIO_RECEIVE = 64;
    public static final int INFO_REMOVE_AUDIO_SEND = 128;
    public static final int INFO_REMOVE_AUDIO_RECEIVE = 256;
    public static final int INFO_AUDIO_CHANGE = 512;

    /**
     * Passes type, dialog id and timestamp to SessionEvent unchanged.
     */
    public CallEvent(int type, long dialogId, long timestamp) {
        super(type, dialogId, timestamp);
    }
}
