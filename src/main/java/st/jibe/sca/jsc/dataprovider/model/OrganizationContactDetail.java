/*
 * Holds a contact's organization entry as a mutable bean of separate nullable strings. The
 * constructor fixes its detail type to ORGANIZATION, and each field is filled independently by its
 * setter, with no check linking one field to another.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;
import st.jibe.sca.jsc.dataprovider.model.datatype.OrgContactDetailSubType;

/**
 * The organization a contact belongs to, and the contact's place in it.
 */
public final class OrganizationContactDetail extends ContactDetail {

    private String company;
    private String title;
    private String department;
    private String jobDescription;
    private String symbol;
    private String phoneticName;
    private String officeLocation;
    private String phoneticNameStyle;
    /**
     * Defaults to WORK until a sub type is set.
     */
    private OrgContactDetailSubType subType = OrgContactDetailSubType.WORK;

    public OrganizationContactDetail() {
        super();
        // The inherited type is set here, so every instance reports ORGANIZATION whatever its
        // fields hold.
        this.type = ContactDetailType.ORGANIZATION;
    }

    public final String getCompany() {
        return this.company;
    }

    public final void setCompany(final String value) {
        this.company = value;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(final String value) {
        this.title = value;
    }

    public final void setDepartment(final String value) {
        this.department = value;
    }

    public final void setJobDescription(final String value) {
        this.jobDescription = value;
    }

    public final void setSymbol(final String value) {
        this.symbol = value;
    }

    public final void setPhoneticName(final String value) {
        this.phoneticName = value;
    }

    public final void setOfficeLocation(final String value) {
        this.officeLocation = value;
    }

    public final void setPhoneticNameStyle(final String value) {
        this.phoneticNameStyle = value;
    }

    public final void setSubType(final OrgContactDetailSubType value) {
        this.subType = value;
    }
}
