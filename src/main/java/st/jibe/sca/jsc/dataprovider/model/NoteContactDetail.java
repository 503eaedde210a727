/*
 * Holds the free-text content of a contact note as a mutable bean, with its detail type fixed to
 * NOTE.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;

/**
 * A note about a contact.
 */
public final class NoteContactDetail extends ContactDetail {

    private String content;

    public NoteContactDetail() {
        super();
        this.type = ContactDetailType.NOTE;
    }

    public final String getContent() {
        return this.content;
    }

    public final void setContent(final String value) {
        this.content = value;
    }
}
