/*
 * Replaces SmsManager in tests. Text splitting goes straight to SmsMessage.fragmentText, and
 * sendMultimediaMessage records the send in the parent shadow, reads the PDU that the app offers
 * and replies through the sent PendingIntent with a fixed send confirmation. sentPdu keeps the
 * last PDU read, so a test can inspect it.
 */
package st.jibe.sca.mms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Host part: the phone's SMS and MMS services. Robolectric's SmsManager shadow records what is
 * sent but leaves divideMessage to the framework, which asks the device's SMS service (absent
 * here) for its subscription; here the text is divided as the default subscription's SMS service
 * divides it. An MMS to send is read, as the phone's process reads it, from the content URI the
 * app hands over, and the MMS centre's confirmation (m-send-conf with its message id) comes back
 * in the sent intent.
 */
@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

    /** The message id the MMS centre gives each message sent. */
    public static final String MESSAGE_ID = "M0001";

    /** The PDU of the last MMS sent, as read through its content URI. */
    public byte[] sentPdu;

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return SmsMessage.fragmentText(text);
    }

    @Implementation
    protected void sendMultimediaMessage(Context context, Uri contentUri, String locationUrl, Bundle configOverrides,
            PendingIntent sentIntent) {
        // The parent call keeps Robolectric's record of the send before the reply below goes out.
        super.sendMultimediaMessage(context, contentUri, locationUrl, configOverrides, sentIntent);
        // The MMS centre's m-send-conf: MMS 1.2, Response-Status Ok, Message-ID
        byte[] sendConf = ("\u008C\u0081\u008D\u0092\u0092\u0080\u008B" + MESSAGE_ID + "\0")
                .getBytes(StandardCharsets.ISO_8859_1);
        // Starts as success and becomes an I/O error only when the PDU cannot be read; the
        // confirmation bytes are sent back either way.
        int result = Activity.RESULT_OK;
        try (InputStream in = context.getContentResolver().openInputStream(contentUri)) {
            sentPdu = in.readAllBytes();
        } catch (IOException | SecurityException e) {
            result = SmsManager.MMS_ERROR_IO_ERROR;
        }
        try {
            // Delivers the result code and EXTRA_MMS_DATA to whatever receiver the app's
            // PendingIntent targets, as the phone does after the centre answers.
            sentIntent.send(context, result, new Intent().putExtra(SmsManager.EXTRA_MMS_DATA, sendConf));
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent means no receiver will hear the result, so the send fails loudly
            // instead of going unnoticed.
            throw new IllegalStateException(e);
        }
    }
}
