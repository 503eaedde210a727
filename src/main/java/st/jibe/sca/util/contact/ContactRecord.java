/*
 * Row data for the smart dial index. Every field is fixed except distance, which starts as the
 * row's position in the contacts sort order and can be reassigned when the matches are ranked.
 */
package st.jibe.sca.util.contact;

/**
 * One phone number of an address book contact as the smart dial index holds it. The distance
 * orders the matches; it starts as the row's place in the contacts sort order.
 */
public final class ContactRecord {

    public final long contactId;
    public final String displayName;
    public final String phoneNumber;
    public final String phoneLabel;
    public final String lookupKey;
    public int distance;

    public ContactRecord(long contactId, String displayName, String phoneNumber, String phoneLabel, String lookupKey,
            int position) {
        this.contactId = contactId;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.phoneLabel = phoneLabel;
        this.lookupKey = lookupKey;
        this.distance = position;
    }

    @Override
    public String toString() {
        return displayName + " " + phoneNumber;
    }
}
