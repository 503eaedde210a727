/*
 * Drives the launcher's contacts and conversations tabs while contacts go into the contacts
 * provider and an SMS into the inbox, then checks the rows the tabs build. Rows are read through
 * row(), which lays the list out before taking a child. Waits use TwoUsers.await, and some of them
 * also move the main looper a second per try to reach the tab's delayed refresh. State carries
 * from step to step: the block set from the conversation is what the filter, the profile's buttons
 * and the delete step then see. startApp and addContact are public static helpers.
 */
package st.jibe.sca.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavik.rcs.core.ims.service.capability.Capabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.activity.ContactProfileActivity;
import st.jibe.sca.activity.SplashScreenActivity;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sdk.client.contacts.ContactsManager2;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Jobs 13, 17: a contact saved in the phonebook while the app runs, whose number the engine finds to
 * be an RCS user, is listed in the launcher's contacts tab with the RCS logo and opens its profile;
 * blocked from her conversation in the conversations tab, she is listed once under the blocked
 * filter. Her profile unblocks and blocks her again; another contact deleted from his profile is
 * reported deleted and no longer listed.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabFragmentTest {

    /**
     * Ann's number serves as her IMS registration with chat capability, her phonebook number and
     * her SMS address, which ties together her contact, capability, conversation and block state.
     */
    static final String NUMBER = "+15555550100";

    private TwoUsers users;

    /** The app started as the user starts it once the permissions are granted, on the host's device. */
    public static Application startApp() throws Exception {
        // Host.start returns the app without registering it, and initialize is then called on it
        // directly.
        JibeApplication app = Host.start();
        app.initialize();
        return app;
    }

    /** A phonebook contact with one number, as the device's contacts app saves it. */
    public static long addContact(Application app, String name, String number) {
        // An empty raw contact is inserted first, and its id links the name and phone data rows
        // inserted after it.
        Uri raw = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long rawId = ContentUris.parseId(raw);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        // The name is split on spaces, so "Ann Lee" gives the given name Ann and the family name
        // Lee. A name without a space throws ArrayIndexOutOfBoundsException at index 1.
        values.put(StructuredName.GIVEN_NAME, name.split(" ")[0]);
        values.put(StructuredName.FAMILY_NAME, name.split(" ")[1]);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        // The aggregate contact id is read back from the raw contact row, and it is this id that
        // the profile intent must carry.
        android.database.Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts.CONTACT_ID}, "_id=" + rawId, null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private static View row(ListView list, int index) {
        // Measures and lays out on every call so children match the current data. Index 0 is the
        // first row after the headers and -1 is the last header. The result is null when no such
        // row is laid out within 480 by 2000.
        list.measure(480, 2000);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(list.getHeaderViewsCount() + index);
    }

    /** The launcher's tab of that class. */
    private static <T> T tab(FragmentActivity launcher, Class<T> type) {
        // Returns the first fragment of the given type that the support fragment manager holds,
        // and fails the test with an AssertionError if there is none.
        for (Fragment fragment : launcher.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** The texts of the conversation row's menu once long-pressed. */
    private static List<String> longPress(ListView list, View row) {
        // Opens the row's context menu and takes the latest dialog to be that menu. It collects
        // each item's string so callers can find Block or Unblock by text and click it by index.
        list.showContextMenuForChild(row);
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) {
            items.add(String.valueOf(menu.getItem(i)));
        }
        return items;
    }

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void contactSavedWhileRunningListedWithItsCapabilityOpensAndIsBlockedFromItsConversation()
            throws Exception {
        users = new TwoUsers();
        Capabilities chat = new Capabilities();
        // Chat support announced for NUMBER's registration lets the engine's capability check for
        // Ann find her an RCS user.
        chat.setChatSupported(true);
        TwoUsers.announce(users.register(NUMBER), chat);
        // Signed up, past the start's gates (job 1)
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
        // Alice's app registers under another number, so NUMBER stays a remote contact.
        JibeApplication app = Host.startRegistered(users.server, "+15555550199");
        SplashScreenActivity launcher = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ContactsTabFragment fragment = tab(launcher, ContactsTabFragment.class);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Ann, an RCS user, and Bob saved in the phonebook while the app runs: both listed, the
        // engine asked for their capabilities and Ann's show (the tab refreshes 2 s after a change)
        long contactId = addContact(app, "Ann Lee", NUMBER);
        addContact(app, "Bob Roe", "+15555550111");
        assertTrue(TwoUsers.await(() -> {
            // Each try moves the main looper a second forward, so the refresh delayed 2 s after a
            // change comes due within two tries.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return row(list, 1) != null && row(list, 0).findViewById(R.id.joyn_logo).getVisibility() == View.VISIBLE;
        }));

        // Ann wrote an SMS, not read yet
        ContentValues sms = new ContentValues();
        sms.put("address", NUMBER);
        sms.put("body", "Hi");
        // The inbox row is inserted without a read value, and the bold title check below relies on
        // it counting as unread.
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);

        View ann = row(list, 0);
        assertEquals("Ann Lee", ((TextView) ann.findViewById(R.id.name)).getText().toString());
        // Bob announced no capabilities, so his logo stays gone. The header above the contacts,
        // row(list, -1), must show the new group chat title.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.joyn_logo).getVisibility());
        // Above the contacts, the new group chat row shows its words
        assertEquals(app.getString(R.string.group_chat_dialog_title), ((TextView) ((ViewGroup) row(list, -1)
                .findViewById(R.id.new_group_chat_layout)).getChildAt(0)).getText().toString());

        // A tap opens the contact's profile, which shows its name
        list.performItemClick(ann, list.getHeaderViewsCount(), 0);
        // The tap at the header count is Ann's adapter position. The launcher's started intent is
        // taken from its shadow, and it must carry the id addContact returned.
        Intent profile = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(contactId, profile.getLongExtra("jibe.intent.extra.contactId", -1));
        ContactProfileActivity screen = Robolectric.buildActivity(ContactProfileActivity.class, profile).setup().get();
        assertTrue(!screen.isFinishing());

        // Her conversation, once its unread count shows (bold), is not blocked and offers Block
        ListView chats = (ListView) tab(launcher, ConversationsFragment.class).getView()
                .findViewById(android.R.id.list);
        // Waits until Ann's conversation is at row 0 with a bold title before its blocked state
        // and menu are checked.
        assertTrue(TwoUsers.await(() -> row(chats, 0) != null
                && ((TextView) row(chats, 0).findViewById(R.id.title)).getTypeface().getStyle() == Typeface.BOLD));
        assertEquals(View.GONE, row(chats, 0).findViewById(R.id.blocked_image).getVisibility());
        List<String> menu = longPress(chats, row(chats, 0));
        assertTrue(menu.toString(), menu.contains(app.getString(R.string.block))
                && !menu.contains(app.getString(R.string.unblock)));
        // Clicking Block by its menu index only opens a confirmation; nothing is blocked until the
        // positive button is pressed.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(menu.indexOf(app.getString(R.string.block)));
        // Blocked after the user confirms, the conversation shows it and offers Unblock
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TwoUsers.await(
                () -> row(chats, 0).findViewById(R.id.blocked_image).getVisibility() == View.VISIBLE));
        // The block is recorded in ContactsManager2 under her number, not only on the row.
        assertTrue(ContactsManager2.getInstance(app).isBlocked(NUMBER));
        assertTrue(longPress(chats, row(chats, 0)).contains(app.getString(R.string.unblock)));

        // She is the one contact under the blocked filter, listed once
        fragment.applyFilter(ContactsTabFragment.ContactFilter.SHOW_BLOCKED);
        // Waits until row 1 is gone or is no longer Bob, then counts adapter rows after the
        // headers: exactly 1 means Ann is listed once.
        assertTrue(TwoUsers.await(() -> row(list, 1) == null || !"Bob Roe".equals(
                ((TextView) row(list, 1).findViewById(R.id.name)).getText().toString())));
        assertEquals(1, list.getCount() - list.getHeaderViewsCount());
        View blocked = row(list, 0);
        assertEquals("Ann Lee", ((TextView) blocked.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.blocked_image).getVisibility());

        // Her profile, opened there, unblocks her (she leaves the filter) and then blocks her again
        list.performItemClick(blocked, list.getHeaderViewsCount(), 0);
        ContactProfileActivity annProfile = Robolectric.buildActivity(ContactProfileActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The profile's buttons are found by R.string ids used as view ids, and only one of block
        // and unblock is present at a time.
        annProfile.findViewById(R.string.unblock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once unblocked, Ann leaves the blocked filter, so row 0 becomes null; blocking her again
        // brings her back.
        assertTrue(TwoUsers.await(() -> annProfile.findViewById(R.string.block) != null && row(list, 0) == null));
        annProfile.findViewById(R.string.block).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TwoUsers.await(() -> annProfile.findViewById(R.string.unblock) != null && row(list, 0) != null));

        // Bob deleted from his profile: the tab says so and no longer lists him
        fragment.applyFilter(ContactsTabFragment.ContactFilter.SHOW_ALL);
        // With all contacts shown again, Bob is row 1, which is adapter position header count plus
        // 1.
        assertTrue(TwoUsers.await(() -> row(list, 1) != null));
        list.performItemClick(row(list, 1), list.getHeaderViewsCount() + 1, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        ContactProfileActivity bobProfile = Robolectric.buildActivity(ContactProfileActivity.class, opened).setup().get();
        bobProfile.findViewById(R.string.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the confirmation queued, so the profile finishes with its
        // result code.
        ShadowLooper.idleMainLooper();
        assertTrue(bobProfile.isFinishing());
        // The profile's result is handed to the launcher by hand through its shadow, and the
        // launcher must then show the contact deleted toast.
        shadowOf(launcher).receiveResult(opened, shadowOf(bobProfile).getResultCode(), null);
        assertEquals(app.getString(R.string.contact_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(TwoUsers.await(() -> {
            // Each try moves a second forward to reach the delayed refresh, until Bob's row is
            // gone.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return row(list, 1) == null;
        }));
    }
}
