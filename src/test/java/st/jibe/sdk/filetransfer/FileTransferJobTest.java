package st.jibe.sdk.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.MessagingService;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.filetransfer.FileTransferEvent;
import st.jibe.sdk.client.filetransfer.FileTransferOption;
import st.jibe.sdk.client.filetransfer.FileTransferService;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.filetransfer.ims.ImsFileTransferProvider;
import st.jibe.sdk.rcs.cache.CapabilityService;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.sync.service.JibeApplication;

/**
 * A file from one user of the stand-in network to another, who receives it through the engine's
 * file transfer engine and its MSRP provider and accepts it with the app's client service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JibeApplication.class)
public class FileTransferJobTest {

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void fileSentIsReceivedWithItsProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TwoUsers.startEngine();
        users = new TwoUsers();
        ImsModule alice = users.register("+15550001");
        ImsModule bob = users.register("+15550002");

        // Bob's engine, joined as RcsEngine joins it when his module has started
        FileTransferEngine engine = ServiceEngines.getInstance().getFileTransferEngine();
        CapabilityService capabilities = ServiceEngines.getInstance().getRcsEngine().getCapabilityCache();
        capabilities.setImsModule(bob);
        final ImsFileTransferProvider provider = new ImsFileTransferProvider(app, bob.getMessagingManager(), engine,
                capabilities, bob.getService(MessagingService.class));
        engine.registerProvider(provider);
        bob.getMessagingManager().addListener(new InstantMessageListener() {
            public void onMessageReceived(InstantMessage message) {
            }

            public void onSessionInvitation(InstantMessageSession session) {
            }

            public void onFileTransferInvitation(ContentSharingTransferSession session) {
                provider.handleIncomingSession(session, "st.jibe.intent.action.incomingFileTransfer",
                        FileTransferServiceType.FILE_TRANSFER);
            }

            public void onImageSharingInvitation(ContentSharingTransferSession session) {
            }

            public void onGroupSessionInvitation(InstantMessageSession session) {
            }
        });
        FileTransferService client = TwoUsers.connect(new FileTransferService(app, TwoUsers.quiet()));
        users.listen(2);

        // Alice sends a file over MSRP
        File file = new File(app.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "the file body".getBytes(StandardCharsets.UTF_8));
        com.brasavik.rcs.core.ims.service.im.b.a_2 transfer = new com.brasavik.rcs.core.ims.service.im.b.a_2(
                alice.getMessagingManager(), com.brasavik.rcs.core.b.a_2.a(file.getPath(), file.length()), "+15550002");
        transfer.b(transfer.S());
        alice.getMessagingManager().addSession(transfer);
        transfer.C();

        // Bob's app hears of it and accepts it
        assertTrue(TwoUsers.await(() -> Shadows.shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "st.jibe.intent.action.incomingFileTransfer".equals(i.getAction()))));
        Intent incoming = Shadows.shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "st.jibe.intent.action.incomingFileTransfer".equals(i.getAction())).findFirst().get();
        long sessionId = incoming.getLongExtra("jibe.intent.extra.sessionid", 0);
        assertEquals("notes.txt", incoming.getStringExtra("jibe.intent.extra.filename"));
        // Accepting a transfer that isn't there is refused; the real one is accepted
        assertEquals(9, client.acceptFileTransferRequest(sessionId + 1000).getCode());
        assertTrue(client.acceptFileTransferRequest(sessionId).succeeded());

        Event progress = users.next(20012);
        assertNotNull(progress);
        assertEquals(13L, FileTransferEvent.getTotal(progress.getInfo()));
        assertNotNull(users.next(20011));
        File received = new File(URI.create(incoming.getStringExtra("jibe.intent.extra.url")));
        assertTrue(received.getPath(), received.getPath().startsWith(client.getFileTransferOption(FileTransferOption.TARGET_DIRECTORY)));
        assertEquals("the file body", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
    }
}
