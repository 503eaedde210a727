/*
 * Checks that a gallery picture chosen from the chat menu ends up as the chat's wallpaper bitmap.
 * The menu item opens a dialog, and its first item starts a picker for a result. The test answers
 * that request itself with a file URI. The picture is then processed away from the main thread, so
 * the test polls, draining the main looper between sleeps, until the wallpaper view's bitmap
 * appears.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.PhoneNumbers;

/**
 * Job 19: a picture picked from the gallery as the chat wallpaper, from the chat screen's menu, is
 * cropped, stored and shown behind the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWallpaperJobTest {

    @Test
    public void pickedPictureShowsBehindTheChat() throws Exception {
        JibeApplication app = Host.start();
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, "+15557654321", 0)).setup().get();
        // Requires the wallpaper view to hold a BitmapDrawable with no bitmap yet; a null drawable
        // would throw inside shown instead.
        assertNull(shown(chat));

        File picture = new File(app.getFilesDir(), "sunset.png");
        FileOutputStream out = new FileOutputStream(picture);
        // A real 60 × 40 PNG written to app storage is the picture the picker hands back.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The menu's wallpaper item offers the gallery, and the user takes it
        shadowOf(chat).clickMenuItem(R.id.menu_conversation_wallpaper);
        // Runs posted work so that the dialog the menu item opens exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The same request code, 15, is passed back to onActivityResult below as the picker's
        // answer.
        assertEquals(15, shadowOf(chat).getNextStartedActivityForResult().requestCode);
        // What the gallery picker gives back; with no crop screen on the phone the app crops it
        chat.onActivityResult(15, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Up to 500 rounds of 20 ms, about 10 seconds, each followed by draining the main looper
        // so results posted from background work are applied.
        for (int i = 0; i < 500 && shown(chat) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(shown(chat));
    }

    private static Bitmap shown(ChatConversationActivity chat) {
        // Casting a null drawable yields null and getBitmap then throws, so this works only while
        // the view holds a BitmapDrawable.
        return ((BitmapDrawable) chat.wallpaper.getDrawable()).getBitmap();
    }
}
