/*
 * Sets up a user who has signed up and made the app the default SMS app. It stores one inbox SMS
 * and opens the conversation activity for its address. It then runs RemoveOneToOneTask, accepts
 * its confirmation dialog, and checks three things: the SMS row is gone, the store list no longer
 * holds the thread, and the message count is zero.
 */
package st.jibe.sca.manager.removal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;

import st.jibe.sca.Host;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sdk.filetransfer.TwoUsers;

/** Job 17: a one-to-one conversation is removed with its messages once the user confirms. */
@RunWith(RobolectricTestRunner.class)
public class RemoveOneToOneTaskTest {

    @Test
    public void confirmedRemovalDeletesTheConversationsMessages() throws Exception {
        JibeApplication app = Host.start();
        // Called for its effect: once the permissions are held, the app sets up its stores.
        app.isStPackage();
        // A user who signed up, made the app the default SMS app and granted what its gates ask
        StatePreferences.setSignedUp(true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        ContentValues sms = new ContentValues();
        sms.put("address", "+15557654321");
        sms.put("body", "Hi");
        // The returned row URI is kept so the same SMS can be queried after the removal.
        Uri stored = app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        ChatConversationActivity activity = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, "+15557654321", 0)).setup().get();
        MessageStore conversation = activity.getChatState().getMmsSender(activity);
        // The thread id is read before removal, so the store list can later be checked against
        // forThreadId of it.
        long thread = conversation.getThreadId();

        // A one-element array lets the anonymous callback store a result that the lambda below can
        // read; it stays false unless the task finishes with true.
        final boolean[] finished = new boolean[1];
        new RemoveOneToOneTask(activity, new RemoveConversationTask.RemovalCallback() {
            @Override
            public void onFinished(boolean result) {
                finished[0] = result;
            }

            @Override
            public void onCancelled() {
            }
        }, conversation, "+15557654321").start();
        // The confirmation the user accepts (the progress of preparing may show over it)
        final AlertDialog[] confirm = new AlertDialog[1];
        // ProgressDialog extends AlertDialog, so it is skipped to find the real confirmation; if
        // none appears, confirm[0] stays null and the click below fails.
        TwoUsers.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                    confirm[0] = (AlertDialog) dialog;
                }
            }
            return confirm[0] != null;
        });
        confirm[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TwoUsers.await(() -> finished[0]));
        Cursor left = app.getContentResolver().query(stored, null, null, null, null);
        // A query on the saved row URI finds nothing, so the SMS itself was deleted, not just
        // hidden.
        assertEquals(0, left.getCount());
        left.close();
        // forThreadId is compared against the list of stores, so the conversation's store must no
        // longer be registered.
        assertFalse(MessageStore.getAllStores().contains(MessageStore.forThreadId(thread)));
        assertEquals(0, conversation.getMessageCount());
    }
}
