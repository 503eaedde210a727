/*
 * Maps organization sub-type ids 0 to 2 to constants through a linear search in fromId.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

public enum OrgContactDetailSubType {
    CUSTOM(0),
    WORK(1),
    OTHER(2),
    ;
    
    private int mId;
    private int mLabelResId;
    
    private OrgContactDetailSubType(int id) {
        this.mId = id;
    }
    
    /**
     * Private, so only fromId reads it.
     */
    private int getId() {
        return mId;
    }

    static public OrgContactDetailSubType fromId(int id) {
        for (OrgContactDetailSubType type : OrgContactDetailSubType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // Any id other than 0, 1 or 2 gives null.
        return null;
    }

}
