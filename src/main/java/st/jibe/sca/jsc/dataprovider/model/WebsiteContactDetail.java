/*
 * Holds one website of a contact: its URL as a plain string and a sub type that starts as OTHER.
 * The constructor fixes the inherited type to WEBSITE.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;
import st.jibe.sca.jsc.dataprovider.model.datatype.WebsiteContactDetailSubType;

/**
 * A website of a contact.
 */
public final class WebsiteContactDetail extends ContactDetail {

    /**
     * Stored as given; nothing here parses or validates it.
     */
    private String url;
    private WebsiteContactDetailSubType subType = WebsiteContactDetailSubType.OTHER;

    public WebsiteContactDetail() {
        super();
        this.type = ContactDetailType.WEBSITE;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(final String value) {
        this.url = value;
    }

    public final WebsiteContactDetailSubType getSubType() {
        return this.subType;
    }

    public final void setSubType(final WebsiteContactDetailSubType value) {
        this.subType = value;
    }
}
