/*
 * Builds the sent and delivered intents for an outgoing SMS and, when they come back, updates the
 * provider row named by the intent's data URI. A sent result writes TYPE as sent or failed; a
 * delivered result writes STATUS as complete. Both intents carry the message text and the address
 * as extras, but only the address is read, in a log line.
 */
package st.jibe.sca.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

/**
 * Hears how an SMS the app sent went (the sent and delivered intents MessageSender hands to
 * SmsManager) and moves the message's row in the SMS provider out of the outbox: to sent or
 * failed, and then to delivered.
 */
public final class SmsReceiverService extends BroadcastReceiver {

    private static final String TAG = SmsReceiverService.class.getCanonicalName();

    public static final String ACTION_SMS_SENT = "st.jibe.intent.action.SMS_SENT";
    public static final String ACTION_SMS_DELIVERED = "st.jibe.intent.action.SMS_DELIVERED";

    private static final String EXTRA_MESSAGE = "st.jibe.sca.intent.extra.SMS_MESSAGE";
    private static final String EXTRA_ERROR = "st.jibe.sca.intent.extra.SMS_ERROR";
    private static final String EXTRA_ADDRESS = "st.jibe.sca.intent.extra.SMS_ADDRESS";

    /**
     * The sent intent for one message: error 0 is a send handed to SmsManager, whose result code
     * decides; any other error marks the message failed.
     */
    public static Intent createIntent(Context context, String message, int error, Uri outboxUri,
                                      String address) {
        // The outbox URI travels as the intent's data, which is how onReceive finds the row to
        // update; the explicit component sends the intent back to this receiver.
        Intent intent = new Intent(ACTION_SMS_SENT, outboxUri, context, SmsReceiverService.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ERROR, error);
        intent.putExtra(EXTRA_ADDRESS, address);
        return intent;
    }

    public static Intent createDeliveredIntent(Context context, String message, Uri outboxUri,
                                               String address) {
        // Carries no error extra, because delivery reports never read it.
        Intent intent = new Intent(ACTION_SMS_DELIVERED, outboxUri, context, SmsReceiverService.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ADDRESS, address);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        // A null URI leaves no provider row to move, so the result is only logged.
        if (uri == null) {
            Log.w(TAG, "SMS to " + intent.getStringExtra(EXTRA_ADDRESS) + " failed before it was stored");
            return;
        }
        ContentValues values = new ContentValues();
        if (ACTION_SMS_DELIVERED.equals(intent.getAction())) {
            // A delivery report leaves TYPE alone and sets only STATUS.
            values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_COMPLETE);
        } else {
            // Both must hold, and a missing error extra defaults to 1, which counts as failed. For
            // example, error 0 with RESULT_OK gives MESSAGE_TYPE_SENT, while error 0 with any
            // other result code gives MESSAGE_TYPE_FAILED.
            boolean sent = intent.getIntExtra(EXTRA_ERROR, 1) == 0 && getResultCode() == Activity.RESULT_OK;
            values.put(Telephony.Sms.TYPE, sent ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_FAILED);
        }
        // The count of updated rows is ignored, so a row deleted in the meantime changes nothing.
        context.getContentResolver().update(uri, values, null, null);
    }
}
