package st.jibe.sca.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.PowerManager;
import android.view.SurfaceView;
import android.widget.ListView;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.MessagingService;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;
import com.brasavik.rcs.core.ims.service.sharing.video.TerminatingVideoSharingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import st.jibe.sca.Host;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.service.InCallService;
import st.jibe.sdk.client.video.CameraMediaSource;
import st.jibe.sdk.client.videosharing.VideoSharingEvent;
import st.jibe.sdk.client.videosharing.VideoSharingResult;
import st.jibe.sdk.client.videosharing.VideoSharingService;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.filetransfer.ims.ImsFileTransferProvider;
import st.jibe.sdk.rcs.cache.CapabilityService;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.videosharing.ims.VideoSharingSessionProvider;

/**
 * Job 12: during a call with another user of the stand-in network, an image picked on the in-call
 * share screen and a live video from the camera reach that user.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallShareJobTest {

    private static final String ANSWER = "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=video 40002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=recvonly\r\n";

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void imageAndLiveVideoSharedDuringACallReachTheOtherUser() throws Exception {
        JibeApplication app = Host.start();
        // The user signed up, let the app skip battery optimisation and draw over others (jobs 1, 2)
        StatePreferences.setSignedUp(true);
        SdkState.getInstance().setMsisdn("+15550001");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        users = new TwoUsers();
        ImsModule alice = users.register("+15550001");
        ImsModule bob = users.register("+15550002");
        // Alice's engine, its providers joined as RcsEngine joins them when her module has started
        ServiceEngines engines = ServiceEngines.getInstance();
        ReflectionHelpers.setField(engines.getRcsEngine(), "imsModule", alice);
        CapabilityService capabilities = engines.getRcsEngine().getCapabilityCache();
        capabilities.setImsModule(alice);
        engines.getFileTransferEngine().registerProvider(new ImsFileTransferProvider(app, alice.getMessagingManager(),
                engines.getFileTransferEngine(), capabilities, alice.getService(MessagingService.class)));
        engines.getVideoSharingEngine().registerProvider(new VideoSharingSessionProvider(app,
                alice.getContentSharingManager(), engines.getVideoSharingEngine(), capabilities));

        // Bob hears image shares and accepts live video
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
        bob.getContentSharingManager().addListener(session -> {
            ((TerminatingVideoSharingSession) session).setLocalSdp(ANSWER);
            session.accept();
            bobHears.add(session);
        });

        // A call with Bob connected: the app's in-call service follows it, as CommunicationManager tells it
        InCallService inCall = Robolectric.buildService(InCallService.class, new Intent(
                "st.jibe.sca.intent.action.JIBE_CALL_STARTED").putExtra("jibe.intent.extra.userId", "+15550002"))
                .create().startCommand(0, 1).get();

        // An image picked from the gallery on the in-call share screen
        File image = new File(app.getCacheDir(), "harbour.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The share button of the in-call overlay: no share screen for someone not in the call
        inCall.onStartCommand(new Intent("st.jibe.sca.intent.action.REQUEST_IMAGE_SHARE")
                .putExtra("jibe.intent.extra.userId", "+15550003"), 0, 2);
        assertNull(shadowOf(app).getNextStartedActivity());
        inCall.onStartCommand(new Intent("st.jibe.sca.intent.action.REQUEST_IMAGE_SHARE")
                .putExtra("jibe.intent.extra.userId", "+15550002"), 0, 3);
        InCallShareActivity screen = Robolectric.buildActivity(InCallShareActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The gallery row of the share dialog
        choices.getAdapter().getView(1, null, choices).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        // The screen hands the image to the in-call service and closes
        assertTrue(TwoUsers.await(screen::isFinishing));
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!"st.jibe.sca.intent.action.START_IMAGE_SHARE".equals(start.getAction()));
        inCall.onStartCommand(start, 0, 4);
        ContentSharingTransferSession imageShare = (ContentSharingTransferSession) bobHears.poll(10, TimeUnit.SECONDS);
        assertNotNull(imageShare);
        assertEquals("+15550001", imageShare.U());
        assertEquals("harbour.jpg", imageShare.c().d());
        assertEquals("image/jpeg", imageShare.c().c());

        // Live video from the camera through the app's video sharing service
        users.listen(3);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VideoSharingService video = TwoUsers.connect(new VideoSharingService(app, TwoUsers.quiet()));
        VideoSharingResult shared = video.shareLiveVideo("+15550002", new CameraMediaSource(1, new SurfaceView(app)));
        assertEquals(0, shared.getCode());
        assertTrue(bobHears.poll(10, TimeUnit.SECONDS) instanceof TerminatingVideoSharingSession);
        // Bob's answer reaches Alice's engine and the app's session starts sending
        assertEquals(shared.getSessionId(), users.next(VideoSharingEvent.VIDEOSHARING_STARTED).getSource());
    }
}
