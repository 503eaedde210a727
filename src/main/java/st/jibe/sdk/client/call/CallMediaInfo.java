/*
 * Maps kinds of call media change to the bit flags in CallEvent and back, and works out which
 * changes happened between two snapshots of a call's media streams. getChanges pairs each current
 * stream with the old stream at the same index. collectChanges then sorts each pair into an added
 * stream, a removed stream or a direction change, adding the matching constants to one shared
 * EnumSet. toBitmask turns such a set into an int flag word, and fromBitmask reverses it.
 */
package st.jibe.sdk.client.call;

import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;

import java.util.EnumSet;
import java.util.Set;

import st.jibe.sdk.client.session.Media;

public enum CallMediaInfo {

    // Send video added
    SEND_VIDEO_ADDED(CallEvent.INFO_ADD_VIDEO_SEND),

    // Send audio added
    SEND_AUDIO_ADDED(CallEvent.INFO_ADD_AUDIO_SEND),

    // Send video removed
    SEND_VIDEO_REMOVED(CallEvent.INFO_REMOVE_VIDEO_SEND),

    // Send audio removed
    SEND_AUDIO_REMOVED(CallEvent.INFO_REMOVE_AUDIO_SEND),

    // Receive video added
    RECEIVE_VIDEO_ADDED(CallEvent.INFO_ADD_VIDEO_RECEIVE),

    // Receive audio added
    RECEIVE_AUDIO_ADDED(CallEvent.INFO_ADD_AUDIO_RECEIVE),

    // Receive video removed
    RECEIVE_VIDEO_REMOVED(CallEvent.INFO_REMOVE_VIDEO_RECEIVE),

    // Receive audio removed
    RECEIVE_AUDIO_REMOVED(CallEvent.INFO_REMOVE_AUDIO_RECEIVE),

    // Video stream changed
    VIDEO_CHANGED(CallEvent.INFO_VIDEO_CHANGE),

    // Audio stream changed
    AUDIO_CHANGED(CallEvent.INFO_AUDIO_CHANGE);

    /**
     * Holds one of the CallEvent.INFO_* powers of two, so each constant owns a single bit.
     */
    private final int mFlag;

    CallMediaInfo(int flag) {
        mFlag = flag;
    }

    /**
     * ORs each member's flag together; an empty set gives 0, and {SEND_VIDEO_ADDED,
     * SEND_AUDIO_ADDED} gives 1 | 32 = 33.
     */
    public static int toBitmask(Set<CallMediaInfo> infos) {
        int flag = 0;

        for (CallMediaInfo info : infos) {
            flag |= info.mFlag;
        }
        return flag;
    }

    /**
     * A constant is included when its bit is set in value, and bits matching no flag are ignored;
     * for example 33 yields SEND_VIDEO_ADDED and SEND_AUDIO_ADDED, and 0 yields an empty set.
     */
    public static Set<CallMediaInfo> fromBitmask(long value) {
        Set<CallMediaInfo> infos = EnumSet.noneOf(CallMediaInfo.class);

        CallMediaInfo[] data = CallMediaInfo.values();

        for (int i = 0; i < data.length; i++) {
            if ((data[i].mFlag & value) == data[i].mFlag) {
                infos.add(data[i]);
            }
        }

        return infos;
    }

    /**
     * Streams are matched by position, so a current stream beyond the end of oldMedia is reported
     * as newly added in every direction it now uses.
     */
    public static Set<CallMediaInfo> getChanges(Media[] oldMedia, Media[] currentMedia) {
        Set<CallMediaInfo> infos = EnumSet.noneOf(CallMediaInfo.class);

        for (int i = 0; i < currentMedia.length; i++) {
            if (i < oldMedia.length) {
                collectChanges(infos, oldMedia[i], currentMedia[i]);
            } else {
                collectChanges(infos, null, currentMedia[i]);
            }
        }

        return infos;
    }

    /**
     * The checks run in order and each returns early: no old stream, port rejected then valid,
     * port valid then rejected, and finally a direction comparison.
     */
    private static void collectChanges(Set<CallMediaInfo> infos, Media oldMedia, Media currentMedia) {

        // Every media type other than VIDEO is reported with the audio constants.
        boolean isVideo = (currentMedia.getType() == MediaDescription.MediaType.VIDEO);

        if (oldMedia == null) {
            // new stream added

            if (currentMedia.isReceiving()) {
                infos.add(isVideo ? RECEIVE_VIDEO_ADDED : RECEIVE_AUDIO_ADDED);
            }

            if (currentMedia.isSending()) {
                infos.add(isVideo ? SEND_VIDEO_ADDED : SEND_AUDIO_ADDED);
            }

            return;
        }

        // A stream whose local port was rejected and is now valid counts as added, using the
        // current stream's directions.
        if (oldMedia.isLocalPortReject() && currentMedia.isLocalPortValid()) {
            // new stream added

            if (currentMedia.isReceiving()) {
                infos.add(isVideo ? RECEIVE_VIDEO_ADDED : RECEIVE_AUDIO_ADDED);
            }

            if (currentMedia.isSending()) {
                infos.add(isVideo ? SEND_VIDEO_ADDED : SEND_AUDIO_ADDED);
            }

            return;
        }

        // The opposite transition counts as removed, using the old stream's directions because the
        // current one is rejected.
        if (oldMedia.isLocalPortValid() && currentMedia.isLocalPortReject()) {
            // stream removed

            if (oldMedia.isReceiving()) {
                infos.add(isVideo ? RECEIVE_VIDEO_REMOVED : RECEIVE_AUDIO_REMOVED);
            }

            if (oldMedia.isSending()) {
                infos.add(isVideo ? SEND_VIDEO_REMOVED : SEND_AUDIO_REMOVED);
            }

            return;
        }

        // With the port state unchanged, a direction kept from before adds nothing, a direction
        // lost is reported removed, and a direction gained is reported added.
        switch (oldMedia.getDirection()) {

            case RECEIVE_ONLY:
                if (currentMedia.isReceiving() == false) {
                    infos.add(isVideo ? RECEIVE_VIDEO_REMOVED : RECEIVE_AUDIO_REMOVED);
                }

                if (currentMedia.isSending()) {
                    infos.add(isVideo ? SEND_VIDEO_ADDED : SEND_AUDIO_ADDED);
                }
                break;

            case SEND_RECEIVE:
                if (currentMedia.isSending() == false) {
                    infos.add(isVideo ? SEND_VIDEO_REMOVED : SEND_AUDIO_REMOVED);
                }
                if (currentMedia.isReceiving() == false) {
                    infos.add(isVideo ? RECEIVE_VIDEO_REMOVED : RECEIVE_AUDIO_REMOVED);
                }
                break;

            case SEND_ONLY:
                if (currentMedia.isSending() == false) {
                    infos.add(isVideo ? SEND_VIDEO_REMOVED : SEND_AUDIO_REMOVED);
                }

                if (currentMedia.isReceiving()) {
                    infos.add(isVideo ? RECEIVE_VIDEO_ADDED : RECEIVE_AUDIO_ADDED);
                }
                break;

            // Nothing flowed before, so any direction now active is reported as added.
            case INACTIVE:
                if (currentMedia.isReceiving()) {
                    infos.add(isVideo ? RECEIVE_VIDEO_ADDED : RECEIVE_AUDIO_ADDED);
                }

                if (currentMedia.isSending()) {
                    infos.add(isVideo ? SEND_VIDEO_ADDED : SEND_AUDIO_ADDED);
                }
                break;

            default:
                break;
        }
    }
}
