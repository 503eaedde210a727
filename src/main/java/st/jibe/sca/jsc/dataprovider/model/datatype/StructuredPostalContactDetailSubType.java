package st.jibe.sca.jsc.dataprovider.model.datatype;

import st.jibe.sca.R;

/**
 * Lists postal address sub-types with integer ids and label string resources, and maps stored ids
 * back to constants.
 */
public enum StructuredPostalContactDetailSubType {
    /**
     * CUSTOM carries resource 0 instead of a label string.
     */
    CUSTOM(0, 0),
    /**
     * HOME, WORK and OTHER use the same shared contact_detail_type labels as the email and IM
     * sub-types.
     */
    HOME(1, R.string.contact_detail_type_home),
    WORK(2, R.string.contact_detail_type_work),
    OTHER(3, R.string.contact_detail_type_other),
    ;
    
    private int mId;
    private int mLabelResId;
    
    private StructuredPostalContactDetailSubType(int id, int labelResId) {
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

    public static StructuredPostalContactDetailSubType fromId(int id) {
        for (StructuredPostalContactDetailSubType type : StructuredPostalContactDetailSubType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // Any id outside 0 to 3, for example 4, gives null, so callers must check the result.
        return null;
    }
}
