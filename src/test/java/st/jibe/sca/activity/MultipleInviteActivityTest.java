/*
 * Opens the invite screen over two seeded contacts, picks the second, taps invite and reads the
 * SMS that the shadowed SmsManager records. The @Config shadow is what makes
 * getLastSentTextMessageParams available. The checks compare the destination number and the
 * message text with what ContactInviteTask builds.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import st.jibe.sca.R;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.mms.ShadowPhoneSmsManager;
import st.jibe.sca.util.ContactInviteTask;

/** Job 13: the launcher's invite screen sends the invitation by SMS to the contact picked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneSmsManager.class)
public class MultipleInviteActivityTest {

    @Test
    public void pickedContactIsInvitedBySms() throws Exception {
        Application app = ContactScreensTest.start();
        ContactsTabFragmentTest.addContact(app, "Ann Lee", ContactScreensTest.ANN);
        ContactsTabFragmentTest.addContact(app, "Bob Roe", ContactScreensTest.BOB);
        // As the launcher's "invite friends" opens it
        MultipleInviteActivity invite = ContactScreensTest.open(new Intent(app, MultipleInviteActivity.class));
        ListView list = (ListView) invite.findViewById(android.R.id.list);
        // Idles for up to 40 rounds until the adapter holds more than one row, that is, until both
        // contacts are listed.
        ContactScreensTest.idle(() -> list.getAdapter().getCount() > 1, 40);
        // The joined text shows the rows in name order, each with its initial ("A", "B"); this
        // order is what places Bob at position 1.
        assertEquals("|A|Ann Lee|" + ContactScreensTest.ANN + "||B|Bob Roe|" + ContactScreensTest.BOB + "|", ContactScreensTest.texts(list));
        // Nobody picked: nothing to send
        assertFalse(invite.findViewById(R.id.invite_button).isEnabled());
        // Position 1 is Bob's row, as the order above shows, so he is the one picked.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        invite.findViewById(R.id.invite_button).performClick();
        // The screen finishing marks the end of the send; waits up to 100 rounds.
        ContactScreensTest.idle(invite::isFinishing, 100);

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // stripSeparators removes any formatting in the recorded address before comparing it with
        // the raw number.
        assertEquals(ContactScreensTest.BOB, PhoneNumberUtils.stripSeparators(sent.getDestinationAddress()));
        // The expected body comes from the same getInviteMessage call with 0 and Bob's number, so
        // the test checks which text was sent, not its wording.
        assertEquals(ContactInviteTask.getInviteMessage(app, 0, ContactScreensTest.BOB), sent.getText());
    }
}
