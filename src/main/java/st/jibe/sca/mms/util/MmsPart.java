/*
 * An immutable pair of an int type and a string content; the constants are the recognised type
 * values, and toString prints both for logging.
 */
package st.jibe.sca.mms.util;

/**
 * A report that one recipient of a sent MMS gave about it: read (1), received (2), or deleted
 * without being read (3), with the recipient's address as content. Other reports (expired,
 * rejected) have type 0.
 */
public final class MmsPart {

    /**
     * The constructor does not check partType against these constants, so any int is kept as
     * given.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_READ = 1;
    public static final int TYPE_RECEIVED = 2;
    public static final int TYPE_DELETED_UNREAD = 3;

    private final int partType;
    private final String content;

    public MmsPart(int partType, String content) {
        this.partType = partType;
        this.content = content;
    }

    public int getPartType() {
        return partType;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MmsPart[" + partType + ", " + content + "]";
    }
}
