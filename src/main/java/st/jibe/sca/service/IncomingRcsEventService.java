/*
 * Handles incoming RCS event intents on the IntentService worker thread. Each event is recorded in
 * the history store, and a screen is launched for incoming calls and video shares. Delivery
 * reports are sent for file transfers and locations that carry a message id. start() takes a
 * static partial wake lock. The lock is released at once when an intent is not handled, or
 * otherwise after the handled intent has been posted to the handler and passed to every registered
 * listener there.
 */
package st.jibe.sca.service;

import android.text.TextUtils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.listener.IntentEventHandler;
import st.jibe.sca.activity.CallActivity;
import st.jibe.sca.activity.IncomingCallActivity;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.util.notification.MissedCallNotification;

public class IncomingRcsEventService extends IntentService {
    private static final String LOG_TAG = IncomingRcsEventService.class.getCanonicalName();
    /**
     * Only one lock is kept: acquireWakeLock releases the previous one, so a later start releases
     * the lock an earlier start took.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Static and shared by every instance; listeners are added here and never removed in this
     * class.
     */
    private static List<IntentEventHandler> listeners = new ArrayList<>();
    private Handler handler = new EventHandler(this);

    public IncomingRcsEventService() {
        super(LOG_TAG);
    }

    private static synchronized void acquireWakeLock(Context context) {
        releaseWakeLock();
        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        wakeLock.acquire();
    }

    private static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    public static void addListener(IntentEventHandler listener) {
        listeners.add(listener);
    }

    public static void start(Context context, Intent intent) {
        // The caller's intent is copied, so setting the class does not change it. The wake lock is
        // taken right after the service start is requested.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, IncomingRcsEventService.class);
        context.startService(serviceIntent);
        acquireWakeLock(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            releaseWakeLock();
            return;
        }
        String intentAction = intent.getAction();
        // Unknown actions keep true and are still passed to listeners. The two blocked actions
        // always end as not handled after their report is sent.
        boolean handled = true;
        if ("st.jibe.intent.action.incomingCall".equals(intentAction)) {
            handled = handleIncomingCall(intent);
        } else if ("st.jibe.intent.action.incomingCallAutoRejected".equals(intentAction)) {
            handled = handleMissedCall(intent);
        } else if ("st.jibe.intent.action.incomingVideoShare".equals(intentAction)) {
            handled = handleIncomingVideoShare(intent);
        } else if ("st.jibe.intent.action.incomingFileTransfer".equals(intentAction)
                || "st.jibe.intent.action.incomingImageShare".equals(intentAction)) {
            handled = handleIncomingFileTransfer(intent);
        } else if ("st.jibe.intent.action.locationReceived".equals(intentAction)) {
            handled = handleLocationReceived(intent);
        } else if ("st.jibe.intent.action.incomingFileTransferBlocked".equals(intentAction)) {
            handleFileTransferBlocked(intent);
            handled = false;
        } else if ("st.jibe.intent.action.locationBlocked".equals(intentAction)) {
            handleLocationBlocked(intent);
            handled = false;
        }
        if (handled) {
            // Listener notification and the wake-lock release happen on the handler's thread, not
            // on this worker thread.
            handler.obtainMessage(0, intent).sendToTarget();
        } else {
            releaseWakeLock();
            Log.w(LOG_TAG, "Intent not handled: " + intent);
        }
    }

    private boolean handleIncomingCall(Intent intent) {
        boolean showNotification = false;
        HistoryStore historyStore =
                JibeApplication.getInstance().getHistoryStore();
        // A non-positive insert result means nothing was stored, so no screen is launched and the
        // intent is treated as not handled.
        if (historyStore.insertIncomingCall(intent) > 0) {
            startIncomingCallActivity(intent.getExtras());
            showNotification = true;
        }
        return showNotification;
    }

    private static boolean handleMissedCall(Intent intent) {
        boolean showNotification = false;
        HistoryStore historyStore =
                JibeApplication.getInstance().getHistoryStore();
        // The value is written into the same intent that is stored and later passed to listeners.
        intent.putExtra("jibe.intent.extra.info", 3);
        if (historyStore.insertIncomingCall(intent) > 0) {
            MissedCallNotification.getInstance().updateNotification();
            showNotification = true;
        }
        return showNotification;
    }

    private void startIncomingCallActivity(Bundle extras) {
        Intent activityIntent = new Intent(this, IncomingCallActivity.class);
        activityIntent.putExtras(extras);
        // NEW_TASK is needed because the activity is started from a service context.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activityIntent);
    }

    private boolean handleIncomingVideoShare(Intent intent) {
        boolean showNotification = false;
        HistoryStore historyStore =
                JibeApplication.getInstance().getHistoryStore();
        if (historyStore.insertVideoShare(intent) > 0) {
            startVideoShareActivity(intent.getExtras());
            showNotification = true;
        }
        return showNotification;
    }

    private void startVideoShareActivity(Bundle extras) {
        Intent shareActivityIntent = new Intent(this, CallActivity.class);
        shareActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shareActivityIntent.putExtra(CallActivity.EXTRA_CALL_TYPE, CallActivity.CallType.VIDEO_SHARE);
        shareActivityIntent.putExtra("jibe.isIncomingCall", true);
        shareActivityIntent.putExtras(extras);
        startActivity(shareActivityIntent);
    }

    private static void handleFileTransferBlocked(Intent intent) {
        if (hasMessageId(intent)) {
            saveCommunication(intent);
        }
    }

    private static boolean handleIncomingFileTransfer(Intent intent) {
        boolean showNotification = false;
        HistoryStore historyStore =
                JibeApplication.getInstance().getHistoryStore();
        String messageId = intent.getStringExtra("jibe.intent.extra.messageid");
        // With a message id, the report is sent first, and the item then stops if it is already
        // stored, so a repeat is not passed to listeners. Without a message id the intent is
        // inserted directly.
        if (!TextUtils.isEmpty(messageId)) {
            if (hasMessageId(intent)) {
                saveCommunication(intent);
            }
            if (historyStore.hasFileTransferMessage(messageId)) {
                // Already stored: neither save nor react again
                return showNotification;
            }
        }
        if (historyStore.insertIncomingFileTransfer(intent) > 0) {
            showNotification = true;
        }
        return showNotification;
    }

    private static boolean hasMessageId(Intent intent) {
        if (TextUtils.isEmpty(intent.getStringExtra("jibe.intent.extra.messageid"))) {
            return false;
        } else {
            return true;
        }
    }

    private static void saveCommunication(Intent intent) {
        String messageId = intent.getStringExtra("jibe.intent.extra.messageid");
        String userId = intent.getStringExtra("jibe.intent.extra.userId");
        String remoteInstance = intent.getStringExtra("jibe.intent.extra.remoteInstance");
        // The timestamp defaults to now. A missing session id defaults to 0, which selects the
        // one-to-one report.
        long timestamp = intent.getLongExtra("jibe.intent.extra.timestamp", System.currentTimeMillis());
        long sessionId = intent.getLongExtra("jibe.intent.extra.associatedSessionId", 0);
        // Any positive associated session id is treated as a group chat, for example 42 goes to
        // sendGroupReport and 0 goes to sendReport.
        boolean isGroupChat = sessionId > 0;
        if (isGroupChat) {
            CommunicationManager.sendGroupReport(sessionId, userId, remoteInstance, messageId, timestamp, 1);
        } else {
            CommunicationManager.sendReport(messageId, remoteInstance, userId, sessionId, 1);
        }
    }

    private static void handleLocationBlocked(Intent intent) {
        if (hasMessageId(intent)) {
            saveCommunication(intent);
        }
    }

    private static boolean handleLocationReceived(Intent intent) {
        boolean showNotification = false;
        HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();
        String messageId = intent.getStringExtra("jibe.intent.extra.messageid");
        // Same order as file transfers: report first, then a duplicate check by message id before
        // inserting.
        if (!TextUtils.isEmpty(messageId)) {
            if (hasMessageId(intent)) {
                saveCommunication(intent);
            }
            if (historyStore.hasLocationMessage(messageId)) {
                // Already stored: neither save nor react again
                return showNotification;
            }
        }
        if (historyStore.insertLocationReceived(intent) > 0) {
            showNotification = true;
        }
        return showNotification;
    }

    private static void notifyListeners(Intent intent) {
        // Listeners are called in the order they were added.
        for (IntentEventHandler listener : listeners) {
            listener.handleIntent(intent);
        }
    }

    /**
     * Created without an explicit looper, so it uses the looper of the thread that builds the
     * service.
     */
    static final class EventHandler extends Handler {
        private final WeakReference<IncomingRcsEventService> serviceRef;

        EventHandler(IncomingRcsEventService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            serviceRef.get();
            if (serviceRef != null) {
                notifyListeners((Intent) msg.obj);
                releaseWakeLock();
            }
        }
    }
}
