/*
 * Group membership detail that records a group row id as text, with the GROUP_MEMBERSHIP type
 * fixed at construction.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;

public final class GroupMembershipContactDetail extends ContactDetail {

    /**
     * Equality and hashing come from ContactDetail, so this id plays no part in them and appears
     * only in toString.
     */
    private String groupRowId;

    public GroupMembershipContactDetail() {
        super();
        this.type = ContactDetailType.GROUP_MEMBERSHIP;
    }

    public final void setGroupRowId(final String value) {
        this.groupRowId = value;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("GroupMembershipContactDetail [groupRowId=");
        builder.append(groupRowId);
        builder.append(", ccdId=");
        builder.append(ccdId);
        builder.append(", label=");
        builder.append(label);
        builder.append(", rawContactId=");
        builder.append(rawContactId);
        builder.append(", type=");
        builder.append(type);
        builder.append("]");
        return builder.toString();
    }
}
