/*
 * Lists the kinds of contact detail, each tied to a fixed integer id kept in a private field.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

public enum ContactDetailType {
    UNKNOWN(0),
    EMAIL(1),
    PHONE(2),
    STRUCTURED_POSTAL(3),
    EVENT(4),
    GROUP_MEMBERSHIP(5),
    IM(6),
    NICKNAME(7),
    NOTE(8),
    ORGANIZATION(9),
    PHOTO(10),
    RELATION(11),
    STRUCTURED_NAME(12),
    WEBSITE(13),
    PROFILE_INFO(14),
    HEADLINE(15),
    INDUSTRY(16),
    LOCATION(17),
    /**
     * No constant uses ids 18 and 19, so INTERESTS is 20 and DEVICE is 21.
     */
    INTERESTS(20),
    DEVICE(21),
    ;
    
    private int id;
    
    private ContactDetailType(int id) {
        this.id = id;
    }
}
