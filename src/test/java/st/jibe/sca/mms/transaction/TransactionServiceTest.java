/*
 * Checks that an MMS retrieved through TransactionService keeps the text of its text part in the
 * charset that part declares. A notification row is put in the MMS inbox, and the service is
 * started to retrieve it. The test then acts as the phone's MMS service: it writes a retrieve-conf
 * PDU into the content URI the download request named and fires that request's result intent.
 * Last, it reads the stored message back through MmsMessage.
 */
package st.jibe.sca.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import host.providers.HostProviders;
import st.jibe.sca.mms.model.MmsMessage;
import st.jibe.sdk.filetransfer.TwoUsers;

@RunWith(RobolectricTestRunner.class)
public class TransactionServiceTest {

    @Test
    public void downloadedTextPartIsReadInItsDeclaredCharset() throws Exception {
        HostProviders.install();
        Application app = RuntimeEnvironment.getApplication();
        TransactionHelper.initialize(app);
        ContentValues announcement = new ContentValues();
        announcement.put("thread_id", 1);
        announcement.put("m_type", 130);
        // The location handed to the download request; the shadow SmsManager only records that
        // request, so nothing is fetched from it.
        announcement.put("ct_l", "http://mmsc.example/m1");
        Uri uri = app.getContentResolver().insert(Uri.parse("content://mms/inbox"), announcement);

        // Android runs the service to download it; the phone's MMS service writes the MMS centre's
        // m-retrieve-conf into the app's file: one text/plain part, charset ISO-8859-1 (4), "Grüße"
        Robolectric.buildService(TransactionService.class, new Intent().putExtra("uri", uri.toString())
                .putExtra("type", TransactionService.TYPE_RETRIEVE)).create().startCommand(0, 1);
        ShadowSmsManager phone = Shadow.extract(SmsManager.getDefault());
        // The request may come after startCommand returns, so the test polls until the shadow has
        // recorded it.
        assertTrue(TwoUsers.await(() -> phone.getLastDownloadedMultimediaMessageParams() != null));
        ShadowSmsManager.DownloadMultimediaMessageParams download = phone.getLastDownloadedMultimediaMessageParams();
        // Message-Type retrieve-conf, MMS 1.2, Content-Type multipart.related, 1 part: headers 4 and
        // data 5 octets long, text/plain with Charset 4, then the text
        byte[] pdu = {(byte) 0x8C, (byte) 0x84, (byte) 0x8D, (byte) 0x92, (byte) 0x84, (byte) 0xB3, 1, 4, 5,
                3, (byte) 0x83, (byte) 0x81, (byte) 0x84, 'G', 'r', (byte) 0xFC, (byte) 0xDF, 'e'};
        try (OutputStream out = app.getContentResolver().openOutputStream(download.getContentUri())) {
            out.write(pdu);
        }
        // RESULT_OK reports the file as written; idling the main looper then lets the result be
        // handled before the message is read back.
        download.getDownloadedIntent().send(app, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        // The conversation's reader shows the text as sent
        assertEquals("Grüße", MmsMessage.load(app, uri).getSlide(0).getText());
    }
}
