package st.jibe.sca.util.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.providers.HostProviders;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        HostProviders.install();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContactInfo.clearCache();
        ContactInfo.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ContactInfo.clearCache();
    }

    private long addContact(String given, String family, String number) {
        Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long rawId = ContentUris.parseId(raw);
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
        return rawId;
    }

    @Test
    public void contactWrittenToTheAddressBookIsFoundByItsNumber() {
        addContact("Ada", "Lovelace", "+1 555-010-2030");

        ContactInfo contact = ContactInfo.forUserId("tel:+15550102030");

        assertTrue(contact.isIdBased());
        assertTrue(contact.getContactId() > 0);
        assertEquals("Ada Lovelace", contact.getDisplayName());
        assertEquals("Ada", contact.getShortName());
        assertEquals("+1 555-010-2030", contact.getPhoneNumber());
        assertEquals("+15550102030", contact.getNumber());
        assertFalse(contact.isPlaceholder());
        assertSame(contact, ContactInfo.lookup("tel:+15550102030"));
    }

    @Test
    public void unknownNumberIsShownAsItsNumberUntilItIsAddedAndListenersAreTold() {
        ContactInfo contact = ContactInfo.lookup("+15550109999");
        assertFalse(contact.isIdBased());
        assertEquals(-1, contact.getContactId());

        final List<ContactInfo> changed = new ArrayList<ContactInfo>();
        ContactInfo.ContactChangeListener listener = new ContactInfo.ContactChangeListener() {
            @Override
            public void onContactChanged(ContactInfo c) {
                changed.add(c);
            }
        };
        ContactInfo.addListener(listener);
        try {
            addContact("Grace", "Hopper", "+15550109999");
        } finally {
            ContactInfo.removeListener(listener);
        }

        assertTrue(changed.contains(contact));
        assertEquals("Grace Hopper", contact.getDisplayName());
        assertTrue(contact.isIdBased());
    }

    @Test
    public void numberGivenWithoutLookupIsAPlaceholder() {
        ContactInfo picked = ContactInfo.createContact("Bob", "+15550100000");
        assertTrue(picked.isPlaceholder());
        assertEquals("Bob", picked.getDisplayName());
        assertEquals(picked, ContactInfo.lookup("+15550100000"));
    }
}
