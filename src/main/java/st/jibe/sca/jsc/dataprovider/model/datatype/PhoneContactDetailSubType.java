/*
 * Lists the phone number sub-types. Each constant pairs an integer id, running from 0 to 20 with
 * no gaps, with a string resource for its display label. fromId turns a stored id back into its
 * constant.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

import st.jibe.sca.R;

public enum PhoneContactDetailSubType {
    /**
     * CUSTOM has label resource 0 instead of a string, so its label text must be supplied from
     * elsewhere.
     */
    CUSTOM(0, 0),
    HOME(1, R.string.phone_number_type_home),
    MOBILE(2, R.string.phone_number_type_mobile),
    WORK(3, R.string.phone_number_type_work),
    FAX_WORK(4, R.string.phone_number_type_work_fax),
    FAX_HOME(5, R.string.phone_number_type_home_fax),
    PAGER(6, R.string.phone_number_type_pager),
    OTHER(7, R.string.phone_number_type_other),
    CALLBACK(8, R.string.phone_number_type_callback),
    CAR(9, R.string.phone_number_type_car),
    COMPANY_MAIN(10, R.string.phone_number_type_company_main),
    ISDN(11, R.string.phone_number_type_isdn),
    MAIN(12, R.string.phone_number_type_main),
    OTHER_FAX(13, R.string.phone_number_type_other),
    RADIO(14, R.string.phone_number_type_radio),
    TELEX(15, R.string.phone_number_type_telex),
    TTY_TDD(16, R.string.phone_number_type_tty),
    WORK_MOBILE(17, R.string.phone_number_type_work_mobile),
    WORK_PAGER(18, R.string.phone_number_type_work_pager),
    ASSISTANT(19, R.string.phone_number_type_assistant),
    MMS(20, R.string.phone_number_type_mms),
    ;
    
    /**
     * Both fields are set once in the constructor and only read through the getters.
     */
    private int mId;
    private int mLabelResId;
    
    private PhoneContactDetailSubType(int id, int labelResId) {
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

    /**
     * Scans the 21 constants in declaration order and returns the first one whose id matches. The
     * ids here happen to equal the ordinals, but the lookup does not depend on that.
     */
    public static PhoneContactDetailSubType fromId(int id) {
        for (PhoneContactDetailSubType type : PhoneContactDetailSubType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // An unknown id, such as 21, gives null instead of throwing an exception.
        return null;
    }
}
