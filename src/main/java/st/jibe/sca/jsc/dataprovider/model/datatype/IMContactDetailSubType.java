/*
 * Maps integer ids for instant-messaging sub-types to constants that each carry a label string
 * resource. fromId is the only public member.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

import st.jibe.sca.R;

/**
 * Instant messaging related contact detail types.
 * 
 */
public enum IMContactDetailSubType {
    CUSTOM(0, 0),
    HOME(1, R.string.contact_detail_type_home),
    WORK(2, R.string.contact_detail_type_work),
    OTHER(3, R.string.contact_detail_type_other),
    ;
    
    private int mId;
    private int mLabelResId;
    
    private IMContactDetailSubType(int id, int labelResId) {
        this.mId = id;
        this.mLabelResId = labelResId;
    }
    
    /**
     * This is private, so only fromId reads the id.
     */
    private int getId() {
        return mId;
    }
    
    static public IMContactDetailSubType fromId(int id) {
        for (IMContactDetailSubType type : IMContactDetailSubType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // Gives null for any id other than 0 to 3.
        return null;
    }
}
