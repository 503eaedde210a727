package st.jibe.sca.util.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import com.brasavik.rcs.core.ims.service.im.InstantMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.activity.ChatContactCardJobTest;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.mms.ShadowPhoneSmsManager;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Jobs 4 and 18, undelivered messages: Bob takes Alice's chat but never reports its delivery; once
 * the delivery report timeout the network provisions has passed, Alice is notified of the
 * undelivered message, and its resend action sends it as SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneSmsManager.class)
public class UndeliveredMessagesJobTest {

    private static final String ALICE = "+15550001";
    private static final String BOB = "+15550002";

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void messageWithoutDeliveryReportIsNotifiedAndResentAsSms() throws Exception {
        users = new TwoUsers("config.APPLICATION/IM/DeliveryReportTimeout", "1");
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        app.isStPackage();
        ShadowLooper.idleMainLooper();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());

        // Bob takes the chat, and never tells that the message reached him
        BlockingQueue<InstantMessage> heard = new LinkedBlockingQueue<InstantMessage>();
        TwoUsers.acceptChats(users.register(BOB), heard);
        ChatConversationActivity activity = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, BOB, 0)).setup().get();
        MessageInputView input = ChatContactCardJobTest.input(activity);
        input.setText("Are you there?");
        input.findViewById(R.id.button_send).performClick();
        assertEquals("Are you there?", heard.poll(10, TimeUnit.SECONDS).getText());

        // A second on, Alice is told it is undelivered; she has it resent as SMS
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TwoUsers.await(() -> !shadowOf(manager).getAllNotifications().isEmpty()));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.undelivered_messages_notification_resend_action),
                notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(BOB, sent.getDestinationAddress());
        assertEquals("Are you there?", sent.getText());
    }
}
