/*
 * Checks that the conversation screen's multi-select delete removes several SMS at once, starting
 * from three stored messages. Rows are found by their visible text and checked, and the delete is
 * then confirmed on the bar and in the prompt. The test then waits on two separate things: the SMS
 * store keeping only "Three", and the shown list dropping "One" and "Two".
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static st.jibe.sca.activity.ConversationItemsJobTest.NUMBER;
import static st.jibe.sca.activity.ConversationItemsJobTest.smsBodies;
import static st.jibe.sca.activity.ConversationItemsJobTest.texts;
import static st.jibe.sca.activity.ConversationItemsJobTest.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Jobs 4 and 17: several messages of a conversation checked from the menu's Delete and removed
 * together, once the prompt is confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteSeveralMessagesJobTest {

    @Test
    public void deletingSeveralMessages() throws Exception {
        // The three bodies seeded here are the strings every later check looks for: two are
        // deleted and "Three" must survive in both the store and the list.
        JibeApplication app = ConversationItemsJobTest.startWithSms("One", "Two", "Three");
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, NUMBER, 0)).setup().get();
        ListView list = chat.chatHistory;
        // The list fills after setup returns, so checking boxes before "Three" shows could find no
        // child rows to click.
        waitFor(list, texts -> texts.contains("Three"));

        // The menu's Delete checks rows: two checked, the bar counts them; OK, and the prompt's OK
        shadowOf(chat).clickMenuItem(R.id.menu_conversation_delete);
        texts(list);
        for (String body : new String[] {"One", "Two"}) {
            // Only attached child views are scanned, so each body must be on a row currently laid
            // out; a body found on several rows would have each of them clicked.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(body)) {
                    list.getChildAt(i).findViewById(R.id.checkbox).performClick();
                }
            }
        }
        // Two checkbox clicks above, one for "One" and one for "Two", make the bar read "(2)"; a
        // missed row would leave "(1)".
        assertEquals("(2)", ((TextView) chat.findViewById(R.id.delete_messages_counter)).getText().toString());
        chat.findViewById(R.id.delete_messages_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // smsBodies lists the stored bodies, so "[Three]" means exactly one message is left and it
        // is the unchecked one.
        assertTrue(TwoUsers.await(() -> "[Three]".equals(smsBodies(app).toString())));
        // waitFor returns the list's joined text once the condition holds; it is passed as the
        // assertion message so a failure shows what was on screen.
        String shown = waitFor(list, texts -> !texts.contains("One"));
        assertFalse(shown, shown.contains("One") || shown.contains("Two"));
        assertTrue(shown, shown.contains("Three"));
    }
}
