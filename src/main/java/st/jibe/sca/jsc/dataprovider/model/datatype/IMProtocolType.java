/*
 * Lists instant-messaging protocols by integer id, and fromId turns a stored id back into a
 * constant.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

public enum IMProtocolType {
    /**
     * Here CUSTOM is -1, unlike the sub-type enums where it is 0, and the named protocols run from
     * 0 to 8.
     */
    CUSTOM(-1),
    AIM(0),
    MSN(1),
    YAHOO(2),
    SKYPE(3),
    QQ(4),
    GOOGLE_TALK(5),
    ICQ(6),
    JABBER(7),
    NET_MEETING(8),
    ;
    
    private int id;
    
    private IMProtocolType(int id) {
        this.id = id;
    }
    
    /**
     * @return the id
     */
    public final int getId() {
        return id;
    }
    
    static public IMProtocolType fromId(int id) {
        for (IMProtocolType type : IMProtocolType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // Gives null for any id outside -1 to 8.
        return null;
    }

}
