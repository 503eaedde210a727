/*
 * Checks that blocking an address depends on whether the address is in the Subscribers table. A
 * known number is blocked through its contactId; any other number is blocked as an address with no
 * contact.
 */
package st.jibe.sdk.client.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import st.jibe.sdk.rcs.database.ContactDatabase;

@RunWith(RobolectricTestRunner.class)
public class ContactsManager2Test {

    @Test
    public void blocksPhonebookNumbersByFlagAndOthersAsUnknownUsers() {
        ContactsManager2 contacts = ContactsManager2.getInstance(RuntimeEnvironment.getApplication());
        ContactDatabase db = ContactDatabase.getInstance();
        ContentValues row = new ContentValues();
        row.put("number", "+31611111111");
        row.put("contactId", 7L);
        row.put("serviceStatus", 2);
        // The row makes +31611111111 a known subscriber with contactId 7. That number then reports
        // CAPABILITY_IMS, while the other number reports no capability flags.
        db.getWritableDatabase().insert("Subscribers", null, row);

        assertTrue(contacts.blockAddress("+31611111111"));
        assertTrue(contacts.blockAddress("+31622222222"));

        assertTrue(contacts.getBlockedContactIds().contains(7L));
        assertEquals(2, contacts.getBlockedAddresses().size());
        assertTrue(contacts.getJoynContactIds().contains(7L));
        assertEquals(ContactsManager2.CAPABILITY_IMS, contacts.getCapabilities("+31611111111").capabilityFlags);
        assertEquals(0, contacts.getCapabilities("+31622222222").capabilityFlags);

        contacts.unblockAddress("+31622222222");
        contacts.unblockId(7L);
        assertFalse(contacts.isBlocked("+31622222222"));
        assertFalse(contacts.isBlocked("+31611111111"));
        // Blocking by an id no subscriber row has returns false.
        assertFalse(contacts.blockId(99L));
    }
}
