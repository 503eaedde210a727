/*
 * A process-wide receiver that, once started, gets data SMS on the provisioning port, joins the
 * parts of a multipart message into one UTF-8 text and sorts it by its content. Text ending in the
 * reconfiguration suffix goes only to the reconfiguration listeners, with the identity before the
 * suffix. Any other text is first reported to them as another SMS from its sender, then handed to
 * the one-time-code listeners as a code or as dropped. Both listener lists live on the single
 * instance that start registers, so listeners must be added through getInstance().
 */
package st.jibe.sdk.rcs.provisioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.jibe.sdk.SdkConfig;

/**
 * Receives the provisioning server's data SMS on the port that the provisioning request names
 * (37273): the one-time code of a sign-up, or a request to fetch the configuration again
 * ("&lt;identity&gt;-rcscfg"). The first go to the {@link SmsListener}s, the second to the
 * {@link SmsReconfigListener}s.
 */
public class RcsDataSmsReceiver extends BroadcastReceiver {

    private static final String TAG = RcsDataSmsReceiver.class.getCanonicalName();

    /**
     * The platform's action for a data SMS; ordinary text SMS use another action and do not reach
     * this receiver.
     */
    static final String DATA_SMS_RECEIVED = "android.intent.action.DATA_SMS_RECEIVED";

    /**
     * Kept as text because IntentFilter.addDataAuthority takes the port as a string.
     */
    static final String SMS_PORT = "37273";

    /**
     * Matched against the end of the trimmed content, so trailing whitespace does not hide a
     * request.
     */
    static final String RECONFIGURATION_SUFFIX = "-rcscfg";

    /**
     * Told of the one-time codes that arrive.
     */
    public abstract static class SmsListener {
        /** A data SMS that holds a one-time code, with its content. */
        public abstract void onSmsReceived(String smsContent);

        /** A data SMS that holds no one-time code. */
        public void onSmsDropped(String smsContents) {
        }

        /** A data SMS that could not be read. */
        public void onSmsFailed(String error) {
        }
    }

    /**
     * Told of the server's requests to fetch the configuration again.
     */
    public interface SmsReconfigListener {
        /** @param from the identity the request names (IMSI or private user identity) */
        void onReconfigurationRequest(String from);

        /** A data SMS from that sender that is no reconfiguration request. */
        void onOtherSms(String from);
    }

    /**
     * The one receiver object that start registers and stop unregisters; it is created on first
     * use.
     */
    private static RcsDataSmsReceiver instance;

    /**
     * Non-null exactly while the receiver is registered; it is the context the receiver must be
     * unregistered from.
     */
    private static Context registeredContext;

    /**
     * Copy-on-write, so a listener can register or unregister while a message is being dispatched
     * without breaking the loop.
     */
    private final List<SmsListener> smsListeners = new CopyOnWriteArrayList<SmsListener>();

    private final List<SmsReconfigListener> reconfigListeners = new CopyOnWriteArrayList<SmsReconfigListener>();

    public static synchronized RcsDataSmsReceiver getInstance() {
        if (instance == null) {
            instance = new RcsDataSmsReceiver();
        }
        return instance;
    }

    /**
     * Starts receiving the data SMS of the provisioning port.
     */
    public static synchronized void start(Context context) {
        // A second start is ignored, so the receiver is never registered twice.
        if (registeredContext != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(DATA_SMS_RECEIVED);
        filter.addDataScheme("sms");
        filter.addDataAuthority("*", SMS_PORT);
        // The application context outlives any activity passed in, so the registration is not tied
        // to one screen.
        registeredContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        registeredContext.registerReceiver(getInstance(), filter);
    }

    public static synchronized void stop() {
        if (registeredContext != null) {
            // Unregisters from the same context it was registered with; clearing the field lets
            // start register again.
            registeredContext.unregisterReceiver(getInstance());
            registeredContext = null;
        }
    }

    public void register(SmsListener listener) {
        // Null and repeated listeners are ignored, so each listener is told of a message once.
        if (listener != null && !smsListeners.contains(listener)) {
            smsListeners.add(listener);
        }
    }

    public void unregister(SmsListener listener) {
        smsListeners.remove(listener);
    }

    public void registerListener(SmsListener listener) {
        register(listener);
    }

    public void unregisterListener(SmsListener listener) {
        unregister(listener);
    }

    public void addListener(SmsReconfigListener listener) {
        if (listener != null && !reconfigListeners.contains(listener)) {
            reconfigListeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A long data SMS arrives as several parts, which the platform returns as an array from
        // one intent.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            for (SmsListener listener : smsListeners) {
                listener.onSmsFailed("No message in " + intent);
            }
            return;
        }
        StringBuilder content = new StringBuilder();
        String from = null;
        // Parts without user data are skipped and the sender comes from the last readable part; if
        // no part is readable, the content is empty and the sender null, so the message ends up
        // dropped.
        for (SmsMessage message : messages) {
            if (message == null || message.getUserData() == null) {
                continue;
            }
            from = message.getOriginatingAddress();
            content.append(new String(message.getUserData(), Charset.forName("UTF-8")));
        }
        // Trimmed so that the suffix test and the code pattern ignore surrounding whitespace.
        handleContent(from, content.toString().trim());
    }

    /**
     * Hands the content of a data SMS to the listeners it is meant for.
     */
    void handleContent(String from, String content) {
        Log.d(TAG, "Data SMS received from " + from);
        if (content.endsWith(RECONFIGURATION_SUFFIX)) {
            // For example "abc-rcscfg" gives the identity "abc"; the content "-rcscfg" alone gives
            // an empty identity.
            String identity = content.substring(0, content.length() - RECONFIGURATION_SUFFIX.length());
            for (SmsReconfigListener listener : reconfigListeners) {
                listener.onReconfigurationRequest(identity);
            }
            // A reconfiguration request never reaches the one-time-code listeners.
            return;
        }
        for (SmsReconfigListener listener : reconfigListeners) {
            listener.onOtherSms(from);
        }
        // Every listener gets the same result: the code when one is found, else the whole trimmed
        // content as dropped.
        String code = extractCode(content);
        for (SmsListener listener : smsListeners) {
            if (code != null) {
                listener.onSmsReceived(code);
            } else {
                listener.onSmsDropped(content);
            }
        }
    }

    /**
     * @return the one-time code: the pattern's first group (or whole match) when the resources
     *         set one, else the whole content; null when it holds none
     */
    private static String extractCode(String content) {
        // Empty content, as when no part could be read, never yields a code.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        Pattern pattern = SdkConfig.getOtpSmsPattern();
        if (pattern == null) {
            // With no pattern configured, every non-empty text counts as the code.
            return content;
        }
        Matcher matcher = pattern.matcher(content);
        if (!matcher.find()) {
            return null;
        }
        // For example, the pattern "code: (\d+)" on "Your code: 1234" gives "1234"; a pattern with
        // no group gives the whole matched text.
        return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
    }
}
