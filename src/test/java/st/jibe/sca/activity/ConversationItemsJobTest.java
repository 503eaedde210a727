/*
 * Seeds one conversation with two received SMS in the phone provider and, in the history store,
 * two chat messages and two picture transfers. It then works through that conversation's rows: a
 * linked number offers a call, long-press menus give details, delete, forward and send as SMS, and
 * a tapped picture opens the viewer. Results are checked where they land: in started intents, the
 * SMS provider, the history store and the re-read list. The helpers below lay the list out and
 * flatten it into text, so each lookup sees the rows the adapter draws.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageTextView;
import st.jibe.sca.views.widget.ClickableLinkSpan;
import st.jibe.sdk.client.chatsession.message.TextMessage;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 17: in a conversation with stored messages, a message's details open from its long-press
 * menu, a picture opens in the viewer, and one message is deleted from its long-press menu while
 * the others stay.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationItemsJobTest {

    /**
     * The conversation's number: the SMS come from it and the history entries are stored under it.
     */
    static final String NUMBER = "+15557654321";
    /**
     * A second number, used only as the target of the forward.
     */
    private static final String OTHER = "+15557650199";

    /**
     * The app started on a phone by a user who signed up, made the app the default SMS app and
     * granted what its gates ask, with the SMS received from the number.
     */
    static JibeApplication startWithSms(String... bodies) throws Exception {
        // Host.start is followed by the same gates ContactScreensTest.start clears: sign-up,
        // battery exemption, overlay drawing, default SMS package and telephony.
        JibeApplication app = Host.start();
        app.isStPackage();
        StatePreferences.setSignedUp(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Each body becomes one inbox SMS from NUMBER, in argument order; with no bodies nothing
        // is inserted.
        for (String body : bodies) {
            ContentValues sms = new ContentValues();
            sms.put("address", NUMBER);
            sms.put("body", body);
            app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        }
        return app;
    }

    @Test
    public void detailsViewerAndDeletingOneItem() throws Exception {
        JibeApplication app = startWithSms("First SMS", "Second SMS");
        HistoryStore store = app.getHistoryStore();
        // The two chat items differ in their trailing arguments. The one with text "Not delivered"
        // is the one the send-as-SMS step must later remove from the store.
        long chatId = store.createChatItem(NUMBER, new TextMessage("Over RCS: +15557650188", "m1"), -1L, 1, 1).getId();
        long failedId = store.createChatItem(NUMBER, new TextMessage("Not delivered", "m3"), -1L, 2, 2).getId();
        // Each picture is a real 40 × 30 PNG recorded as a file transfer with its path, URI and
        // name, which gives the viewer two images to page through.
        for (String name : new String[] {"beach.png", "dune.png"}) {
            File picture = new File(app.getFilesDir(), name);
            FileOutputStream out = new FileOutputStream(picture);
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            store.insertFileTransfer(NUMBER, 7, -1, new FileTransferInfo(FileTransferServiceType.FILE_TRANSFER,
                    picture.getPath(), "image/png"), picture.getPath(), Uri.fromFile(picture), null, name, 3, 1);
        }

        ActivityController<ChatConversationActivity> chatScreen = Robolectric.buildActivity(
                ChatConversationActivity.class, PhoneNumbers.buildMessageIntent(app, NUMBER, 0)).setup();
        ChatConversationActivity chat = chatScreen.get();
        ListView list = chat.chatHistory;
        // Waits until the RCS text appears, then requires the SMS and the history item to show in
        // the same list.
        String shown = waitFor(list, texts -> texts.contains("Over RCS"));
        assertTrue(shown, shown.contains("First SMS") && shown.contains("Over RCS"));

        // The number in the message, tapped, offers to call it
        for (View row : rows(list)) {
            // Clicks every ClickableLinkSpan in every MessageTextView; the latest dialog
            // afterwards is the one the last click opened.
            if (row instanceof MessageTextView && ((TextView) row).getText() instanceof Spanned) {
                Spanned text = (Spanned) ((TextView) row).getText();
                for (ClickableLinkSpan number : text.getSpans(0, text.length(), ClickableLinkSpan.class)) {
                    number.onClick(row);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's first item must start the call, as the started intent checked below shows.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Keeps only digits and plus signs from the tel data, so formatting in the URI does not
        // matter.
        assertEquals("+15557650188", call.getData().getSchemeSpecificPart().replaceAll("[^+0-9]", ""));

        // The message's details, from its long-press menu
        longPressMenu(list, "Over RCS", app.getString(R.string.message_details_title));
        Intent detailsIntent = shadowOf(chat).getNextStartedActivity();
        // With -1 as the default, an intent missing the id fails here instead of matching some
        // item.
        assertEquals(chatId, detailsIntent.getLongExtra(MessageDetailsActivity.EXTRA_HISTORY_ITEM_ID, -1));
        MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class, detailsIntent)
                .setup().get();
        TextView message = (TextView) details.findViewById(R.id.message);
        // The details screen fills in after it opens; waiting for any text avoids reading it while
        // it is still empty.
        assertTrue(TwoUsers.await(() -> message.getText().length() > 0));
        assertTrue(message.getText().toString().startsWith("Over RCS"));
        // Exactly one row is expected in members_details for this one-to-one message.
        assertEquals(1, ((ListView) details.findViewById(R.id.members_details)).getAdapter().getCount());

        // A picture, tapped in the conversation, opens in the viewer beside the other, with Forward
        list.findViewById(R.id.file_transfer_preview).performClick();
        // findViewById returns the first file_transfer_preview in the laid-out list, so only that
        // picture row was tapped.
        Intent viewerIntent = shadowOf(chat).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewerIntent.getComponent().getClassName());
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, viewerIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!viewer.isFinishing() && !viewer.getSupportFragmentManager().getFragments().isEmpty());
        // The pager must hold both pictures even though only one was tapped.
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.forward).getVisibility());

        // One SMS deleted from its long-press menu, which offers no details of the phone's SMS, and
        // confirmed: gone from the provider and the conversation, the others stay
        List<String> offered = longPressMenu(list, "First SMS", app.getString(R.string.delete));
        assertFalse(offered.toString(), offered.contains(app.getString(R.string.message_details_title)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the second inbox SMS may remain in the provider, while the RCS item in the history
        // store stays untouched.
        assertTrue(TwoUsers.await(() -> "[Second SMS]".equals(smsBodies(app).toString())));
        assertNotNull(store.getCommunicationItemById(chatId));
        // The list changes after the provider does, so it is re-read until the deleted row is
        // gone.
        shown = waitFor(list, texts -> !texts.contains("First SMS"));
        assertFalse(shown, shown.contains("First SMS"));
        assertTrue(shown, shown.contains("Second SMS") && shown.contains("Over RCS"));

        // The received SMS forwarded from its long-press menu: the new conversation screen has its
        // text, another number typed, sent, and the chat it opens sends it to him
        longPressMenu(list, "Second SMS", app.getString(R.string.forward));
        StartNewConversationActivity next = ContactScreensTest.open(shadowOf(chat).getNextStartedActivity());
        ((EditText) next.findViewById(R.id.search_box)).setText(OTHER + ",");
        // No text is typed here, so what gets sent is the text the forward put on the screen.
        next.findViewById(R.id.chat_message_input).findViewById(R.id.button_send).performClick();
        // Opening the chat that screen started is what must send the SMS to the other number.
        ContactScreensTest.open(shadowOf(next).getNextStartedActivity());
        assertTrue(TwoUsers.await(() -> sms(app, OTHER, "Second SMS")));

        // The failed RCS message sent as SMS from its long-press menu leaves the history store
        longPressMenu(list, "Not delivered", app.getString(R.string.chat_menu_send_as_sms));
        assertTrue(TwoUsers.await(() -> sms(app, NUMBER, "Not delivered")));
        // Sending as SMS must remove the history entry, so getCommunicationItemById returns null
        // for it afterwards.
        assertNull(store.getCommunicationItemById(failedId));

        // Back on the chat, which goes by SMS, the RCS message still undelivered is offered as SMS
        chatScreen.pause().resume();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.undelivered_messages_dialog_title), shadowOf(prompt).getTitle());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the prompt must send the remaining RCS text as SMS to the conversation's
        // number.
        assertTrue(TwoUsers.await(() -> sms(app, NUMBER, "Over RCS: +15557650188")));
    }

    /** Whether the phone's provider holds an SMS with the body to or from the number. */
    private static boolean sms(Context context, String number, String body) {
        try (Cursor sms = context.getContentResolver().query(Uri.parse("content://sms"), new String[] {"_id"},
                "address = ? AND body = ?", new String[] {number, body}, null)) {
            return sms.getCount() > 0;
        }
    }

    /**
     * Long-presses the row showing the text and picks the entry of its menu with the title.
     *
     * @return the titles of the menu's entries
     */
    private static List<String> longPressMenu(ListView list, String text, String entry) {
        // Lays the list out first; without that, getChildCount below would be zero and no row
        // would be found.
        texts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // Every matching row gets a context menu; when several match, the last one's menu
                // is the dialog read below.
                list.showContextMenuForChild(list.getChildAt(i));
            }
        }
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<String>();
        // Collects the entry titles in menu order, so indexOf gives the position to click; the
        // entry must be one the menu offers.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        shadowOf(menu).clickOnItem(titles.indexOf(entry));
        return titles;
    }

    /** The bodies of the SMS in the phone's provider. */
    static List<String> smsBodies(Context context) {
        List<String> bodies = new ArrayList<String>();
        try (Cursor sms = context.getContentResolver().query(Uri.parse("content://sms"), new String[] {"body"},
                null, null, null)) {
            // Rows come in whatever order the provider returns, which is why the delete check
            // compares with a one-element list.
            while (sms.moveToNext()) {
                bodies.add(sms.getString(0));
            }
        }
        return bodies;
    }

    /** @return the texts shown once they are as expected, or after 10 s */
    static String waitFor(ListView list, Predicate<String> expected) throws Exception {
        // The await result is ignored; the list is read again and returned either way, and callers
        // assert on it.
        TwoUsers.await(() -> expected.test(texts(list)));
        return texts(list);
    }

    /** The texts the conversation shows, each between bars. */
    static String texts(View list) {
        StringBuilder texts = new StringBuilder();
        for (View view : rows(list)) {
            if (view instanceof TextView) {
                texts.append('|').append(((TextView) view).getText());
            }
        }
        // The closing bar encloses every text, so rows showing "First SMS" and "Second SMS" give
        // "|First SMS|Second SMS|".
        return texts.append('|').toString();
    }

    /** The views with the id that the conversation shows, laid out. */
    static List<View> shown(View list, int id) {
        List<View> views = rows(list);
        // Keeps only the visible, laid-out views whose id equals the given one.
        views.removeIf(view -> view.getId() != id);
        return views;
    }

    /** The views the conversation shows, laid out. */
    private static List<View> rows(View list) {
        if (list instanceof ListView) {
            // Only a ListView root is measured and laid out, at exactly 480 × 1600, which makes it
            // create the rows that fit; rows beyond that height are not produced.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
        }
        List<View> views = new ArrayList<View>();
        views.add(list);
        // Walks the tree breadth first in one growing list, appending each visible group's
        // children after it.
        for (int next = 0; next < views.size(); next++) {
            View view = views.get(next);
            if (view.getVisibility() != View.VISIBLE) {
                // An invisible view is removed and the index stepped back, so the view that moved
                // into its slot is still visited; its children were never added, so hidden
                // subtrees drop out entirely.
                views.remove(next--);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return views;
    }
}
