/*
 * Holds an instant messaging contact entry as a mutable bean. The constructor fixes its detail
 * type to IM, and each field stays null until its setter fills it.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;
import st.jibe.sca.jsc.dataprovider.model.datatype.IMContactDetailSubType;
import st.jibe.sca.jsc.dataprovider.model.datatype.IMProtocolType;

/**
 * An instant messaging address of a contact, with its protocol.
 */
public final class IMContactDetail extends ContactDetail {

    private String imId;
    private IMProtocolType protocolType;
    private String customProtocol;
    /**
     * Defaults to OTHER until a sub type is set, so it is never null unless null is passed in.
     */
    private IMContactDetailSubType subType = IMContactDetailSubType.OTHER;

    public IMContactDetail() {
        super();
        // type is inherited from ContactDetail, and setting it here is what tells this kind of
        // detail apart from the others.
        this.type = ContactDetailType.IM;
    }

    public final String getImId() {
        return this.imId;
    }

    public final void setImId(final String value) {
        this.imId = value;
    }

    public final IMProtocolType getProtocolType() {
        return this.protocolType;
    }

    public final void setProtocolType(final IMProtocolType value) {
        this.protocolType = value;
    }

    public final void setCustomProtocol(final String value) {
        this.customProtocol = value;
    }

    public final void setSubType(final IMContactDetailSubType value) {
        this.subType = value;
    }
}
