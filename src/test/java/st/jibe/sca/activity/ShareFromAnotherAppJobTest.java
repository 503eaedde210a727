/*
 * Shares content into the app the way another app would, by sending ACTION_SEND_MULTIPLE and
 * ACTION_SEND intents to the contact selector, and checks what arrives at Bob. shareWithBob opens
 * the selector with a share intent, waits for its list, picks the first contact and confirms, then
 * opens the chat screen that the confirm starts. The test then presses Send in that chat's input.
 * Bob's listener, registered on his messaging manager, puts each item he receives into bob.heard,
 * and the test polls that queue in the order things were sent.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.R;
import st.jibe.sca.adapters.ContactListAdapter;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Jobs 4 and 7 from another app: two pictures, then a text, shared through the system's share
 * sheet to the contact selector; Bob picked there, his chat shows them and sends them to him.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFromAnotherAppJobTest {

    /**
     * Set in the test and closed after it by tearDown.
     */
    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void picturesAndTextSharedFromAnotherAppReachThePickedContact() throws Exception {
        users = new TwoUsers();
        JibeApplication app = ChatContactCardJobTest.startAlice(users);
        // Bob is added as a contact before the selector opens; shareWithBob clicks row 0, so he
        // must be the first row.
        ContactsTabFragmentTest.addContact(app, "Bob Roe", ChatContactCardJobTest.BOB);
        ChatContactCardJobTest.Bob bob = new ChatContactCardJobTest.Bob(new File(app.getCacheDir(), "bob"));
        users.register(ChatContactCardJobTest.BOB).getMessagingManager().addListener(bob);
        // Two 320 by 240 JPEGs at quality 90 are written to the cache directory and passed as file
        // Uris in EXTRA_STREAM.
        ArrayList<Uri> pictures = new ArrayList<Uri>();
        for (String name : new String[] {"beach.jpg", "dunes.jpg"}) {
            File picture = new File(app.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            pictures.add(Uri.fromFile(picture));
        }

        // The gallery shares both pictures: the chat shows them, and Send gives them to Bob
        MessageInputView input = ChatContactCardJobTest.input(shareWithBob(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures)));
        // Send is pressed only once the input holds the preview, so the pictures are there to
        // send.
        assertTrue(TwoUsers.await(input::hasPreviewMedia));
        input.findViewById(R.id.button_send).performClick();
        for (int i = 0; i < 2; i++) {
            // Two transfers are expected, one per picture; if one does not arrive within 10
            // seconds, poll returns null and the next line fails.
            ContentSharingTransferSession transfer = (ContentSharingTransferSession) bob.heard.poll(10, TimeUnit.SECONDS);
            assertEquals("image/jpeg", transfer.c().c());
        }

        // A browser shares a text: it waits in the input, and is sent to Bob
        input = ChatContactCardJobTest.input(shareWithBob(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this")));
        // A shared text is not sent at once: it fills the input and goes out only when Send is
        // pressed.
        assertEquals("Look at this", input.getInputText());
        input.findViewById(R.id.button_send).performClick();
        assertEquals("Look at this", ((InstantMessage) bob.heard.poll(10, TimeUnit.SECONDS)).getText());
    }

    /** The share sheet's intent to the contact selector, Bob picked there: his chat opens with it. */
    private static ChatConversationActivity shareWithBob(Intent share) throws Exception {
        // The share intent is aimed at the selector by explicit class name in package st.jibe.sca,
        // as the share sheet would resolve it.
        ContactSelectorActivity selector = ContactScreensTest.open(
                share.setClassName("st.jibe.sca", ContactSelectorActivity.class.getName()));
        ListView list = (ListView) selector.findViewById(android.R.id.list);
        ContactScreensTest.idle(() -> list.getAdapter().getCount() > 0, 100);
        // The list is measured and laid out at 480 by 2000 so that it creates its row views and
        // getChildAt(0) is not null when the click passes it.
        list.measure(480, 2000);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // Confirm is pressed only after the adapter reports a selected contact.
        ContactScreensTest.idle(() -> ((ContactListAdapter) list.getAdapter()).getSelectedContacts().length > 0, 100);
        selector.findViewById(R.id.btn_confirm_selection).performClick();
        // Confirming starts the chat screen; its intent is taken from the selector and opened.
        return ContactScreensTest.open(shadowOf(selector).getNextStartedActivity());
    }
}
