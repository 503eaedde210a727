/*
 * Lists the nickname sub-types with integer ids 0 to 5, with no label resources, and looks a
 * constant up by its id.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

public enum NicknameContactDetailSubType {
    CUSTOM(0),
    DEFAULT(1),
    OTHER_NAME(2),
    MAIDEN_NAME(3),
    SHORT_NAME(4),
    INITIALS(5),
    ;
    
    private int id;
    
    private NicknameContactDetailSubType(int id) {
        this.id = id;
    }

    /**
     * @return the id
     */
    public final int getId() {
        return id;
    }

    public static NicknameContactDetailSubType fromId(int id) {
        for (NicknameContactDetailSubType type : NicknameContactDetailSubType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // An id that matches no constant, such as 6, gives null.
        return null;
    }
}
