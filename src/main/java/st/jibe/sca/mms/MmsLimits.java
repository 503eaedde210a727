/*
 * Gives media checks the carrier's MMS size limit from MmsConfig, widened to long.
 */
package st.jibe.sca.mms;

/**
 * The size limits that media sent by MMS must keep.
 */
public final class MmsLimits {

    private MmsLimits() {
    }

    /** The largest MMS the carrier takes, in bytes. */
    public static long getMaxMessageSize() {
        return MmsConfig.getMaxMessageSize();
    }
}
