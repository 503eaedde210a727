/*
 * Runs a call from Alice's app to Bob on the same TwoUsers network, then shares an image through
 * the in-call share screen and live video through VideoSharingService. Bob's side is set up
 * entirely through listeners before the call. His MMTEL listener starts and accepts every session,
 * and his messaging listener queues image share invitations on bobHears. His content sharing
 * listener rejects the first video invitation and accepts and queues later ones. The in-call
 * service must be given a turn with runInCallService at each step that hands it work.
 */
package st.jibe.sca.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;
import com.brasavik.rcs.core.ims.service.sharing.video.TerminatingVideoSharingSession;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import st.jibe.sca.R;
import st.jibe.sca.activity.CallActivity;
import st.jibe.sca.activity.call.CallScreensJobTest;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.service.InCallService;
import st.jibe.sdk.client.video.CameraMediaSource;
import st.jibe.sdk.client.videosharing.VideoSharingEvent;
import st.jibe.sdk.client.videosharing.VideoSharingResult;
import st.jibe.sdk.client.videosharing.VideoSharingService;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 12: during a call with another user of the stand-in network, an image picked from the call
 * screen's image button and a live video from the camera reach that user; a live video he refuses
 * fails.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallShareJobTest {

    /**
     * This is the SDP answer Bob sets on an accepted video share. It describes one H264 video
     * stream with payload type 96 on port 40002, receive-only on his side, at the loopback
     * address.
     */
    private static final String ANSWER = "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=video 40002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=recvonly\r\n";

    private TwoUsers users;

    /**
     * Passed to runInCallService and reassigned from its return, so it stays null until the
     * in-call service exists and is reused after that.
     */
    private InCallService inCall;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void imageAndLiveVideoSharedDuringACallReachTheOtherUser() throws Exception {
        users = new TwoUsers();
        JibeApplication app = CallScreensJobTest.startAlice(users);
        ImsModule bob = users.register("+15550002");
        CallScreensJobTest.announceInCall(bob);

        // Bob takes calls, hears image shares, refuses the first live video and accepts the next
        bob.getService(MmtelService.class).addListener((service, session) -> {
            // Every MMTEL session Bob is offered is started and then accepted, so Alice's call
            // connects without further steps.
            session.start();
            session.accept();
        });
        // Only image share invitations and accepted video sessions are queued here, so each poll's
        // type follows from the step it comes after.
        final BlockingQueue<Object> bobHears = new LinkedBlockingQueue<Object>();
        bob.getMessagingManager().addListener(new InstantMessageListener() {
            public void onMessageReceived(InstantMessage message) {
            }

            public void onSessionInvitation(InstantMessageSession session) {
            }

            public void onFileTransferInvitation(ContentSharingTransferSession session) {
            }

            public void onImageSharingInvitation(ContentSharingTransferSession session) {
                bobHears.add(session);
            }

            public void onGroupSessionInvitation(InstantMessageSession session) {
            }
        });
        // Starts true, and getAndSet(false) means exactly the first video invitation is rejected
        // while every later one is accepted.
        AtomicBoolean refuse = new AtomicBoolean(true);
        bob.getContentSharingManager().addListener(session -> {
            if (refuse.getAndSet(false)) {
                session.reject();
            } else {
                ((TerminatingVideoSharingSession) session).setLocalSdp(ANSWER);
                // The local SDP is set before accept, so the accept answers with ANSWER.
                session.accept();
                bobHears.add(session);
            }
        });

        // A call with Bob from his profile: the in-call service follows it as the app starts it,
        // and the call screen shows the image button
        CallActivity call = CallScreensJobTest.callBobFromProfile(app).get();
        View imageButton = call.findViewById(R.id.btn_image_share);
        // Each retry calls runInCallService again and stores the result, so the wait only ends
        // once the service exists and the image button is visible.
        assertTrue(TwoUsers.await(() -> (inCall = CallScreensJobTest.runInCallService(app, inCall)) != null
                && imageButton.getVisibility() == View.VISIBLE));

        // An image picked from the gallery on the in-call share screen the button opens
        File image = new File(app.getCacheDir(), "harbour.jpg");
        // Writes a real 64 by 48 JPEG to the cache directory, which is the file the gallery result
        // will point at.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The click only records a started activity; the share screen is then built from that
        // intent, because Robolectric does not launch it.
        imageButton.performClick();
        // Gives the in-call service a turn after the click before the share screen is built.
        CallScreensJobTest.runInCallService(app, inCall);
        InCallShareActivity screen = Robolectric.buildActivity(InCallShareActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The latest dialog is the share chooser the screen shows on setup. Row 1 of its list is
        // the gallery, per the comment below.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The gallery row of the share dialog
        choices.getAdapter().getView(1, null, choices).performClick();
        // Answers the gallery request that the row click started with RESULT_OK and a file URI for
        // the image.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        // The screen hands the image to the in-call service and closes
        assertTrue(TwoUsers.await(screen::isFinishing));
        // The screen has finished, so the service is given another turn to send the image it was
        // handed.
        CallScreensJobTest.runInCallService(app, inCall);
        // No video has been offered yet, so the only thing Bob can have queued is the image share.
        ContentSharingTransferSession imageShare = (ContentSharingTransferSession) bobHears.poll(10, TimeUnit.SECONDS);
        assertNotNull(imageShare);
        assertEquals("+15550001", imageShare.U());
        assertEquals("harbour.jpg", imageShare.c().d());
        assertEquals("image/jpeg", imageShare.c().c());

        // Live video from the camera through the app's video sharing service: the one Bob refuses
        // fails and is not started, the next reaches him and starts sending
        users.listen(3);
        // Adds camera info at index 0, so the device reports a camera for the camera source.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VideoSharingService video = TwoUsers.connect(new VideoSharingService(app, TwoUsers.quiet()));
        // The first share is rejected by Bob, yet the call still returns code 0 with a session id.
        // The failure arrives later as a VIDEOSHARING_START_FAILED event whose source is that id.
        VideoSharingResult refused = video.shareLiveVideo("+15550002", new CameraMediaSource(1, new SurfaceView(app)));
        assertEquals(0, refused.getCode());
        assertEquals(refused.getSessionId(), users.next(VideoSharingEvent.VIDEOSHARING_START_FAILED).getSource());
        // The second share is accepted: Bob queues the terminating session, and the started event
        // names this share's id.
        VideoSharingResult shared = video.shareLiveVideo("+15550002", new CameraMediaSource(1, new SurfaceView(app)));
        assertEquals(0, shared.getCode());
        assertTrue(bobHears.poll(10, TimeUnit.SECONDS) instanceof TerminatingVideoSharingSession);
        assertEquals(shared.getSessionId(), users.next(VideoSharingEvent.VIDEOSHARING_STARTED).getSource());
    }
}
