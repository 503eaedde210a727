/*
 * Holds a related person's name and the kind of relation as a mutable bean, with its detail type
 * fixed to RELATION.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;
import st.jibe.sca.jsc.dataprovider.model.datatype.RelationContactDetailSubType;

/**
 * A person a contact is related to, and how.
 */
public final class RelationContactDetail extends ContactDetail {

    private String name;
    /**
     * Starts as CUSTOM until a sub type is set.
     */
    private RelationContactDetailSubType subType = RelationContactDetailSubType.CUSTOM;

    public RelationContactDetail() {
        super();
        this.type = ContactDetailType.RELATION;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(final String value) {
        this.name = value;
    }

    public final RelationContactDetailSubType getSubType() {
        return this.subType;
    }

    public final void setSubType(final RelationContactDetailSubType value) {
        this.subType = value;
    }
}
