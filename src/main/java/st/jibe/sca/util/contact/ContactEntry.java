/*
 * Immutable row data for a number picker. displayName and phoneNumber repeat name and number, so
 * either field name can be read. IMS capability is one bit of the capabilities mask.
 */
package st.jibe.sca.util.contact;

/**
 * One phone number of an address book contact, as the number pickers list it: the number as
 * stored and as MSISDN, its label, the contact it belongs to and the capabilities known for it.
 */
public final class ContactEntry {

    /** Capability bit set when the number is registered for IMS (joyn) services. */
    public static final int CAPABILITY_IMS = 0x01;

    public final String msisdn;
    public final int capabilities;
    public final long contactId;
    public final String name;
    public final String displayName;
    public final String number;
    public final String phoneNumber;
    public final String label;
    public final String lookupKey;

    public ContactEntry(String msisdn, int capabilities, long contactId, String name, String number, String label,
            String lookupKey) {
        this.msisdn = msisdn;
        this.capabilities = capabilities;
        this.contactId = contactId;
        this.name = name;
        this.displayName = name;
        this.number = number;
        this.phoneNumber = number;
        this.label = label;
        this.lookupKey = lookupKey;
    }

    /** True when the number can be reached over IMS (joyn). */
    public boolean isImsCapable() {
        // Tests only the lowest bit: capabilities 0x03 gives true, while 0x02 and 0 give false.
        return (capabilities & CAPABILITY_IMS) != 0;
    }

    @Override
    public String toString() {
        // Returns the number alone, so anything that shows the entry through toString, such as a
        // plain ArrayAdapter, shows the number.
        return number;
    }
}
