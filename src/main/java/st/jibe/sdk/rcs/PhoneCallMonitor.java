/*
 * Tracks the phone call state to learn whether the other party of the current call is an RCS user,
 * and reports call start, call end and that party's capabilities. Telephony call-state events
 * store the number in PhoneCallInfo and then drive handleCallStart and handleCallEnd. Capability
 * replies arrive through the listener callbacks and can call handleCallStart again. Capability
 * queries run on new threads, while refreshes and the 30-second outgoing-call timeout run on a
 * single-thread scheduler. Call-state listening begins in the constructor, but capability work
 * only happens between start() and stop().
 */
package st.jibe.sdk.rcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brasavik.rcs.core.ims.service.capability.Capabilities;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import st.jibe.sdk.client.contacts.CapabilitiesUpdateEvent;
import st.jibe.sdk.client.contacts.ImsCapabilities;
import st.jibe.sdk.rcs.database.ContactDatabase.ContactRecord;
import st.jibe.sdk.client.internal.PrivateJibeIntents.RcsStatus;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.sync.state.SyncStateChecker;

public class PhoneCallMonitor implements com.brasavik.rcs.core.ims.service.capability.CapabilityListener {

    private static final String TAG = PhoneCallMonitor.class.getCanonicalName();

    private ContactDatabase contactsDatabase;

    private com.brasavik.rcs.core.ims.service.capability.ImsCapabilityService capabilityService;

    private Context context;

    /**
     * Assumed true until a ringing event marks the call as incoming, and reset to true whenever
     * the phone goes idle. Any call that reaches off-hook without ringing first therefore counts
     * as outgoing.
     */
    boolean outgoingCall = true;

    /**
     * Set when an online capability reply arrives for the number in call. Cleared by an offline or
     * failed reply, by the call timeout and at call end. It decides whether a data-connection
     * change triggers a new query.
     */
    private boolean rcsUserInCall;

    /**
     * Makes handleCallStart do its work only once per call, even though both the off-hook event
     * and every online capability reply call it.
     */
    private boolean callInProgress;

    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Handle of the pending CallTimeoutTask, kept so that online replies, errors and call end can
     * cancel it.
     */
    private Future<?> timeoutTask;

    private boolean started;

    /**
     * Registered only while started. A change in the data connection repeats the capability query,
     * but only when a user ID is known and the party was last reported online.
     */
    private final PhoneStateListener dataStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            if (PhoneCallInfo.hasUserId() && rcsUserInCall) {
                refreshCapabilities();
            }
        }
    };

    private final PhoneStateListener callStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Locks the monitor so that call transitions don't interleave with capability
            // callbacks that read and write the same flags.
            synchronized (PhoneCallMonitor.this) {
                switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // A ringing number replaces any stored number even while stopped, so the
                    // off-hook step that follows finds it.
                    PhoneCallInfo.setPhoneNumber(phoneNumber);
                    if (started) {
                        outgoingCall = false;
                        requestCapabilitiesForCall();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // For an outgoing call, the number is only filled in when none is stored yet.
                    // After a ringing event, outgoingCall is false, so off-hook keeps the ringing
                    // number.
                    if (outgoingCall) {
                        setPhoneNumberIfAbsent(phoneNumber);
                    }
                    if (started) {
                        handleCallStart();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // handleCallEnd reads the stored number for its broadcast, so the number is
                    // cleared only afterwards.
                    handleCallEnd();
                    PhoneCallInfo.setPhoneNumber(null);
                    break;
                default:
                    break;
                }
            }
        }
    };

    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleScreenState(intent.getAction());
        }
    };

    private static void setPhoneNumberIfAbsent(String phoneNumber) {
        // Leaves an existing user ID in place and ignores empty numbers.
        if (!PhoneCallInfo.hasUserId() && !TextUtils.isEmpty(phoneNumber)) {
            PhoneCallInfo.setPhoneNumber(phoneNumber);
        }
    }

    public PhoneCallMonitor(Context context, com.brasavik.rcs.core.ims.service.capability.ImsCapabilityService capabilityService,
        ContactDatabase contactsDatabase) {
        this.context = context;
        this.capabilityService = capabilityService;
        this.contactsDatabase = contactsDatabase;
        TelephonyManager telephonyManager = (TelephonyManager) this.context
            .getSystemService(Context.TELEPHONY_SERVICE);

        // Nothing in this class removes this listener, so PhoneCallInfo keeps tracking the number
        // even after stop().
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * A second call while already started does nothing. Starting sends an immediate capability
     * query for any call that is already known.
     */
    public synchronized void start() {
        if (!started) {
            registerListeners();
            refreshCapabilities();
            started = true;
        }
    }

    private void registerListeners() {
        TelephonyManager telephonyManager = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        capabilityService.addListener(this);
    }

    public synchronized void stop() {
        if (started) {
            unregisterListeners();
            started = false;
        }
    }

    /**
     * Posts a capability update with request ID 0 and a new, empty ImsCapabilities for the current
     * user ID.
     */
    private static void broadcastEmptyCapabilities() {
        final String userId = PhoneCallInfo.getUserId();
        ImsCapabilities capabilities = new ImsCapabilities();
        EventBus.getInstance().post(new CapabilitiesUpdateEvent(0L, userId, capabilities));
    }

    private void unregisterListeners() {
        capabilityService.removeListener(this);
        TelephonyManager telephonyManager = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(dataStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Works only when no call is in progress yet and a user ID is known. For an incoming call from
     * a party that may be on RCS (ENABLED or UNKNOWN), it queues a refresh. For an outgoing call
     * to a party stored as ENABLED, it starts the 30-second timeout instead.
     */
    private synchronized void handleCallStart() {
        final String userIdInCall = PhoneCallInfo.getUserId();
        if (!callInProgress && !TextUtils.isEmpty(userIdInCall)) {
            RcsStatus rcsStatus = resolveRcsStatus(userIdInCall);
            broadcastCallStarted(rcsStatus);

            if (!outgoingCall && isRcsAvailable(rcsStatus)) {
                // incoming call
                submitRefresh();
            } else if (outgoingCall && (rcsStatus == RcsStatus.ENABLED)) {
                // outgoing call to a known RCS user
                scheduleCallTimeout();
            }

            // The screen receiver stays registered until handleCallEnd, which unregisters it only
            // when callInProgress was set here.
            registerScreenReceiver();
            callInProgress = true;
        }
    }

    private void registerScreenReceiver() {
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenStateReceiver, intentFilter);
    }

    private void handleScreenState(final String screenState) {
        if (Intent.ACTION_SCREEN_ON.equals(screenState)) {
            submitRefresh();
        }
    }

    /**
     * Expects getContactRecord to return a record for every user ID, because its state is read
     * without a null check. Any stored state other than 1 or 2 is resolved by SyncStateChecker,
     * which yields only DISABLED or UNKNOWN, never ENABLED.
     */
    private RcsStatus resolveRcsStatus(String userIdInCall) {
        RcsStatus rcsStatus;
        ContactRecord capabilities = contactsDatabase.getContactRecord(userIdInCall);
        // stored state: 2 = RCS available, 1 = RCS not available
        switch (capabilities.state) {
        case 2:
            rcsStatus = RcsStatus.ENABLED;
            break;
        case 1:
            rcsStatus = RcsStatus.DISABLED;
            break;
        default:
            rcsStatus = SyncStateChecker.isRcsDisabled(context, userIdInCall) ? RcsStatus.DISABLED
                : RcsStatus.UNKNOWN;
            break;
        }
        return rcsStatus;
    }

    private synchronized void broadcastCallStarted(RcsStatus rcsStatus) {
        final String userId = PhoneCallInfo.getUserId();
        final String phoneNumber = PhoneCallInfo.getPhoneNumber();

        final Intent intent = new Intent("st.jibe.intent.action.phoneCallStarted");
        intent.putExtra("jibe.intent.extra.userId", userId);
        intent.putExtra("jibe.intent.extra.phoneNumber", phoneNumber);
        intent.putExtra("jibe.intent.extra.rcsstatus", rcsStatus);

        context.sendBroadcast(intent);
    }

    /**
     * UNKNOWN counts as available, so an incoming call from a party that has not been checked
     * still gets a refresh.
     */
    private static boolean isRcsAvailable(RcsStatus rcsStatus) {
        return (rcsStatus == RcsStatus.ENABLED ||
                rcsStatus == RcsStatus.UNKNOWN);
    }

    private synchronized void refreshCapabilities() {
        if (capabilityService != null) {
            requestCapabilitiesForCall();
        }
    }

    /**
     * The query runs on a new thread so that the caller, which holds the monitor lock, doesn't
     * wait on it. The user ID is captured before the thread starts. Any exception is passed to
     * onCapabilityError, which clears rcsUserInCall and the timeout.
     */
    private synchronized void requestCapabilitiesForCall() {
        final String userId = PhoneCallInfo.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        capabilityService.requestCapabilities(null, 0L, userId);
                    } catch (Exception e) {
                        Log.w(TAG, "Capability request for number in call failed.", e);
                        onCapabilityError(0L, userId);
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Cancels any earlier timeout first, so at most one is pending. CallTimeoutTask runs 30
     * seconds later unless an online reply, an error or call end cancels it.
     */
    private void scheduleCallTimeout() {
        cancelTimeout();
        timeoutTask = scheduler.schedule(new CallTimeoutTask(), 30, TimeUnit.SECONDS);
    }

    private void submitRefresh() {
        scheduler.submit(new RefreshTask());
    }

    /**
     * When no call was started, only the direction flag is reset and no end broadcast is sent.
     * This covers, for example, going idle after a ringing call that was never answered.
     */
    private synchronized void handleCallEnd() {
        if (!callInProgress) {
            outgoingCall = true;
            return;
        }

        broadcastCallEnded();

        cancelTimeout();
        unregisterScreenReceiver();

        rcsUserInCall = false;
        outgoingCall = true;
        callInProgress = false;
    }

    private void unregisterScreenReceiver() {
        context.unregisterReceiver(screenStateReceiver);
    }

    private void broadcastCallEnded() {
        final String userId = PhoneCallInfo.getUserId();
        final String phoneNumber = PhoneCallInfo.getPhoneNumber();

        final Intent intent = new Intent("st.jibe.intent.action.phoneCallEnded");
        intent.putExtra("jibe.intent.extra.userId", userId);
        intent.putExtra("jibe.intent.extra.phoneNumber", phoneNumber);

        context.sendBroadcast(intent);
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel(true);
        }
    }

    /**
     * Ignores replies for anyone other than the party in call. An online reply cancels the
     * timeout, and on the first such reply of an outgoing call it sends a second query. It then
     * runs handleCallStart, which does nothing if the call has already started.
     */
    @Override
    public synchronized void onCapabilitiesReceived(long requestId, String contact,
        Capabilities capabilities) {
        final String userIdInCall = PhoneCallInfo.getUserId();

        if (TextUtils.equals(contact, userIdInCall)) {
            if (capabilities.isOnline()) {
                cancelTimeout();

                if (!rcsUserInCall && outgoingCall) {
                    refreshCapabilities();
                }
                rcsUserInCall = true;
                handleCallStart();
            } else {
                resetCapabilityFor(contact);
            }
        }
    }

    @Override
    public synchronized void onCapabilityError(long requestId, String contact) {
        resetCapabilityFor(contact);
    }

    /**
     * Replies for contacts other than the party in call leave the flags and the timeout untouched.
     */
    private void resetCapabilityFor(String contact) {
        final String userIdInCall = PhoneCallInfo.getUserId();
        if (TextUtils.equals(contact, userIdInCall)) {
            rcsUserInCall = false;
            cancelTimeout();
        }
    }

    private final class RefreshTask implements Runnable {
        @Override
        public void run() {
            refreshCapabilities();
        }
    }

    /**
     * Posts the empty capabilities without holding the monitor lock, and takes the lock only to
     * clear rcsUserInCall.
     */
    private final class CallTimeoutTask implements Runnable {
        @Override
        public void run() {
            PhoneCallMonitor.broadcastEmptyCapabilities();

            synchronized (PhoneCallMonitor.this) {
                rcsUserInCall = false;
            }
        }
    }
}
