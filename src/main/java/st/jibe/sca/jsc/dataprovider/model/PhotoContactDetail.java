/*
 * Holds a contact's photo bytes, with its detail type fixed to PHOTO.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;

/**
 * The photo of a contact, as the image data the address book holds.
 */
public final class PhotoContactDetail extends ContactDetail {

    private byte[] imgData;

    public PhotoContactDetail() {
        super();
        this.type = ContactDetailType.PHOTO;
    }

    public final void setImgData(final byte[] value) {
        // Keeps the array reference as given, without copying it.
        this.imgData = value;
    }
}
