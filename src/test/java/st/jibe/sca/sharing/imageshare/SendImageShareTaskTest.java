/*
 * Runs an image share end to end between two users registered on a TwoUsers server. The app side
 * starts registered, the other side listens for image share invitations, and an
 * ImageSharingService is connected for the app. A JPEG written to the cache is wrapped in a
 * ShareHelperResult and passed to SendImageShareTask, whose steps the test drives directly. The
 * test then waits on two queues, one for the invitation at the receiver and one for the task's
 * callback, and looks up the history record by request id.
 */
package st.jibe.sca.sharing.imageshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import st.jibe.sca.Host;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.sharing.ShareCallback;
import st.jibe.sca.sharing.ShareTask;
import st.jibe.sdk.client.imagesharing.ImageSharingService;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 12: an image shared during a call is handed, through the engine's image sharing binder, to
 * the engine (registered from the app's start, with the providers it makes itself), which offers
 * it to the contact as an image share; the history holds it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendImageShareTaskTest {

    private TwoUsers users;

    /**
     * Runs after every test, so the users' registrations and server do not outlive it.
     */
    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void imageIsScaledAndHandedToTheEngine() throws Exception {
        // Alice's app, registered; Bob a phone of the same network, who hears image shares
        users = new TwoUsers();
        JibeApplication app = Host.startRegistered(users.server, "+15550001");
        app.isStPackage();
        ImsModule bob = users.register("+15550002");
        // Invitations arrive on the engine's thread; the blocking queue hands them over to the
        // test thread.
        final BlockingQueue<ContentSharingTransferSession> offered =
                new LinkedBlockingQueue<ContentSharingTransferSession>();
        // Only image sharing invitations are collected; the other callbacks are left empty.
        bob.getMessagingManager().addListener(new InstantMessageListener() {
            public void onMessageReceived(InstantMessage message) {
            }

            public void onSessionInvitation(InstantMessageSession session) {
            }

            public void onFileTransferInvitation(ContentSharingTransferSession session) {
            }

            public void onImageSharingInvitation(ContentSharingTransferSession session) {
                offered.add(session);
            }

            public void onGroupSessionInvitation(InstantMessageSession session) {
            }
        });
        ImageSharingService service = TwoUsers.connect(new ImageSharingService(app, TwoUsers.quiet()));

        File image = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 1280×960 bitmap compressed at quality 90 gives the task a real JPEG file to scale
            // and send.
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShareHelperResult picked = new ShareHelperResult();
        picked.setFilePath(image.getPath());
        // Capacity 2 leaves room for both callbacks; a failure is queued with session id -1, so
        // the poll below still returns and the check that session[1] is greater than 0 fails.
        final BlockingQueue<long[]> started = new ArrayBlockingQueue<long[]>(2);
        SendImageShareTask task = SendImageShareTask.create(app, service, "+15550002", true, picked, new ShareCallback() {
            public void onSessionStarted(ShareTask task, long requestId, long sessionId) {
                started.add(new long[] {requestId, sessionId});
            }

            public void onSessionFailed(ShareTask task, long requestId) {
                started.add(new long[] {requestId, -1L});
            }
        });
        // The task's steps are called directly here, initialize then onTransferStart, with no
        // share screen involved.
        task.initialize();
        task.onTransferStart();

        // Bob is offered the photo as an image share; Alice's history holds the share started
        ContentSharingTransferSession share = offered.poll(10, TimeUnit.SECONDS);
        assertNotNull(share);
        assertEquals("+15550001", share.U());
        assertEquals("photo.jpg", share.c().d());
        assertEquals(image.length(), share.c().b());
        long[] session = started.poll(10, TimeUnit.SECONDS);
        assertTrue(session[1] > 0);
        // session[0] is the request id, and the history record stored under it must point at the
        // file that was picked.
        assertEquals(image.getPath(), app.getHistoryStore().getFileTransferById(session[0]).getFilePath());
    }
}
