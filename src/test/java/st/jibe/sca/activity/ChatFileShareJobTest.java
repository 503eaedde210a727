/*
 * Runs a file-sharing flow from one chat screen. Alice's app starts registered, with the phone set
 * up for SMS, and Bob registers with a listener that accepts every file transfer. The test then
 * feeds picker results into ChatConversationActivity to send a picture, two oversized files and an
 * MMS. Bob's accepted sessions reach the test through a blocking queue, and the app's history
 * store and dialogs are checked between steps. sendFile repeats the Share → File path and returns
 * the next dialog. startedMms, mmsRow and shownStatus read the app's started services, MMS
 * provider and chat list, so TwoUsers.await can poll them.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadow.api.Shadow;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.mms.ShadowPhoneSmsManager;
import st.jibe.sca.mms.transaction.TransactionService;
import st.jibe.sca.share.ShareCategory;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 7 from the chat screen: Alice's app, registered through the stand-in network, shares a
 * picture from the gallery with Bob (an IMS module of the same network); the app scales it and
 * sends it over MSRP, Bob receives its bytes and Alice's history shows the transfer done. A file
 * over the operator's size limit is refused; to a contact who isn't RCS the picture goes as MMS
 * (job 6) through the phone's MMS service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneSmsManager.class)
public class ChatFileShareJobTest {

    /**
     * Only BOB is registered on the network as a second user; ALICE is the number the app starts
     * with.
     */
    private static final String ALICE = "+15550001";
    private static final String BOB = "+15550002";

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void galleryPictureScaledSentAndReceived() throws Exception {
        // Alice's phone with its SIM, the app her default SMS app, pointed at the network and signed
        // up; her engine registers
        users = new TwoUsers();
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        // Runs the main-thread work left queued by start-up before the test goes on.
        ShadowLooper.idleMainLooper();

        // Bob accepts every file into his folder
        File bobFolder = new File(app.getCacheDir(), "bob");
        bobFolder.mkdirs();
        // Bob's listener hands each session it accepts to the test through this queue, which the
        // test polls with a timeout.
        BlockingQueue<ContentSharingTransferSession> offered = new LinkedBlockingQueue<ContentSharingTransferSession>();
        users.register(BOB).getMessagingManager().addListener(new InstantMessageListener() {
            public void onMessageReceived(InstantMessage message) {
            }

            public void onSessionInvitation(InstantMessageSession session) {
            }

            // Before the session is queued, the callback passes c().a a path in Bob's folder built
            // from session.c().d() and calls ai(); the other callbacks ignore their events.
            public void onFileTransferInvitation(ContentSharingTransferSession session) {
                session.c().a(new File(bobFolder, session.c().d()).getPath());
                session.ai();
                offered.add(session);
            }

            public void onImageSharingInvitation(ContentSharingTransferSession session) {
            }

            public void onGroupSessionInvitation(InstantMessageSession session) {
            }
        });

        // A picture larger than the app sends, in the gallery
        File picture = new File(app.getCacheDir(), "harbour.jpg");
        // A 2048 by 1536 bitmap, over three million pixels, saved as JPEG at quality 90;
        // try-with-resources closes the stream before the app reads the file.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // Alice opens her chat with Bob: Share → Gallery, the picture picked, then Send
        ChatConversationActivity activity = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, BOB, 0)).setup().get();
        MessageInputView input = ChatContactCardJobTest.input(activity);
        input.onCategorySelected(ShareCategory.IMAGE_GALLERY);
        // Share → Gallery starts a picker for a result; the test answers that very intent with the
        // picture's file URI, as a gallery would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Asked about the picture's size, Alice takes the reduced one
        assertTrue(TwoUsers.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 1, the dialog's second choice, is checked before the positive button confirms
        // it.
        shadowOf(sizes).clickOnItem(1);
        sizes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TwoUsers.await(input::hasPreviewMedia));
        input.findViewById(R.id.button_send).performClick();

        // Bob receives the scaled picture, whole
        ContentSharingTransferSession transfer = offered.poll(10, TimeUnit.SECONDS);
        assertNotNull(transfer);
        assertEquals("image/jpeg", transfer.c().c());
        File received = transfer.c().getFile();
        // The received file grows while the transfer runs, so the test waits until its length
        // equals transfer.c().b(), then checks that b() is below the original picture's length.
        assertTrue(TwoUsers.await(() -> received.length() == transfer.c().b()));
        assertTrue(transfer.c().b() < picture.length());

        // Alice's history holds the transfer of the scaled copy, its first item, finished
        HistoryStore history = app.getHistoryStore();
        // The first transfer has id 1; the test waits for its state to reach 3, then checks that
        // its stored path contains "scaled".
        assertTrue(TwoUsers.await(() -> history.getFileTransferById(1).getState() == 3));
        assertTrue(history.getFileTransferById(1).getFilePath().contains("scaled"));

        // Share → File: over the operator's warning size (ftWarnSize, 5 MB) Alice is asked first and
        // cancels; a file over its limit (MaxSizeFileTr, 10 MB) is refused by the app
        AlertDialog warning = sendFile(activity, input, "notes.pdf", 6, sizes);
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("notes.pdf is "));
        // Cancelling the warning drops the previewed file, which the wait for no preview confirms.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(TwoUsers.await(() -> !input.hasPreviewMedia()));
        // Eleven megabytes is 11,534,336 bytes, over the 10 MB limit; the warning dialog is passed
        // as the one the refusal must differ from.
        AlertDialog refusal = sendFile(activity, input, "archive.zip", 11, warning);
        assertTrue(shadowOf(refusal).getMessage().toString()
                .startsWith(app.getString(R.string.exceed_max_file_transfer_size_limit)));
        // Neither the cancelled nor the refused file left a second transfer in history.
        assertNull(history.getFileTransferById(2));

        // A picture to a contact who isn't RCS goes as MMS
        ChatConversationActivity mmsChat = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, "+15551234567", 0)).setup().get();
        MessageInputView mmsInput = ChatContactCardJobTest.input(mmsChat);
        mmsInput.onCategorySelected(ShareCategory.IMAGE_GALLERY);
        shadowOf(mmsChat).receiveResult(shadowOf(mmsChat).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(TwoUsers.await(mmsInput::hasPreviewMedia));
        mmsInput.findViewById(R.id.button_send).performClick();
        // Android runs the MMS service the app started; the phone reads the message through the
        // app's content URI
        assertTrue(TwoUsers.await(() -> startedMms(app) != null));
        // create, then startCommand with flags 0 and start id 1, as for a service's first start.
        Robolectric.buildService(TransactionService.class, startedMms(app)).create().startCommand(0, 1);
        // Shadow.extract returns the ShadowPhoneSmsManager installed by the class's @Config, whose
        // sentPdu holds the PDU the service sent.
        ShadowPhoneSmsManager phone = Shadow.extract(SmsManager.getDefault());
        assertTrue(TwoUsers.await(() -> phone.sentPdu != null));
        // ISO-8859-1 maps every byte to exactly one char, so the binary PDU can be searched for
        // the recipient's address text.
        assertTrue(new String(phone.sentPdu, StandardCharsets.ISO_8859_1).contains("+15551234567/TYPE=PLMN"));
        // Confirmed by the MMS centre: in the sent box with its message id
        assertTrue(TwoUsers.await(() -> ("2 " + ShadowPhoneSmsManager.MESSAGE_ID).equals(mmsRow(app))));
        // and the chat shows it, once, as sent
        assertTrue(TwoUsers.await(() -> app.getString(R.string.sent_status).equals(shownStatus(mmsChat.chatHistory))));
    }

    /**
     * Share → File: a file of that many megabytes picked and sent from the chat screen
     *
     * @return the dialog it brings up after the one shown before
     */
    private static AlertDialog sendFile(ChatConversationActivity activity, MessageInputView input, String name,
            int megabytes, AlertDialog shownBefore) throws Exception {
        // setLength gives the file its exact size without writing data; the product is computed as
        // a long, where int arithmetic would overflow from 2048 MB upward.
        File file = new File(activity.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(megabytes * 1024L * 1024L);
        }
        // Share → File starts a picker for a result, answered here with the file's URI.
        input.onCategorySelected(ShareCategory.FILE);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(TwoUsers.await(input::hasPreviewMedia));
        input.findViewById(R.id.button_send).performClick();
        // The latest alert dialog counts as the one the send raised only once it differs from
        // shownBefore, so callers pass the dialog they saw last.
        assertTrue(TwoUsers.await(() -> ShadowAlertDialog.getLatestAlertDialog() != shownBefore));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The status the chat's one row shows, its list laid out; null unless it shows one row. */
    private static String shownStatus(ListView list) {
        // Measured and laid out at 480 by 800 so the list creates child views for its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Returns null unless both the adapter and the laid-out list hold exactly one row, so a
        // duplicate or missing row keeps the caller waiting.
        if (list.getAdapter().getCount() != 1 || list.getChildCount() != 1) {
            return null;
        }
        return ((TextView) list.getChildAt(0).findViewById(R.id.status_message)).getText().toString();
    }

    /** The app's start of its MMS service, once asked for. */
    static Intent startedMms(Application app) {
        // Matches recorded service starts by component class name and returns the first match, or
        // null while none has been started.
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            if (service.getComponent() != null
                    && service.getComponent().getClassName().equals(TransactionService.class.getName())) {
                return service;
            }
        }
        return null;
    }

    /** The box and message id of the one MMS stored. */
    private static String mmsRow(Application app) {
        // Reads the box and message id columns from the MMS provider; the cursor closes with the
        // try block.
        try (Cursor row = app.getContentResolver().query(Uri.parse("content://mms"), new String[] {"msg_box", "m_id"},
                null, null, null)) {
            // Only the first row is read, formatted as box number, a space, then the message id;
            // null when no row exists yet.
            return row.moveToFirst() ? row.getInt(0) + " " + row.getString(1) : null;
        }
    }
}
