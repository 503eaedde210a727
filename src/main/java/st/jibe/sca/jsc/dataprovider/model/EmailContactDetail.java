/*
 * Email detail holding an address and a home, work or other subtype. Its constructor fixes the
 * EMAIL type, which lets Contact.getEmails cast it.
 */
package st.jibe.sca.jsc.dataprovider.model;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;
import st.jibe.sca.jsc.dataprovider.model.datatype.EmailContactDetailSubType;

public final class EmailContactDetail extends ContactDetail {

    private String email;
    /**
     * Defaults to OTHER, so getSubType returns a value even if the setter is never called.
     */
    private EmailContactDetailSubType subType = EmailContactDetailSubType.OTHER;

    public EmailContactDetail() {
        super();
        this.type = ContactDetailType.EMAIL;
    }

    public final EmailContactDetailSubType getSubType() {
        return this.subType;
    }

    public final void setSubType(final EmailContactDetailSubType value) {
        this.subType = value;
    }

    public final String getEmail() {
        return this.email;
    }

    public final void setEmail(final String value) {
        this.email = value;
    }

    /**
     * Adds email and subtype to the base comparison of cuserId, label and type. The base getClass
     * check still rejects other detail kinds, and subtypes are compared by reference.
     */
    @Override
    public final boolean equals(final Object obj) {
        boolean retval = true;
        if (this != obj) {
            if (!(obj instanceof EmailContactDetail)) {
                retval = false;
            } else if (!super.equals(obj)) {
                retval = false;
            } else {
                final EmailContactDetail other = (EmailContactDetail) obj;
                if (this.email != null ? !this.email.equals(other.email) : other.email != null) {
                    retval = false;
                } else if (this.subType != other.subType) {
                    retval = false;
                }
            }
        }
        return retval;
    }

    /**
     * Starts from the base hash and folds in email and subtype, so details that are equal also
     * hash alike.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 0;
        result = prime * result + super.hashCode();
        result = prime * result + (email == null ? 0 : email.hashCode());
        result = prime * result + (subType == null ? 0 : subType.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("EmailContactDetail [email=");
        builder.append(email);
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
