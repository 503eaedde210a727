/*
 * Picks a generated picture through the chat screen's wallpaper menu and checks that a bitmap ends
 * up in the chat's wallpaper view, then repeats the pick with a JPEG whose EXIF marks a horizontal
 * flip and checks the pixel colours. Between steps the test sleeps and idles the main looper,
 * until the shown bitmap appears or is replaced, at most 500 rounds of 20 ms each. shown() reads
 * the bitmap straight from the activity's wallpaper field.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatWallpaperJobTest {

    @Test
    public void pickedPictureShowsBehindTheChat() throws Exception {
        JibeApplication app = Host.start();
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, "+15557654321", 0)).setup().get();
        // shown() returns null here, so the view holds a BitmapDrawable that has no bitmap yet.
        assertNull(shown(chat));

        File picture = new File(app.getFilesDir(), "sunset.png");
        FileOutputStream out = new FileOutputStream(picture);
        // A 60 by 40 ARGB_8888 bitmap, written as a PNG at full quality.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The menu's wallpaper item offers the gallery, and the user takes it
        shadowOf(chat).clickMenuItem(R.id.menu_conversation_wallpaper);
        // Idling the main looper lets the menu's dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // 15 is the request code the result is returned with below.
        assertEquals(15, shadowOf(chat).getNextStartedActivityForResult().requestCode);
        // What the gallery picker gives back; with no crop screen on the phone the app crops it
        chat.onActivityResult(15, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The wallpaper shows up only after later main-looper work has run, so each round sleeps
        // and idles until a bitmap is shown.
        for (int i = 0; i < 500 && shown(chat) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(shown(chat));

        // A photo stored mirrored left to right (EXIF horizontal flip) shows the right way round
        Bitmap halves = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // Red over the whole picture; the clipped canvas then paints x from 30 to 59 blue, so the
        // stored left half is red and the right half blue.
        halves.eraseColor(Color.RED);
        Canvas right = new Canvas(halves);
        right.clipRect(30, 0, 60, 40);
        right.drawColor(Color.BLUE);
        File photo = new File(app.getFilesDir(), "mirrored.jpg");
        out = new FileOutputStream(photo);
        halves.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Orientation 2, a horizontal mirror, written into the JPEG's EXIF.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        exif.saveAttributes();
        // Kept so the loop below can wait until a different Bitmap object is shown.
        Bitmap before = shown(chat);
        chat.onActivityResult(15, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        for (int i = 0; i < 500 && shown(chat) == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // x 1 at mid-height is red in the file and blue once the flip is applied. JPEG compression
        // shifts the colours a little, so the channels are compared rather than exact values.
        int left = shown(chat).getPixel(1, shown(chat).getHeight() / 2);
        assertTrue(Color.blue(left) > Color.red(left));
    }

    /**
     * Throws if the view holds no drawable or one that is not a BitmapDrawable; returns null only
     * for a BitmapDrawable without a bitmap.
     */
    private static Bitmap shown(ChatConversationActivity chat) {
        return ((BitmapDrawable) chat.wallpaper.getDrawable()).getBitmap();
    }
}
