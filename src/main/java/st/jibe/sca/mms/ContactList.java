/*
 * An ordered list of ContactInfo recipients that turns one field of each contact into a parallel
 * array or list. In every result, index i belongs to the ith recipient. MessageStore builds one
 * from a thread's recipient ids and compares two by their numbers.
 */
package st.jibe.sca.mms;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.util.contact.ContactInfo;

/**
 * The recipients of a conversation, in order.
 */
public class ContactList extends ArrayList<ContactInfo> {

    private static final long serialVersionUID = 1L;

    /** The addresses (user ids) of the recipients. */
    public String[] getAddresses() {
        // Each array is as long as the list, so an empty list gives an empty array, and a
        // contact's null value stays null at its index.
        String[] addresses = new String[size()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = get(i).getAddress();
        }
        return addresses;
    }

    /** The numbers of the recipients as they know them, to send to. */
    public String[] getPhoneNumbers() {
        String[] numbers = new String[size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = get(i).getPhoneNumber();
        }
        return numbers;
    }

    /** The numbers of the recipients without separators. */
    public String[] getNumbers() {
        // This form is what MessageStore compares recipients by and creates threads from;
        // getPhoneNumbers is the form messages are sent to.
        String[] numbers = new String[size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = get(i).getNumber();
        }
        return numbers;
    }

    /** The user ids the recipients are named by, for display names to be made of. */
    public List<String> getNames() {
        // The list holds user ids, not display names; MessageStore.getRecipients is the method
        // that collects display names.
        List<String> names = new ArrayList<String>(size());
        for (ContactInfo contact : this) {
            names.add(contact.getUserId());
        }
        return names;
    }

    /** The recipients as chat contacts, to be passed to another screen. */
    public ChatContact[] getContacts() {
        ChatContact[] contacts = new ChatContact[size()];
        for (int i = 0; i < contacts.length; i++) {
            ContactInfo contact = get(i);
            // Each recipient gets a new ChatContact built from its contact id, address and phone
            // number, in list order.
            contacts[i] = new ChatContact(contact.getContactId(), contact.getAddress(), contact.getPhoneNumber());
        }
        return contacts;
    }
}
