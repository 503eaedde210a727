/*
 * Base class for one typed piece of contact data. It carries a label, the kind in type, the
 * account types the detail belongs to and a few ids, on top of the dates from DatedEntity.
 * Subclasses set type in their constructors and add their own value fields to equality.
 */
package st.jibe.sca.jsc.dataprovider.model;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;

public class ContactDetail extends DatedEntity {
    private String cuserId;
    protected long ccdId;
    protected String label;
    /**
     * Created lazily by either add method, so getAccountType returns null until one of them has
     * run.
     */
    private List<String> accountType;
    protected ContactDetailType type;
    protected long rawContactId;

    public final List<String> getAccountType() {
        return this.accountType;
    }

    /**
     * Appends every given type without checking for duplicates, unlike addAccountType; a null
     * argument makes addAll throw.
     */
    public final void addAccountTypes(List<String> accountTypes) {
        if (this.accountType == null) {
            accountType = new ArrayList<String>();
        }
        accountType.addAll(accountTypes);
    }

    public final void addAccountType(String contactDetailAccountTypes) {
        if (this.accountType == null) {
            accountType = new ArrayList<String>();
        }
        if (!accountType.contains(contactDetailAccountTypes)) {
            accountType.add(contactDetailAccountTypes);
        }
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(final String value) {
        label = value;
    }

    public final ContactDetailType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cuserId == null) ? 0 : cuserId.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    /**
     * Identity rests on cuserId, label and type only; ccdId, rawContactId, account types and dates
     * take no part, and hashCode uses the same three fields. The getClass check keeps details of
     * different subclasses apart.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean retval = true;

        if (this != obj) {
            if (obj == null) {
                retval = false;
            } else if (getClass() != obj.getClass()) {
                retval = false;
            } else {
                final ContactDetail other = (ContactDetail) obj;
                if (cuserId == null ? other.cuserId != null : !cuserId.equals(other.cuserId)) {
                    retval = false;
                } else if (label == null ? other.label != null : !label.equals(other.label)) {
                    retval = false;
                } else if (type == null ? other.type != null : !type.equals(other.type)) {
                    retval = false;
                }
            }
        }

        return retval;
    }

    @Override
    public String toString() {
        return "ContactDetail{" + "ccdId=" + ccdId + ", label='" + label + '\'' + ", accountType='" + accountType + '\'' + ", cuserId='" + cuserId + '\''
                + ", type=" + type + ", createDate=" + getCreatedDate() + '}';
    }
}
