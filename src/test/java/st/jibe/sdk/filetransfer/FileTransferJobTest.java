/*
 * Sends a file over MSRP from a second user to the app's registered user, then accepts it through
 * the app's FileTransferService client. The app learns of the transfer from an
 * incoming-file-transfer broadcast, and the test reads the session id, file name and target URL
 * from its extras. Progress and completion arrive as category 2 events through users.next, after
 * which the received file is compared byte for byte with what was sent.
 */
package st.jibe.sdk.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brasavik.rcs.core.ims.ImsModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import st.jibe.sca.Host;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.filetransfer.FileTransferEvent;
import st.jibe.sdk.client.filetransfer.FileTransferOption;
import st.jibe.sdk.client.filetransfer.FileTransferService;

/**
 * Job 7: a file from another user of the stand-in network reaches the app's user, whose engine
 * (registered from the app's start, with the file transfer providers it makes itself) announces
 * it; the app's client service accepts it and the engine reports its progress.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferJobTest {

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void fileSentIsReceivedWithItsProgress() throws Exception {
        // Bob's app, registered; Alice a phone of the same network
        users = new TwoUsers();
        // The receiving app is started and registered first, and the sender is registered on the
        // same server after it.
        JibeApplication app = Host.startRegistered(users.server, "+15550002");
        app.isStPackage();
        ImsModule alice = users.register("+15550001");
        FileTransferService client = TwoUsers.connect(new FileTransferService(app, TwoUsers.quiet()));
        // The argument 2 is the category of the transfer event codes 20012 and 20011 read below.
        users.listen(2);

        // Alice sends a file over MSRP
        File file = new File(app.getCacheDir(), "notes.txt");
        // The body is 13 UTF-8 bytes, and that is the total the first progress event must report.
        Files.write(file.toPath(), "the file body".getBytes(StandardCharsets.UTF_8));
        // The session is built from the file's path and length and addressed to the app's number.
        // It is added to the sender's messaging manager before C() is called on it.
        com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession transfer = new com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession(
                alice.getMessagingManager(), com.brasavik.rcs.core.b.a_2.a(file.getPath(), file.length()), "+15550002");
        transfer.b(transfer.S());
        alice.getMessagingManager().addSession(transfer);
        transfer.C();

        // Bob's app hears of it and accepts it
        assertTrue(TwoUsers.await(() -> Shadows.shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "st.jibe.intent.action.incomingFileTransfer".equals(i.getAction()))));
        // The broadcast list only grows, so the first matching intent is the one this transfer
        // produced.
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
        // The received file's path must begin with the client's TARGET_DIRECTORY option, and its
        // content must equal the body written above.
        assertTrue(received.getPath(), received.getPath().startsWith(client.getFileTransferOption(FileTransferOption.TARGET_DIRECTORY)));
        assertEquals("the file body", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
    }
}
