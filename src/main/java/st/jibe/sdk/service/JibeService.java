package st.jibe.sdk.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.TimeoutException;

import st.jibe.sdk.client.call.ICall;
import st.jibe.sdk.client.chat.IChat;
import st.jibe.sdk.client.chatsession.IChatSession;
import st.jibe.sdk.client.contacts.IContactsManagement;
import st.jibe.sdk.client.events.IEvent;
import st.jibe.sdk.client.filetransfer.IFileTransfer;
import st.jibe.sdk.client.ims.IImsConnectionTracker;
import st.jibe.sdk.client.locationsharing.ILocationSharing;
import st.jibe.sdk.client.presence.IPresence;
import st.jibe.sdk.client.profile.IRcsProfile;
import st.jibe.sdk.client.signup.ISignup;
import st.jibe.sdk.client.videosharing.IVideoSharing;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.notifications.ImsStateNotifier;
import st.jibe.sdk.notifications.RCSDiscoveryProgressNotifier;
import st.jibe.sdk.receiver.BatteryConditionReceiver;
import st.jibe.sdk.receiver.BatteryMonitor;
import st.jibe.sdk.receiver.ShutdownReceiver;
import st.jibe.sdk.services.ims.ImsConnectionTrackerEngine;
import st.jibe.sdk.sync.service.JibeApplication;

/**
 * The Class JibeService.
 */
public class JibeService extends Service {

    /**
     * The tag for logging purposes.
     */
    private static final String logTag = JibeService.class.getCanonicalName();

    /**
     * The current state of the service.
     */
    private static ServiceState state = ServiceState.STOPPED;

    /**
     * The RCS discovery progress notifier.
     */
    private RCSDiscoveryProgressNotifier discoveryNotifier;

    private ImsStateNotifier imsNotifier;

    /**
     * The states of the service.
     * <p/>
     * This enumeration specifies all possible state of the {@link JibeService}
     */
    public enum ServiceState {

        /**
         * Indicates that the service is stopped.
         */
        STOPPED,

        /**
         * Indicates that the service is starting.
         */
        STARTING,

        /**
         * Indicates that the service is started.
         */
        STARTED,

        /**
         * Indicates that the service is stopping.
         */
        STOPPING
    }

    /**
     * Chooses the binder by matching the intent action against an interface's class name. An
     * unknown action, or a bind while STOPPING or STOPPED, returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Binder binder = null;
        String action = intent.getAction();
        // Only STARTING and STARTED may hand out binders, because the engines exist only between
        // the start and the end of onCreate and are dropped in onDestroy.
        if ((state != ServiceState.STOPPING) && (state != ServiceState.STOPPED)) {
            if (state == ServiceState.STARTING) {
                try {
                    waitForState(ServiceState.STARTED);
                } catch (Exception e) {
                    // A timeout or interrupt is tolerated if the state reached STARTED at the same
                    // moment; otherwise the bind fails with null.
                    if (state != ServiceState.STARTED) {
                        Log.e(logTag, "Unable to wait for state STARTED, current state is " + state);
                        return null;
                    }
                }
            }
            // return the appropriate service binder for the IEvent type
            if (IEvent.class.getName().equals(action)) {
                binder = EventBus.getInstance().getBinder();

            }
            // Supply the IMS connection manager
            else if (IImsConnectionTracker.class.getName().equals(action)) {
                binder = ImsConnectionTrackerEngine.getInstance();
            }
            else {
                // ServiceEngines.getInstance() is null once shutdown has run, so this branch
                // depends on the state check above.
                ServiceEngines engines = ServiceEngines.getInstance();
                if (IContactsManagement.class.getName().equals(action)) {
                    binder = engines.getContactsManager();
                } else if (IChat.class.getName().equals(action)) {
                    binder = engines.getChatEngine();
                } else if (IFileTransfer.class.getName().equals(action)) {
                    binder = engines.getFileTransferEngine();
                } else if (IVideoSharing.class.getName().equals(action)) {
                    binder = engines.getVideoSharingEngine();
                } else if (IChatSession.class.getName().equals(action)) {
                    binder = engines.getChatSessionEngine();
                } else if (ICall.class.getName().equals(action)) {
                    binder = engines.getCallEngine();
                } else if (ISignup.class.getName().equals(action)) {
                    binder = engines.getSignupEngine();
                } else if (IRcsProfile.class.getName().equals(action)) {
                    binder = engines.getRcsProfileEngine();
                } else if (ILocationSharing.class.getName().equals(action)) {
                    binder = engines.getLocationSharingEngine();
                } else if (IPresence.class.getName().equals(action)) {
                    binder = engines.getPresenceEngine();
                }
            }
        }
        // should never happen...
        else {
            Log.e(logTag, "onBind should never be called while in state " + state);
        }
        return binder;
    }

    /**
     * Waits for the expected service state.
     * The timeout is set to 5 secs.
     * If the expected service state cannot be reached then a {@link TimeoutException}
     * is thrown.
     *
     * @param expected The expected state
     * @throws InterruptedException The exception thrown if the current thread is interrupted
     *                              while waiting
     * @throws TimeoutException     The exception thrown if the expected state cannot be waited,
     *                              after 5 secs
     */
    private void waitForState(ServiceState expected) throws InterruptedException,
                                                            TimeoutException {
        // Adds up the requested wait times, not the real elapsed time. Wakeups that come early or
        // late can shift the 5000 ms limit, and the loop runs at most 250 rounds of 20 ms.
        long t = 0;
        synchronized (this) {
            while (state != expected) {
                int timeout = 20;
                t += timeout;
                if (t > 5000) {
                    throw new TimeoutException("Timeout after 5000ms while waiting " +
                                               "for service state " + expected);
                }
                // wait releases the monitor on this object. Nothing shown calls notify, so the
                // state is re-read only after each 20 ms timeout.
                wait(timeout);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Called when the service is created. Stops the service if the
     * required permissions are missing.
     */
    @Override
    public void onCreate() {
        // The permission check is repeated once through checkPermissions before giving up. If it
        // fails, state stays STOPPED, so onDestroy returns early and onBind refuses to bind.
        if (!JibeApplication.getInstance().arePermissionsGranted()) {
            if (!JibeApplication.getInstance().checkPermissions()) {
                Log.w(logTag, "lack of permissions - stop the service");
                stopSelf();
                return;
            }
        }

        // STARTING has to be set before the engines are built so that a concurrent onBind waits
        // for them instead of being refused.
        state = ServiceState.STARTING;

        registerReceivers();

        ServiceEngines.init(this);

        discoveryNotifier = new RCSDiscoveryProgressNotifier(this);
        discoveryNotifier.start();

        // Created after ServiceEngines.init and destroyed before ServiceEngines.shutdown, so
        // callers of the registry see it only while the engines are alive.
        RemoteAuthenticationCallbackRegistry.create();

        imsNotifier = new ImsStateNotifier(this);
        imsNotifier.start();

        // STARTED is set last, so waitForState returns only after every engine and notifier
        // exists.
        state = ServiceState.STARTED;
    }

    private void registerReceivers() {
        ShutdownReceiver.register(this);
        BatteryMonitor.register(this);
        BatteryConditionReceiver.register(this);
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        Thread.currentThread().getStackTrace()[0].toString();
        // The service stopped itself in onCreate for lack of permissions, so nothing was started
        // and there is nothing to release.
        if (state == ServiceState.STOPPED) {
            return;
        }

        // From this point onBind refuses new binds while the teardown runs.
        state = ServiceState.STOPPING;

        RemoteAuthenticationCallbackRegistry.destroy();

        ServiceEngines.shutdown();

        unregisterReceivers();
        // The null checks cover teardown reached before both notifiers were created.
        if (discoveryNotifier != null) {
            discoveryNotifier.stop();
        }

        if (imsNotifier != null) {
            imsNotifier.stop();
        }
        cancelNotifications();

        state = ServiceState.STOPPED;
    }

    /**
     * Unregisters in the reverse order of registerReceivers.
     */
    private void unregisterReceivers() {
        BatteryConditionReceiver.unregister(this);
        BatteryMonitor.unregister(this);
        ShutdownReceiver.unregister(this);
    }

    /**
     * Cancels all notifications posted by the application.
     */
    private void cancelNotifications() {
        NotificationManager mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationMgr.cancelAll();
    }
}
