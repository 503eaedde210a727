/*
 * Lists the event sub-types, each with an integer id and a label string resource, and maps an id
 * back to its constant.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

import st.jibe.sca.R;

public enum EventContactDetailSubType {
    CUSTOM(0, 0),
    ANNIVERSARY(1, R.string.event_type_anniversary),
    /**
     * OTHER shares the generic contact_detail_type_other label with the email, IM and postal
     * sub-types.
     */
    OTHER(2, R.string.contact_detail_type_other),
    BIRTHDAY(3, R.string.event_type_birthday),
    ;
    
    private int mId;
    private int mLabelResId;
    
    private EventContactDetailSubType(int id, int labelResId) {
        this.mId = id;
        this.mLabelResId = labelResId;
    }

    /**
     * @return the id
     */
    public final int getId() {
        return mId;
    }
    
    /**
     * @return the label resource Id
     */
    public final int getLabelResId() {
        return mLabelResId;
    }

    public static EventContactDetailSubType fromId(int id) {
        for (EventContactDetailSubType type : EventContactDetailSubType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // Ids with no constant, such as 4 or -1, give null.
        return null;
    }
}
