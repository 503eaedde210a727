/*
 * Holds one postal address of a contact as plain mutable strings: the whole address as written,
 * plus its separate parts. Nothing here checks the values or keeps them consistent with each
 * other. The constructor fixes the inherited type to STRUCTURED_POSTAL, and the sub type starts as
 * OTHER until it is set.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;
import st.jibe.sca.jsc.dataprovider.model.datatype.StructuredPostalContactDetailSubType;

/**
 * A postal address of a contact: the address as written and its parts.
 */
public final class StructuredPostalContactDetail extends ContactDetail {

    /**
     * The whole address as one text. Setting a part does not rebuild it, and setting it does not
     * fill in the parts.
     */
    private String formattedAddress;
    private String street;
    private String pobox;
    private String neighborhood;
    private String city;
    private String region;
    private String postcode;
    private String country;
    /**
     * Starts as OTHER, so a detail built without a sub type still has one. setSubType stores
     * whatever it gets, null included, because it does no check.
     */
    private StructuredPostalContactDetailSubType subType = StructuredPostalContactDetailSubType.OTHER;

    public StructuredPostalContactDetail() {
        super();
        // Assigns the type field inherited from ContactDetail. Code that reads that field then
        // sees a postal address without having to test the class.
        this.type = ContactDetailType.STRUCTURED_POSTAL;
    }

    public final String getFormattedAddress() {
        return this.formattedAddress;
    }

    public final void setFormattedAddress(final String value) {
        this.formattedAddress = value;
    }

    public final String getStreet() {
        return this.street;
    }

    public final void setStreet(final String value) {
        this.street = value;
    }

    public final String getPobox() {
        return this.pobox;
    }

    public final void setPobox(final String value) {
        this.pobox = value;
    }

    public final void setNeighborhood(final String value) {
        this.neighborhood = value;
    }

    public final String getCity() {
        return this.city;
    }

    public final void setCity(final String value) {
        this.city = value;
    }

    public final String getRegion() {
        return this.region;
    }

    public final void setRegion(final String value) {
        this.region = value;
    }

    public final String getPostcode() {
        return this.postcode;
    }

    public final void setPostcode(final String value) {
        this.postcode = value;
    }

    public final String getCountry() {
        return this.country;
    }

    public final void setCountry(final String value) {
        this.country = value;
    }

    public final StructuredPostalContactDetailSubType getSubType() {
        return this.subType;
    }

    public final void setSubType(final StructuredPostalContactDetailSubType value) {
        this.subType = value;
    }
}
