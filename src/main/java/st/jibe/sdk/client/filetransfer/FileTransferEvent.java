/*
 * Adds helpers that pack a progress pair into one info long and unpack it.
 */
package st.jibe.sdk.client.filetransfer;

import st.jibe.sdk.client.events.Event;

/**
 * A file transfer event; the source is the transfer's session id. A progress event (20012)
 * carries the bytes done and the total packed into its info: the total in the high 32 bits, the
 * bytes done in the low 32 bits.
 */
public class FileTransferEvent extends Event {

    public FileTransferEvent(int type, long sessionId, long info) {
        super(type, sessionId, info);
    }

    /**
     * Packs a progress into an info value, e.g. 250 of 1000 bytes.
     */
    public static long createInfo(long current, long total) {
        // Example: createInfo(250, 1000) gives 1000 shifted 32 bits left, ORed with 250; getTotal
        // returns 1000 and getCurrent returns 250.
        return (total << 32) | (current & 0xFFFFFFFFL);
    }

    public static long getTotal(long info) {
        // The unsigned shift returns the high 32 bits without sign extension.
        return info >>> 32;
    }

    public static long getCurrent(long info) {
        return info & 0xFFFFFFFFL;
    }
}
