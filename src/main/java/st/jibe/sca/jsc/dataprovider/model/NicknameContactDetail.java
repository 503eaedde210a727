/*
 * Holds a contact's nickname as a mutable bean, with its detail type fixed to NICKNAME by the
 * constructor.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;
import st.jibe.sca.jsc.dataprovider.model.datatype.NicknameContactDetailSubType;

/**
 * A nickname of a contact.
 */
public final class NicknameContactDetail extends ContactDetail {

    private String name;
    /**
     * Starts as DEFAULT, so a nickname read without a sub type still has one.
     */
    private NicknameContactDetailSubType subType = NicknameContactDetailSubType.DEFAULT;

    public NicknameContactDetail() {
        super();
        this.type = ContactDetailType.NICKNAME;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(final String value) {
        this.name = value;
    }

    public final NicknameContactDetailSubType getSubType() {
        return this.subType;
    }

    public final void setSubType(final NicknameContactDetailSubType value) {
        this.subType = value;
    }
}
