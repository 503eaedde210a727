/*
 * Event detail holding a start date as plain text and an event subtype. Its constructor fixes the
 * EVENT type, which lets Contact.getEvents cast it. Contact's vCard export has no branch for
 * events, so they are not written.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;
import st.jibe.sca.jsc.dataprovider.model.datatype.EventContactDetailSubType;

public final class EventContactDetail extends ContactDetail {

    private String startDate;
    /**
     * Defaults to OTHER until setSubType is called.
     */
    private EventContactDetailSubType subType = EventContactDetailSubType.OTHER;

    public EventContactDetail() {
        super();
        this.type = ContactDetailType.EVENT;
    }

    public final EventContactDetailSubType getSubType() {
        return this.subType;
    }

    public final void setSubType(final EventContactDetailSubType value) {
        this.subType = value;
    }

    public final String getStartDate() {
        return this.startDate;
    }

    /**
     * The date text is stored as given; no parsing or format check happens here.
     */
    public final void setStartDate(final String value) {
        this.startDate = value;
    }

    /**
     * Adds startDate and subtype to the base comparison of cuserId, label and type; subtypes are
     * compared by reference.
     */
    @Override
    public final boolean equals(final Object obj) {
        boolean retval = true;

        if (this != obj) {
            if (!(obj instanceof EventContactDetail)) {
                retval = false;
            } else if (!super.equals(obj)) {
                retval = false;
            } else {
                final EventContactDetail other = (EventContactDetail) obj;
                if (startDate != null ? !startDate.equals(other.startDate) : other.startDate != null) {
                    retval = false;
                } else if (subType != other.subType) {
                    retval = false;
                }
            }
        }

        return retval;
    }

    /**
     * Mirrors equals: the base hash comes first, then startDate and subtype.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 0;
        result = prime * result + super.hashCode();
        result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
        result = prime * result + ((subType == null) ? 0 : subType.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("EventContactDetail [startDate=");
        builder.append(startDate);
        builder.append(", subType=");
        builder.append(subType);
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
