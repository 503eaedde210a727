/*
 * Drives a series of incoming MSRP file transfers from Bob's IMS module into the app, and then
 * forwards the received pictures. Every transfer goes through receive, which starts Bob's session,
 * waits for the app's incoming-file broadcast and runs each started service as
 * IncomingRcsEventService. History items are numbered in the order the files arrive here (1
 * notes.txt, 2 film.mp4, 3 regatta.mov, 4 and 5 the two pictures), and each step waits on its own
 * id. Forwarding goes through forward, which uses the viewer's Forward button and the
 * new-conversation screen. Carol's registered listener and the shadowed MMS service check what
 * leaves the app.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.mms.ShadowPhoneSmsManager;
import st.jibe.sca.mms.transaction.TransactionService;
import st.jibe.sca.service.IncomingRcsEventService;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Jobs 7, 17 and 18, the receiving side: Bob (an IMS module of the stand-in network) sends Alice a
 * file over MSRP; her app, registered through the network, hears of it from its engine, notifies
 * her, accepts it within the size limits, stores it whole and finishes its history item. A file
 * over the warning size, with no chat open, is notified as a size warning, whose accept action
 * starts the transfer, or asked of over other apps where the app may draw there. Pictures received
 * in the open chat keep their type and open in the viewer, whose Forward sends one to Carol whole,
 * shown in her chat as sent, and by MMS to a number without RCS (job 6), where a large video is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneSmsManager.class)
public class ReceiveFileJobTest {

    /**
     * Bob's transfers are addressed to this number, the identity the app registers with.
     */
    private static final String ALICE = "+15550001";

    /**
     * Created at the start of the test and closed in tearDown.
     */
    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void fileFromBobReceivedWholeAndNotified() throws Exception {
        // Alice's phone with its SIM, the app her default SMS app, pointed at the network and signed
        // up; her engine registers
        users = new TwoUsers();
        Context phone = RuntimeEnvironment.getApplication();
        // The telephony feature and the default SMS package are set before startRegistered, so the
        // app starts on a phone where it is the default SMS app.
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(phone.getPackageName());
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        app.isStPackage();
        ShadowLooper.idleMainLooper();

        // Bob sends a file
        ImsModule bob = users.register("+15550002");
        File file = new File(app.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "the file body".getBytes(StandardCharsets.UTF_8));
        receive(app, bob, file);

        // The file is received whole, its history item finished, and Alice told of it
        assertTrue(TwoUsers.await(() -> app.getHistoryStore().getFileTransferById(1).getState() == 3));
        FileTransferItem item = app.getHistoryStore().getFileTransferById(1);
        assertEquals("the file body", new String(Files.readAllBytes(new File(item.getFilePath()).toPath()),
                StandardCharsets.UTF_8));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 works because this is the only notification posted so far.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(item.getLabel(app), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A file over the warning size (ftWarnSize, 5 MB), with no chat open: the size warning is
        // notified, and its accept action starts the transfer
        File large = new File(app.getCacheDir(), "film.mp4");
        // 6 << 20 is 6,291,456 bytes, shown as "6.0 MB", which is over the 5 MB warning size.
        Files.write(large.toPath(), new byte[6 << 20]);
        receive(app, bob, large);
        String text = app.getString(R.string.file_exceed_warn, "film.mp4", "6.0 MB");
        // String.valueOf makes a missing EXTRA_TEXT read "null", so notifications without text
        // simply fail the match.
        Predicate<Notification> warns = n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(TwoUsers.await(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(warns)));
        Notification warning = shadowOf(manager).getAllNotifications().stream().filter(warns).findFirst().get();
        // Action 0 is the warning's accept; sending it starts transfer 2, whose stored length must
        // equal the source file's.
        warning.actions[0].actionIntent.send();
        assertTrue(TwoUsers.await(() -> app.getHistoryStore().getFileTransferById(2).getState() == 3));
        assertEquals(large.length(), new File(app.getHistoryStore().getFileTransferById(2).getFilePath()).length());

        // With the app allowed to draw over other apps and past battery optimizations, as the
        // start's gates ask, the question names the file; Continue receives it whole
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        File film = new File(app.getCacheDir(), "regatta.mov");
        // 7 << 20 bytes gives the "7.0 MB" in the expected question text.
        Files.write(film.toPath(), new byte[7 << 20]);
        receive(app, bob, film);
        assertTrue(TwoUsers.await(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_exceed_warn, "regatta.mov", "7.0 MB"), shadowOf(question).getMessage());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TwoUsers.await(() -> app.getHistoryStore().getFileTransferById(3).getState() == 3));
        assertEquals(film.length(), new File(app.getHistoryStore().getFileTransferById(3).getFilePath()).length());

        // Two pictures received in the open chat with Bob, downloaded from their rows, keep their
        // type: one tapped opens in the viewer beside the other
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, "+15550002", 0)).setup().get();
        for (String name : new String[] {"pier.png", "boat.png"}) {
            File picture = new File(app.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // A real 40×30 PNG is written, so the received files hold image data; PNG is
                // lossless, so the quality value of 100 has no effect.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            receive(app, bob, picture);
        }
        // The joined text splits into 3 parts when "Download" occurs twice, once for each picture
        // row (assuming the text does not end with it).
        ConversationItemsJobTest.waitFor(chat.chatHistory, texts -> texts.split("Download").length == 3);
        for (View download : ConversationItemsJobTest.shown(chat.chatHistory, R.id.file_transfer_action)) {
            download.performClick();
        }
        // Only item 5, the later picture, is waited on before its media type is checked.
        assertTrue(TwoUsers.await(() -> app.getHistoryStore().getFileTransferById(5).getState() == 3));
        assertEquals(MediaType.IMAGE, app.getHistoryStore().getFileTransferById(5).getMediaType());
        // findViewById returns the first preview found in the list's view tree.
        chat.chatHistory.findViewById(R.id.file_transfer_preview).performClick();
        Intent viewerIntent = shadowOf(chat).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewerIntent.getComponent().getClassName());
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, viewerIntent).setup().get();
        ShadowLooper.idleMainLooper();
        List<String> slides = new ArrayList<String>();
        List<String> pictures = new ArrayList<String>();
        // Slides can include the earlier files too; their names are kept in slide order so indexOf
        // can find both "pier.png" and "regatta.mov" later.
        for (int i = 0; i < viewer.getSlideCount(); i++) {
            slides.add(viewer.getFileUri(i).getLastPathSegment());
            if (viewer.getMediaType2(i) == MediaType.IMAGE) {
                pictures.add(slides.get(i));
            }
        }
        assertEquals("[pier.png, boat.png]", pictures.toString());
        int pier = slides.indexOf("pier.png");

        // The picture, swiped to, forwarded from the viewer to Carol: the new conversation screen
        // has it, her number typed, and once its input offers an RCS message, Send; she receives
        // the same bytes, and the chat it opens shows it as sent
        ChatContactCardJobTest.Bob carol = new ChatContactCardJobTest.Bob(new File(app.getCacheDir(), "carol"));
        users.register("+15550003").getMessagingManager().addListener(carol);
        File forwarded = new File(viewer.getFileUri(pier).getPath());
        StartNewConversationActivity next = forward(viewer, pier, "+15550003", R.string.send_message_hint);
        ChatConversationActivity sent = ContactScreensTest.open(shadowOf(next).getNextStartedActivity());
        ContentSharingTransferSession transfer = (ContentSharingTransferSession) carol.heard.poll(10, TimeUnit.SECONDS);
        // The lengths must match before the bytes are compared, since the received file is polled
        // until it is the same size as the sent one.
        assertTrue(TwoUsers.await(() -> transfer.c().getFile().length() == forwarded.length()));
        assertArrayEquals(Files.readAllBytes(forwarded.toPath()), Files.readAllBytes(transfer.c().getFile().toPath()));
        assertTrue(TwoUsers.await(() -> ConversationItemsJobTest.shown(
                sent.chatHistory, R.id.file_transfer_preview).size() == 1));
        // No sender thumbnail on the row is what this check takes as "shown as sent".
        assertTrue(ConversationItemsJobTest.shown(sent.chatHistory, R.id.user_thumbnail).isEmpty());

        // Forwarded again, to a number without RCS: the input offers an MMS, Send opens the chat,
        // which sends it; the phone's MMS service reads a message holding the picture's bytes
        StartNewConversationActivity toMms = forward(viewer, pier, "+16175550111", R.string.send_mms_message_hint);
        ContactScreensTest.open(shadowOf(toMms).getNextStartedActivity());
        assertTrue(TwoUsers.await(() -> ChatFileShareJobTest.startedMms(app) != null));
        // TransactionService is created and given the MMS intent the chat started, using flags 0
        // and start id 1.
        Robolectric.buildService(TransactionService.class, ChatFileShareJobTest.startedMms(app)).create().startCommand(0, 1);
        // Shadow.extract returns the ShadowPhoneSmsManager installed by @Config, whose sentPdu
        // holds the bytes handed to the phone.
        ShadowPhoneSmsManager mmsService = Shadow.extract(SmsManager.getDefault());
        assertTrue(TwoUsers.await(() -> mmsService.sentPdu != null));
        // ISO-8859-1 maps each byte to one character, so a substring match here is a match on the
        // picture's byte sequence inside the PDU.
        assertTrue(new String(mmsService.sentPdu, StandardCharsets.ISO_8859_1).contains(
                new String(Files.readAllBytes(forwarded.toPath()), StandardCharsets.ISO_8859_1)));

        // The 7 MB video received before, forwarded there too, is over the MMS size limit: the
        // user is told, and no chat opens
        StartNewConversationActivity tooLarge = forward(viewer, slides.indexOf("regatta.mov"), "+16175550111",
                R.string.send_mms_message_hint);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.mms_video_size_exceeded), ShadowToast.getTextOfLatestToast());
        // A null next activity means the refused video opened no chat.
        assertNull(shadowOf(tooLarge).getNextStartedActivity());
    }

    /**
     * The slide swiped to and forwarded: on the new conversation screen the number is typed, and
     * once the input offers the message of that hint, Send.
     */
    private static StartNewConversationActivity forward(ViewerActivity viewer, int slide, String number, int hint)
            throws Exception {
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(slide, false);
        ShadowLooper.idleMainLooper();
        // The page fragment is picked by its "page" argument, which matches the slide index, not
        // by its position in the fragment list.
        viewer.getSupportFragmentManager().getFragments().stream().filter(page -> page.getArguments().getInt("page") == slide)
                .findFirst().get().getView().findViewById(R.id.forward).performClick();
        StartNewConversationActivity next = ContactScreensTest.open(shadowOf(viewer).getNextStartedActivity());
        MessageInputView input = (MessageInputView) next.findViewById(R.id.chat_message_input);
        // Typing the number before the forwarded media is attached could send without it, so this
        // waits for the preview first.
        assertTrue(TwoUsers.await(input::hasPreviewMedia));
        ((EditText) next.findViewById(R.id.search_box)).setText(number + ",");
        String offered = next.getString(hint);
        // The hint tells which message type the input will send (RCS or MMS); Send is pressed only
        // once the expected one is offered.
        assertTrue(TwoUsers.await(() -> offered.equals(String.valueOf(((TextView) input.findViewById(R.id.label)).getHint()))));
        input.findViewById(R.id.button_send).performClick();
        return next;
    }

    /** Bob sends the file; Android runs the services the app's receiver started for the engine's broadcasts. */
    private static void receive(JibeApplication app, ImsModule bob, File file) throws Exception {
        // Counts the incoming-file broadcasts the app has sent so far; taking a count before the
        // transfer lets the wait below spot only the new one.
        LongSupplier offers = () -> shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "st.jibe.intent.action.incomingFileTransfer".equals(intent.getAction())).count();
        long before = offers.getAsLong();
        com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession transfer = new com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession(
                bob.getMessagingManager(), com.brasavik.rcs.core.b.a_2.a(file.getPath(), file.length()), ALICE);
        transfer.b(transfer.S());
        // The session is added to Bob's messaging manager before C() is called on it.
        bob.getMessagingManager().addSession(transfer);
        transfer.C();
        assertTrue(TwoUsers.await(() -> offers.getAsLong() > before));
        ShadowLooper.idleMainLooper();
        // Every queued started-service intent is run as IncomingRcsEventService, whatever
        // component it names, until the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(IncomingRcsEventService.class, started).handleIntent();
        }
    }
}
