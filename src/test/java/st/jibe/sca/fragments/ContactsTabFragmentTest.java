package st.jibe.sca.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.activity.ContactProfileActivity;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sdk.client.contacts.ContactsManager2;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.rcs.database.ContactDatabase2;

/**
 * Job 13: a phonebook contact whose number the engine found to be an RCS user is listed in the
 * contacts tab with the RCS logo, opens its profile, and once blocked is listed under the blocked
 * filter.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabFragmentTest {

    static final String NUMBER = "+15555550100";

    /** The app started as the user starts it once the permissions are granted, on the host's device. */
    public static Application startApp() throws Exception {
        JibeApplication app = Host.start();
        app.initialize();
        return app;
    }

    /** A phonebook contact with one number, as the device's contacts app saves it. */
    public static long addContact(Application app, String name, String number) {
        Uri raw = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long rawId = ContentUris.parseId(raw);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        values.put(StructuredName.GIVEN_NAME, name.split(" ")[0]);
        values.put(StructuredName.FAMILY_NAME, name.split(" ")[1]);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        android.database.Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts.CONTACT_ID}, "_id=" + rawId, null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private static View row(ListView list, int index) {
        list.measure(480, 2000);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(list.getHeaderViewsCount() + index);
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void contactListedWithItsCapabilityOpensAndIsBlocked() throws Exception {
        Application app = startApp();
        long contactId = addContact(app, "Ann Lee", NUMBER);
        addContact(app, "Bob Roe", "+15555550111");
        // The engine enters the phonebook's numbers and stores the capabilities an OPTIONS answer gave
        ContactDatabase2 phonebook = new ContactDatabase2(app, ContactDatabase.getInstance());
        phonebook.start();
        long deadline = System.currentTimeMillis() + 5000;
        while (ContactDatabase.getInstance().getContactId(NUMBER) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        phonebook.stop();
        ContactDatabase.getInstance().updateContact(NUMBER, 2, null);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactsTabFragment fragment = new ContactsTabFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        View ann = row(list, 0);
        assertEquals("Ann Lee", ((TextView) ann.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, ann.findViewById(R.id.joyn_logo).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.joyn_logo).getVisibility());

        // A tap opens the contact's profile, which shows its name
        list.performItemClick(ann, list.getHeaderViewsCount(), 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(contactId, profile.getLongExtra("jibe.intent.extra.contactId", -1));
        ContactProfileActivity screen = Robolectric.buildActivity(ContactProfileActivity.class, profile).setup().get();
        assertTrue(!screen.isFinishing());

        // Blocked after the user confirms, it is the one contact under the blocked filter
        BlockedContactsManager.getInstance().blockContact(activity, NUMBER, contactId);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ContactsManager2.getInstance(app).isBlocked(NUMBER));
        fragment.applyFilter(ContactsTabFragment.ContactFilter.SHOW_BLOCKED);
        idle();
        View blocked = row(list, 0);
        assertEquals("Ann Lee", ((TextView) blocked.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.blocked_image).getVisibility());
    }
}
