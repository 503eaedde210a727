/*
 * Adds two phonebook contacts and lets the contact sync run until the first is known to the
 * contact database. It then marks that contact through updateContact and opens the contacts tab
 * inside a plain FragmentActivity. Feeding the tab a subject result makes it start the picker,
 * which must list only the marked contact. Confirming with nothing selected keeps the picker open;
 * confirming after a pick opens a chat carrying that contact's phonebook id.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.R;
import st.jibe.sca.adapters.ContactListAdapter;
import st.jibe.sca.fragments.ContactsTabFragment;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.rcs.database.ContactDatabase2;

/** Jobs 5 and 13: the contacts tab's picker for a new group lists the RCS contacts and opens the chat of the one picked. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerActivityTest {

    @Test
    public void pickerListsRcsContactsAndOpensThePickedOnesChat() throws Exception {
        Application app = ContactScreensTest.start();
        long ann = ContactsTabFragmentTest.addContact(app, "Ann Lee", ContactScreensTest.ANN);
        ContactsTabFragmentTest.addContact(app, "Bob Roe", ContactScreensTest.BOB);
        // The engine found Ann to be an RCS user
        ContactDatabase2 phonebook = new ContactDatabase2(app, ContactDatabase.getInstance());
        phonebook.start();
        // Waits up to 100 rounds of 50 ms, about 5 seconds, for the sync to give the first number
        // a non-zero id, then stops the sync before the contact is updated.
        ContactScreensTest.idle(() -> ContactDatabase.getInstance().getContactId(ContactScreensTest.ANN) != 0, 100);
        phonebook.stop();
        ContactDatabase.getInstance().updateContact(ContactScreensTest.ANN, 2, null);
        FragmentActivity tabs = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactsTabFragment fragment = new ContactsTabFragment();
        // commitNow attaches the fragment synchronously, so it is ready to receive the activity
        // result right away.
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // Back from the subject screen, the tab opens the picker
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(ChatSubjectActivity.EXTRA_SUBJECT, "Lunch"));
        // The tab must have answered request code 2 with a subject by starting the picker; open
        // builds it from that intent.
        ContactPickerActivity picker = ContactScreensTest.open(shadowOf(tabs).getNextStartedActivity());
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        ContactScreensTest.idle(() -> list.getAdapter().getCount() > 0, 40);
        // Five texts, the last three empty. Only the marked contact is listed and the other number
        // is absent.
        assertEquals("|A|Ann Lee|||", ContactScreensTest.texts(list));
        // Nobody picked: nothing opens
        picker.findViewById(R.id.btn_confirm_selection).performClick();
        assertFalse(picker.isFinishing());

        // The list's children exist here because texts laid the list out above; without that
        // layout, getChildAt(0) would find no row.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // a collection while her number is looked up loses nothing
        System.gc();
        // The selection is filled in later, so the confirm click waits until at least one contact
        // is selected.
        ContactScreensTest.idle(() -> ((ContactListAdapter) list.getAdapter()).getSelectedContacts().length > 0, 100);
        picker.findViewById(R.id.btn_confirm_selection).performClick();
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(ChatConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The chat must carry the phonebook id returned when the first contact was added.
        assertEquals(ann, chat.getLongExtra("jibe.intent.extra.contactId", 0));
    }
}
