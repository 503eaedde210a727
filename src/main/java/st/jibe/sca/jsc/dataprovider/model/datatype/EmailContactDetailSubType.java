/*
 * Lists the email sub-types, each pairing an integer id with a string resource for its display
 * label. fromId maps a stored id back to its constant by scanning values() in order.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

import st.jibe.sca.R;

public enum EmailContactDetailSubType {
    /**
     * CUSTOM's label resource is 0, not a string resource, so its label text has to come from
     * somewhere else.
     */
    CUSTOM(0, 0),
    HOME(1, R.string.contact_detail_type_home),
    WORK(2, R.string.contact_detail_type_work),
    OTHER(3, R.string.contact_detail_type_other),
    MOBILE(4, R.string.email_type_mobile),
    ;
    
    private int mId;
    private int mLabelResId;
    
    private EmailContactDetailSubType(int id, int labelResId) {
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

    public static EmailContactDetailSubType fromId(int id) {
        for (EmailContactDetailSubType type : EmailContactDetailSubType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // Any id outside 0 to 4, such as 7, gives null, so callers must check the result.
        return null;
    }
}
