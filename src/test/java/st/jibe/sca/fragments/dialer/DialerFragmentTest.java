/*
 * Drives the real DialerFragment under Robolectric. Two contacts are added through the contacts
 * tab test helpers, and the fragment is attached to a bare FragmentActivity. Keys are then clicked
 * on its dial pad, and the title of the single match row is read back. Each lookup clears the
 * digits first, so the three checks do not build on each other's input.
 */
package st.jibe.sca.fragments.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.R;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 16: keys typed on the dial pad match a contact of the phonebook by its number and by the
 * letters of its name.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {

    /**
     * Long-clicking delete clears every digit typed so far, so each call starts from empty input.
     * The method then waits for the smart dial area to show and returns the match row's title, or
     * null when that row is hidden.
     */
    private static String typeAndMatch(View root, int... keys) throws Exception {
        root.findViewById(R.id.dialer_digits_delete).performLongClick();
        for (int key : keys) {
            root.findViewById(key).performClick();
        }
        // The matches show once the search for the keys typed is done
        assertTrue(TwoUsers.await(() -> root.findViewById(R.id.dialer_smart_dial).getVisibility() == View.VISIBLE));
        View match = root.findViewById(R.id.match);
        return match.getVisibility() == View.VISIBLE
                ? ((TextView) match.findViewById(android.R.id.title)).getText().toString() : null;
    }

    @Test
    public void numberAndNameMatchAContact() throws Exception {
        Application app = ContactsTabFragmentTest.startApp();
        // Bob's number also starts with 1 but goes on with 4, so only Ann fits "1555"; on letters,
        // 2-6-2 fits B-O-B of Bob only.
        ContactsTabFragmentTest.addContact(app, "Ann Lee", "+15555550100");
        ContactsTabFragmentTest.addContact(app, "Bob Roe", "+14155550177");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DialerFragment fragment = new DialerFragment();
        // commitNow attaches the fragment at once, so getView below already returns its root.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Marks the fragment as seen by the user, as a pager does for the selected page.
        fragment.setUserVisibleHint(true);
        View root = fragment.getView();

        // "1555", the start of Ann's number
        assertEquals("Ann Lee", typeAndMatch(root, R.id.dialer_pad_key_1, R.id.dialer_pad_key_5,
                R.id.dialer_pad_key_5, R.id.dialer_pad_key_5));
        // "262" spells B-O-B
        assertEquals("Bob Roe", typeAndMatch(root, R.id.dialer_pad_key_2, R.id.dialer_pad_key_6,
                R.id.dialer_pad_key_2));
        // Nobody matches "999"
        assertEquals(null, typeAndMatch(root, R.id.dialer_pad_key_9, R.id.dialer_pad_key_9, R.id.dialer_pad_key_9));
    }
}
