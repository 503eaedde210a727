/*
 * Uses a plain Activity as the caller and lets ShareActions start the contact selector for a
 * result. The selector is built from that exact intent. Tapping the first listed contact must
 * finish the selector with RESULT_OK and a ShareHelperResult whose file is a vCard. The test then
 * imports that file into a fresh Contact and checks that the name parts and the number survived.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import st.jibe.sca.activity.share.ShareActions;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 9: a contact picked to share is written as a vCard and handed back to the chat, and the
 * vCard reads back as the same contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactToShareSelectorActivityTest {

    @Test
    public void pickedContactRoundTripsThroughItsVCard() throws Exception {
        Application app = ContactsTabFragmentTest.startApp();
        ContactsTabFragmentTest.addContact(app, "Ann Lee", "+15555550100");
        // The user signed up (job 2), let the app skip battery optimisation and draw over others (job 1)
        StatePreferences.setSignedUp(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);

        // Any Activity serves as the caller, since only the intent it is asked to start for a
        // result is used.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActions.shareContact(chat);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        ContactToShareSelectorActivity selector =
                Robolectric.buildActivity(ContactToShareSelectorActivity.class, pick).setup().get();
        ListView list = (ListView) selector.findViewById(android.R.id.list);
        // The selector fills its list after setup, so the adapter is polled until it has rows.
        assertTrue(TwoUsers.await(() -> list.getAdapter().getCount() > 0));
        // Raw sizes are passed as measure specs, which leaves their mode bits UNSPECIFIED; the
        // layout call that follows sizes the list to 480 × 2000 and creates the row tapped below.
        list.measure(480, 2000);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The test waits, up to the await limit, for the selector to finish before reading its
        // result.
        assertTrue(TwoUsers.await(selector::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        ShareHelperResult shared = shadowOf(selector).getResultIntent().getParcelableExtra("jibe.intent.extra.share.data");
        // The file name is built from the display name with the space dropped: "Ann Lee" gives
        // "AnnLee.vcf".
        assertTrue(shared.getFilePath().endsWith("AnnLee.vcf"));

        Contact readBack = new Contact();
        readBack.importFromFile(shared.getFilePath());
        assertEquals("Ann", readBack.getStructuredNames().get(0).getGivenName());
        assertEquals("Lee", readBack.getStructuredNames().get(0).getFamilyName());
        assertEquals("+15555550100", readBack.getPhones().get(0).getPhone());
    }
}
