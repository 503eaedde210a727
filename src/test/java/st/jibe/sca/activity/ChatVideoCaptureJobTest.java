/*
 * Runs a whole video message between two registered users. The recipient's listener is attached
 * first, and the sender's chat is opened with the record-video action. The camera activity is
 * built from the exact intent the chat started for a result. The test writes what the recorder and
 * decoder would produce, hands the camera's result back to the chat through that same request
 * intent and presses Send. It then waits for the recipient's listener to hear a transfer session
 * whose file grows to the recorded file's length.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.view.View;

import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Jobs 7 and 11 through the phone's media store: Alice, registered through the stand-in network,
 * leaves Bob a video message after a call he did not answer: her chat with him opens the app's
 * camera screen (as Share → Video does), she records, stops, and Send shows; her chat sends it and
 * Bob is offered it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatVideoCaptureJobTest {

    /**
     * Created inside the test and closed in tearDown, so the registered users are released even
     * when an assertion fails.
     */
    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void recordedVideoSentAndOffered() throws Exception {
        users = new TwoUsers();
        JibeApplication app = ChatContactCardJobTest.startAlice(users);
        ChatContactCardJobTest.Bob bob = new ChatContactCardJobTest.Bob(new File(app.getCacheDir(), "bob"));
        // The listener is attached before the chat opens, so it is already in place when the offer
        // arrives.
        users.register(ChatContactCardJobTest.BOB).getMessagingManager().addListener(bob);

        // Bob did not answer her call: "Leave a video message" opens her chat with him, which opens
        // the camera screen; she records and stops
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class,
                new Intent("st.jibe.sca.intent.action.RECORD_VIDEO").setClass(app, ChatConversationActivity.class)
                        .putExtra("jibe.intent.extra.userId", ChatContactCardJobTest.BOB)).setup().get();
        MessageInputView input = ChatContactCardJobTest.input(chat);
        // The chat must have started this request on creation. Its intent is used twice: to build
        // the camera screen and, later, to route the camera's result back to the chat.
        ShadowActivity.IntentForResult record = shadowOf(chat).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(record.intent)).setup().get();
        View send = camera.findViewById(R.id.send);
        assertEquals(View.GONE, send.getVisibility());
        // The first click on the capture button starts recording; the second click further down
        // stops it, and only then may Send show.
        camera.findViewById(R.id.capture_video).performClick();
        // What the device's recorder would write into its output file, and its decoder read there
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mediaRecorder");
        // Reads the private mediaRecorder field by name, so renaming that field breaks this test.
        File video = new File(shadowOf(recorder).getOutputPath());
        try (RandomAccessFile out = new RandomAccessFile(video, "rw")) {
            // Makes the output file 200 × 1024 = 204800 bytes long; the recipient's copy must
            // reach this length at the end.
            out.setLength(200 * 1024);
        }
        // The width and height are registered for this exact path, so the decoder's shadow answers
        // only for the file the recorder was told to write.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        camera.findViewById(R.id.capture_video).performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();

        // Back in the chat the video waits as a preview; Send
        shadowOf(chat).receiveResult(record.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Replaying the camera's result code and intent as the answer to the chat's own request is
        // what must put the preview into the input view, polled for here.
        assertTrue(TwoUsers.await(input::hasPreviewMedia));
        input.findViewById(R.id.button_send).performClick();

        // Bob is offered the video, with its name, type and size, and receives it whole
        ContentSharingTransferSession transfer = (ContentSharingTransferSession) bob.heard.poll(10, TimeUnit.SECONDS);
        // poll returns null after 10 seconds with nothing heard; the cast lets that through, and
        // the first call on transfer then throws instead of asserting.
        assertEquals(video.getName(), transfer.c().d());
        assertTrue(transfer.c().c().startsWith("video/"));
        assertEquals(video.length(), transfer.c().b());
        // This passes only when the received file has grown to the full 204800 bytes, so a partial
        // transfer fails once the wait runs out.
        assertTrue(TwoUsers.await(() -> transfer.c().getFile().length() == video.length()));
    }
}
