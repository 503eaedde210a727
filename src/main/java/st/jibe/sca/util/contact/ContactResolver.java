/*
 * Delegates to ContactInfo.lookup, so report senders share the contact cache and a number without
 * a contact still gives a non-null contact.
 */
package st.jibe.sca.util.contact;

/**
 * Resolves the numbers of report senders (who read or received a message) to contacts.
 */
public final class ContactResolver {

    private ContactResolver() {
    }

    public static ContactInfo resolve(String number) {
        return ContactInfo.lookup(number);
    }
}
