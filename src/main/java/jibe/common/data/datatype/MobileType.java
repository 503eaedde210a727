/*
 * Pairs each packet kind with its one-byte wire code. fromCode scans the constants in declaration
 * order, so codes must stay unique, or only the first matching constant is ever returned.
 */
package jibe.common.data.datatype;

/**
 * The kind of a {@link jibe.common.data.model.Packet}, written as one byte on the wire.
 */
public enum MobileType {
    HEARTBEAT((byte) 1),
    JIBEON_REFERRAL_URL_GET((byte) 2),
    ;

    private final byte code;

    private MobileType(byte code) {
        this.code = code;
    }

    public final byte getCode() {
        return code;
    }

    /**
     * @return the type written as this code, or null for a code that no type has
     */
    public static MobileType fromCode(byte code) {
        for (MobileType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
