/*
 * Holds a contact's name as separate nullable strings, with its detail type fixed to
 * STRUCTURED_NAME by the constructor. Each part is stored exactly as its setter receives it, and
 * nothing here builds one field from the others.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;

/**
 * The name of a contact: its display name and its parts, with their phonetic forms.
 */
public final class StructuredNameContactDetail extends ContactDetail {

    /**
     * Kept apart from the parts; no setter derives it from them or the reverse, so callers must
     * keep them in agreement.
     */
    private String displayName;
    private String givenName;
    private String familyName;
    private String middleName;
    private String prefix;
    private String suffix;
    private String phoneticGivenName;
    private String phoneticFamilyName;
    private String phoneticMiddleName;

    public StructuredNameContactDetail() {
        super();
        // The inherited type is set here, so every instance reports STRUCTURED_NAME.
        this.type = ContactDetailType.STRUCTURED_NAME;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setDisplayName(final String value) {
        this.displayName = value;
    }

    public final String getGivenName() {
        return this.givenName;
    }

    public final void setGivenName(final String value) {
        this.givenName = value;
    }

    public final String getFamilyName() {
        return this.familyName;
    }

    public final void setFamilyName(final String value) {
        this.familyName = value;
    }

    public final String getMiddleName() {
        return this.middleName;
    }

    public final void setMiddleName(final String value) {
        this.middleName = value;
    }

    public final String getPrefix() {
        return this.prefix;
    }

    public final void setPrefix(final String value) {
        this.prefix = value;
    }

    public final String getSuffix() {
        return this.suffix;
    }

    public final void setSuffix(final String value) {
        this.suffix = value;
    }

    public final void setPhoneticGivenName(final String value) {
        this.phoneticGivenName = value;
    }

    public final void setPhoneticFamilyName(final String value) {
        this.phoneticFamilyName = value;
    }

    public final void setPhoneticMiddleName(final String value) {
        this.phoneticMiddleName = value;
    }
}
