/*
 * Checks that a text typed on the chat screen of a number with no RCS capability goes through the
 * SMS manager, is stored once in the sent box and shows once as sent. The test alternates between
 * the app's single executor and the main looper. After each click it waits on an empty task
 * submitted to that executor, and it waits for list changes by sleeping and idling the looper. The
 * config adds ShadowPhoneSmsManager to the shadows in use.
 */
package st.jibe.sca.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.mms.ShadowPhoneSmsManager;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageInputView;

/** Job 4: on the chat screen of a contact that is not RCS, a typed text goes out as SMS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneSmsManager.class)
public class OneToOneSmsChatTest {

    @Test
    public void textToNonRcsContactIsSentAsSmsAndShownSent() throws Exception {
        JibeApplication app = Host.start();
        app.isStPackage();
        // A phone, on which the user made the app the default SMS app
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ChatConversationActivity activity = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, "+15551234567", 0)).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListView conversation = (ListView) root.getChildAt(0);
        MessageInputView input = (MessageInputView) root.getChildAt(1);
        // Robolectric's shadow of the default SmsManager records the last text sent, which the
        // asserts below read.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The screen shows its conversation before the user types (a reload is skipped until then)
        for (int i = 0; i < 200 && activity.getChatState().getHistory().isInitialLoadPending(); i++) {
            // Runs for at most 200 rounds of 50 ms, about 10 s, and ends early once the initial
            // load is no longer pending; the test continues either way.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // An empty message is refused
        input.findViewById(R.id.button_send).performClick();
        // get() blocks until the empty task has run. On an executor that runs tasks in order, this
        // means work the click queued before it has finished.
        app.getSingleExecutor().submit(() -> { }).get();
        // A null here means no text at all was handed to the SMS manager for the empty input.
        assertNull(sms.getLastSentTextMessageParams());

        input.setText("Hello over SMS");
        input.findViewById(R.id.button_send).performClick();
        app.getSingleExecutor().submit(() -> { }).get();
        // After a send the input is cleared to an empty string.
        assertEquals("", input.getInputText());
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("+15551234567", sent.getDestinationAddress());
        assertEquals("Hello over SMS", sent.getText());
        // The phone's SMS service reports the message sent
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();

        Cursor stored = app.getContentResolver().query(Uri.parse("content://sms/sent"),
                new String[] {"address", "body"}, null, null, null);
        // Exactly one row in the sent box means the message was stored once; column 1 is the body,
        // following the projection order.
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        assertEquals("Hello over SMS", stored.getString(1));
        stored.close();
        // Shown once in the conversation, marked sent
        for (int i = 0; i < 400 && !texts(conversation).contains("|Sent|"); i++) {
            // Runs for at most 400 rounds of 50 ms, about 20 s, until the list shows the Sent
            // status.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A single adapter item means the stored message and the sent one are not shown twice.
        assertEquals(1, conversation.getAdapter().getCount());
        assertTrue(texts(conversation), texts(conversation).contains("|Hello over SMS"));
        assertTrue(texts(conversation), texts(conversation).contains("|Sent|"));
    }

    /** The texts the conversation shows, each after a bar. */
    private static String texts(ListView list) {
        // Lays the list out at 480 by 800 so its rows exist as child views, then appends each
        // visible text after a bar and adds a closing bar. For rows "Hello" and "Sent" the result
        // is "|Hello|Sent|", so a search for "|Sent|" only matches a whole text.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        collect(list, texts);
        return texts.append('|').toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with its children, so only text the user could
        // see is counted.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView is treated as a leaf and its text is appended as displayed.
        if (view instanceof TextView) {
            texts.append('|').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
