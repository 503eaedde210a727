/*
 * Holds one phone number of a contact as a mutable bean, with its detail type fixed to PHONE by
 * the constructor.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;
import st.jibe.sca.jsc.dataprovider.model.datatype.PhoneContactDetailSubType;

/**
 * A phone number of a contact, with its kind (home, mobile, work...).
 */
public final class PhoneNumberContactDetail extends ContactDetail {

    private String phone;
    /**
     * Starts as OTHER, so a number read without a kind still has a sub type.
     */
    private PhoneContactDetailSubType subType = PhoneContactDetailSubType.OTHER;

    public PhoneNumberContactDetail() {
        super();
        this.type = ContactDetailType.PHONE;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final void setPhone(final String value) {
        this.phone = value;
    }

    public final PhoneContactDetailSubType getSubType() {
        return this.subType;
    }

    public final void setSubType(final PhoneContactDetailSubType value) {
        this.subType = value;
    }
}
