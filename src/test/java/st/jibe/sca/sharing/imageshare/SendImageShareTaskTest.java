package st.jibe.sca.sharing.imageshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import st.jibe.sca.Host;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.sharing.ShareCallback;
import st.jibe.sca.sharing.ShareTask;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.imagesharing.ImageSharingService;
import st.jibe.sdk.filetransfer.FileTransferEngineProvider;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.service.ServiceEngines;

/**
 * Job 12: an image shared during a call is scaled to its preview and handed, through the engine's
 * file transfer binder, to the engine, which starts the share for the contact.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendImageShareTaskTest {

    @Test
    public void imageIsScaledAndHandedToTheEngine() throws Exception {
        JibeApplication app = Host.start();
        app.isStPackage();
        // What reaches the engine's transport: the contact and the transfer's info
        final BlockingQueue<Object[]> requests = new ArrayBlockingQueue<Object[]>(2);
        ServiceEngines.getInstance().getFileTransferEngine().registerProvider((FileTransferEngineProvider) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {FileTransferEngineProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getPriority")) {
                        return FileTransferEngineProvider.Priority.HIGH;
                    }
                    if (method.getName().equals("sendRequest")) {
                        requests.add(args);
                        return FileTransferServiceResult.createSuccess((Long) args[1], (String) args[0]);
                    }
                    return null;
                }));
        ImageSharingService service = TwoUsers.connect(new ImageSharingService(app, TwoUsers.quiet()));

        File image = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShareHelperResult picked = new ShareHelperResult();
        picked.setFilePath(image.getPath());
        final BlockingQueue<long[]> started = new ArrayBlockingQueue<long[]>(2);
        SendImageShareTask task = SendImageShareTask.create(app, service, "+15550002", true, picked, new ShareCallback() {
            public void onSessionStarted(ShareTask task, long requestId, long sessionId) {
                started.add(new long[] {requestId, sessionId});
            }

            public void onSessionFailed(ShareTask task, long requestId) {
                started.add(new long[] {requestId, -1L});
            }
        });
        task.initialize();
        task.onTransferStart();

        Object[] request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("+15550002", request[0]);
        FileTransferInfo info = (FileTransferInfo) request[2];
        assertEquals(FileTransferServiceType.IMAGE_SHARE, info.getService());
        assertEquals(image.getPath(), info.getFilePath());
        assertEquals("image/jpeg", info.getPreviewContentType());
        BitmapFactory.Options preview = new BitmapFactory.Options();
        preview.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(info.getPreviewData(), 0, info.getPreviewData().length, preview);
        assertEquals(320 + "x" + 240, preview.outWidth + "x" + preview.outHeight);
        long[] session = started.poll(10, TimeUnit.SECONDS);
        assertEquals((long) (Long) request[1], session[1]);
        assertTrue(app.getHistoryStore().getFileTransferById(session[0]) != null);
    }
}
