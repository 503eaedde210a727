/*
 * Drives the settings screen under Robolectric and checks each change through UserPreferences, the
 * store the app reads, then opens the about screen. The helper tap finds a preference by its key
 * in the screen's list and clicks its row. choose builds on tap to pick an entry from the dialog
 * that row opens, running the main looper before and after so the dialog exists and its choice is
 * stored before any assertion. The single test runs its steps in order on one settings activity,
 * so each step sees the state the earlier ones left.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import st.jibe.sca.R;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 19: the settings screen opens, a setting changed there is the one the app reads, and each
 * list opens with the entries whose values the app reads; muting all group chats reaches a group
 * with its own choice; the chat wallpaper from the gallery is picked and stored for every chat,
 * and the default deletes it; the about screen shows the app's name and version.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps the setting in the settings list. */
    private static void tap(SettingsActivity settings, String key) {
        // Every row whose Preference key matches is clicked, not just the first, and adapter items
        // that are not Preference objects are skipped. No view is needed for the click: null is
        // passed, with the position also used as the row id.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Taps the setting and picks an entry of the list it opens. */
    private static void choose(SettingsActivity settings, String key, int entry) {
        // The key must open a dialog with a list; entry is the zero-based index into that list, so
        // 2 picks the third entry.
        tap(settings, key);
        // The list shows once its window has drawn; the entry tapped closes it and is stored
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // The latest dialog is cast to AlertDialog, so a key that opens no list dialog makes the
        // test fail here.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsChangeWhatTheAppReadsAndAboutShowsTheApp() throws Exception {
        ContactsTabFragmentTest.startApp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference autoAccept = (CheckBoxPreference) settings.findPreference("autoAcceptFileTransfers");
        // The current value is read rather than assumed, so the test holds whichever default the
        // box starts with. The box must show that value, and flipping the box must flip what
        // UserPreferences returns.
        boolean before = UserPreferences.isAutoAcceptFileTransfers();
        assertEquals(before, autoAccept.isChecked());
        autoAccept.setChecked(!before);
        assertEquals(!before, UserPreferences.isAutoAcceptFileTransfers());

        // Muting all group chats overrides a group's own choice
        UserPreferences.setGroupChatNotificationsMuted(7, false);
        // Group 7 is first set to not muted, so finding it muted after the tap shows the
        // all-groups switch wins over the group's own choice. tap toggles, so this expects the
        // switch to start off.
        tap(settings, "muteAllGroupChatNotifications");
        assertTrue(UserPreferences.isGroupChatNotificationsMuted(7));

        // The wallpaper from the gallery: the picture picked is cropped as every chat's; Default deletes it
        File picture = new File(settings.getFilesDir(), "sunset.png");
        // A 60 by 40 PNG is written to the app's files directory and closed before it is offered
        // as the pick, so the file is complete when the screen reads it.
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The file a gallery pick is expected to be stored as for all chats; whether it exists is
        // what the assertions below check.
        File wallpaper = new File(settings.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "chat_wallpaper_default.jpg");
        // Entry 0 only launches the picker: until a picture comes back, the wallpaper is still not
        // from the gallery.
        choose(settings, "chatWallpaper", 0);
        assertFalse(UserPreferences.isChatWallpaperFromGallery(settings));
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The picker's result is fed back as RESULT_OK with the picture's file Uri as its data.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The test waits for the flag, so it does not depend on the result being stored before
        // receiveResult returns.
        assertTrue(TwoUsers.await(() -> UserPreferences.isChatWallpaperFromGallery(settings)));
        assertTrue(wallpaper.exists());
        // Entry 1, the default, must both clear the flag and delete the stored file.
        choose(settings, "chatWallpaper", 1);
        assertFalse(UserPreferences.isChatWallpaperFromGallery(settings) || wallpaper.exists());
        // Each pick below maps a list index to the value the app reads: bubble theme 0 gives
        // bg_chatbubble_me for the user's own bubble, resend 2 gives NEVER_RESEND, name format 1
        // gives last name first, and sort 1 gives sorting by last name.
        choose(settings, "chatBubbleTheme", 0);
        assertEquals(R.drawable.bg_chatbubble_me, UserPreferences.getChatBubbleTheme(settings).myBubble);
        choose(settings, "chatMessageResendAsSms", 2);
        assertEquals(UserPreferences.ChatMessageResendPreference.NEVER_RESEND,
                UserPreferences.getChatMessageResendPreference());
        choose(settings, "contactNameFormat", 1);
        assertTrue(UserPreferences.isContactNameLastNameFirst());
        choose(settings, "contactSortBy", 1);
        assertTrue(UserPreferences.isContactSortByLastName());

        // The about screen's content root must hold a TextView as its first child, reading the app
        // name, one space, then the client version string.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.app_name) + " " + about.getString(R.string.st_client_version),
                ((TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0))
                        .getText().toString());
    }
}
