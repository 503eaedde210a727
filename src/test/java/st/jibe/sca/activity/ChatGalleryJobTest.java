/*
 * Checks sending pictures through the media store and through the camera. Two JPEGs are written
 * and inserted into the external images table. The chat's gallery request is run as a real
 * GalleryActivity, its visible check boxes are clicked, and its result goes back to the chat.
 * Bob's listener queue then yields one transfer per picture, and the chat's history list is
 * inspected. A second pass registers a camera app, writes a JPEG where the capture intent asks and
 * checks that Bob is offered it. checkBoxes walks the gallery's view tree to find the boxes.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.share.ShareCategory;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Jobs 6 and 7 through the phone's media store: Alice, registered through the stand-in network,
 * opens Share → Gallery in her chat with Bob; the app's gallery lists the two pictures of her
 * phone, she checks both and Done; Bob is offered both. Then a picture from the phone's camera
 * app, through Share → Take picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatGalleryJobTest {

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void twoPicturesCheckedInTheGalleryReachTheOtherUser() throws Exception {
        users = new TwoUsers();
        JibeApplication app = ChatContactCardJobTest.startAlice(users);
        ChatContactCardJobTest.Bob bob = new ChatContactCardJobTest.Bob(new File(app.getCacheDir(), "bob"));
        // Bob's listener queues what reaches him; the test polls that queue for each offer below.
        users.register(ChatContactCardJobTest.BOB).getMessagingManager().addListener(bob);

        // Two pictures her phone's camera took, in its media store
        List<String> names = Arrays.asList("pier.jpg", "dunes.jpg");
        // The pictures go under the public DCIM Camera folder; mkdirs creates it if it is missing,
        // before any file is written there.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        for (String name : names) {
            File picture = new File(camera, name);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Each file is inserted into the external images table with its path and type, so
            // queries of the media store find it.
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, picture.getPath());
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }

        // Her chat with Bob: Share → Gallery opens the app's gallery, which lists both; she checks them
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, ChatContactCardJobTest.BOB, 0)).setup().get();
        MessageInputView input = ChatContactCardJobTest.input(chat);
        input.onCategorySelected(ShareCategory.IMAGE_GALLERY);
        // Robolectric records the gallery request rather than running it, so the test builds
        // GalleryActivity from the very intent the chat asked to start.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick.intent).setup().get();
        View grid = gallery.findViewById(R.id.grid);
        // The grid fills in after loading, so the test waits until exactly two visible boxes show,
        // one per inserted picture.
        assertTrue(TwoUsers.await(() -> checkBoxes(grid, new ArrayList<CheckBox>()).size() == 2));
        for (CheckBox box : checkBoxes(grid, new ArrayList<CheckBox>())) {
            box.performClick();
        }
        // The counter's first number counts the two checked pictures.
        assertEquals("(2/10)", ((TextView) gallery.findViewById(R.id.counter)).getText().toString());
        gallery.findViewById(R.id.done).performClick();

        // Back in the chat both wait as previews; Send
        shadowOf(chat).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertTrue(TwoUsers.await(input::hasPreviewMedia));
        input.findViewById(R.id.button_send).performClick();

        // Bob is offered both pictures, and receives them whole
        Set<String> offered = new HashSet<String>();
        // Offers may arrive in either order, so their c().d() values go into a set compared with
        // the inserted names; each poll waits up to ten seconds.
        for (int i = 0; i < names.size(); i++) {
            ContentSharingTransferSession transfer = (ContentSharingTransferSession) bob.heard.poll(10, TimeUnit.SECONDS);
            assertEquals("image/jpeg", transfer.c().c());
            // The file grows while the transfer runs, so each one is awaited until its length
            // equals c().b().
            assertTrue(TwoUsers.await(() -> transfer.c().getFile().length() == transfer.c().b()));
            offered.add(transfer.c().d());
        }
        assertEquals(new HashSet<String>(names), offered);
        // Her chat draws both as sent, without a sender's picture
        assertTrue(TwoUsers.await(() -> ConversationItemsJobTest.shown(
                chat.chatHistory, R.id.file_transfer_preview).size() == 2));
        // Checked once both previews show: no outgoing row draws a user thumbnail.
        assertTrue(ConversationItemsJobTest.shown(chat.chatHistory, R.id.user_thumbnail).isEmpty());

        // Share → Take picture: the phone's camera app writes its picture where the app asked; the
        // chat finds it, shows it and sends it to Bob
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        input.onCategorySelected(ShareCategory.IMAGE_CAPTURE);
        ShadowActivity.IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
        // The path comes from the EXTRA_OUTPUT URI the app put on the capture intent; the test
        // writes a JPEG there, creating parent folders first, in place of the camera app.
        File taken = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        taken.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(taken)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, since the picture already sits at the asked path.
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertTrue(TwoUsers.await(input::hasPreviewMedia));
        input.findViewById(R.id.button_send).performClick();
        ContentSharingTransferSession picture = (ContentSharingTransferSession) bob.heard.poll(10, TimeUnit.SECONDS);
        // The offered session's c().d() must equal the name of the file written at the capture
        // path.
        assertEquals(taken.getName(), picture.c().d());
    }

    /** The check boxes shown in the view, added to the list. */
    private static List<CheckBox> checkBoxes(View view, List<CheckBox> boxes) {
        // Walks the view tree depth first, collecting only visible CheckBox views; children of
        // hidden groups are still visited, and the same list is filled and returned.
        if (view instanceof CheckBox && view.getVisibility() == View.VISIBLE) {
            boxes.add((CheckBox) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkBoxes(((ViewGroup) view).getChildAt(i), boxes);
            }
        }
        return boxes;
    }
}
