/*
 * Tracks which users are in an active circuit-switched or VoIP call and, while any such call is
 * live, drives an in-call overlay and image sharing for that call. onStartCommand sends each
 * intent action to a handler that updates the two user-id sets, points the sharing manager and the
 * capability cache at the call's user, and stops the service once both sets are empty. Capability
 * updates, share completions and connectivity changes end up on a main-looper handler. That
 * handler updates the overlay buttons, broadcasts per-user image-share availability and turns
 * sharing on or off. A nested dialog listener sends detach and attach intents back to this service
 * as a dialog shows and goes away.
 */
package st.jibe.sca.service;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.listener.CommunicationListener;
import st.jibe.sca.listeners.ConnectivityListener;
import st.jibe.sca.activity.share.InCallShareActivity;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.location.LocationHelper;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.receivers.NetworkConnectivityReceiver;
import st.jibe.sca.sharing.imageshare.ImageShareManager;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.ContactCapabilities;
import st.jibe.sca.util.ContactCapabilitiesCache;
import st.jibe.sca.util.ContactUtils;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.MapsIntents;
import st.jibe.sdk.client.contacts.ImsCapabilities;
import st.jibe.sdk.client.internal.PrivateJibeIntents;
import st.jibe.sdk.client.locationsharing.LocationInformation;

public class InCallService extends Service implements CommunicationListener, ConnectivityListener, ConnectivityMonitor.Callback, ImageShareManager.ImageShareListener, ContactCapabilitiesCache.CapabilitiesListener {
    public static final String LOG_TAG = InCallService.class.getCanonicalName();
    private InCallOverlay overlayController;
    /**
     * User ids of the circuit-switched call. handlePhoneCallStarted clears the set before adding a
     * different user, so it holds at most one id.
     */
    private Set<String> csUserIds = new HashSet<>();
    private ConnectivityMonitor connectivityMonitor;
    private ImageShareManager sharingController;
    private ContactCapabilitiesCache callInfoManager;
    /**
     * VoIP user ids are added on call start or resume and removed on hold or end, so a held call
     * does not count as active.
     */
    private Set<String> voipUserIds = new HashSet<>();
    /**
     * All overlay display and sharing enable or disable changes are posted here so they run in
     * order on the main looper.
     */
    private final ServiceHandler handler = new ServiceHandler(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the two call-started actions return START_REDELIVER_INTENT, so the system hands the
        // start intent back if the service is restarted. Every other action keeps the not-sticky
        // default.
        int res = START_NOT_STICKY;
        if (intent == null) {
            // With no intent there is no call to track, so the service ends itself.
            stopSelf();
        } else {
            String intentAction = intent.getAction();
            if ("st.jibe.sca.intent.action.JIBE_CALL_STARTED".equals(intentAction)) {
                handleVoipCallStarted(intent);
                res = START_REDELIVER_INTENT;
            } else if ("st.jibe.intent.action.phoneCallStarted".equals(intentAction)) {
                handlePhoneCallStarted(intent);
                res = START_REDELIVER_INTENT;
            } else if ("st.jibe.sca.intent.action.JIBE_CALL_ON_HOLD".equals(intentAction)) {
                // Hold is treated like an end: the user leaves voipUserIds and the overlay may be
                // reset. Resume re-adds the user through the start path, but without redelivery.
                handleVoipCallEnded(intent);
            } else if ("st.jibe.sca.intent.action.JIBE_CALL_RESUMED".equals(intentAction)) {
                handleVoipCallStarted(intent);
            } else if ("st.jibe.intent.action.phoneCallEnded".equals(intentAction)) {
                handlePhoneCallEnded(intent);
            } else if ("st.jibe.sca.intent.action.JIBE_CALL_ENDED".equals(intentAction)) {
                handleVoipCallEnded(intent);
            } else if ("st.jibe.sca.intent.action.REQUEST_IMAGE_SHARE".equals(intentAction)) {
                handleImageShareRequest(intent);
            } else if ("st.jibe.sca.intent.action.START_IMAGE_SHARE".equals(intentAction)) {
                handleImageShareStart(intent);
            } else if ("st.jibe.sca.intent.action.REFRESH_IN_CALL_CAPABILITIES".equals(intentAction)) {
                handleCapabilitiesRefresh(intent);
            } else if ("st.jibe.sca.intent.action.ACTION_ATTACH_MANAGER_UI".equals(intentAction)) {
                // Attach and detach are posted rather than applied directly, so they keep their
                // order with other handler events.
                handler.sendEmptyMessage(ServiceHandler.EVENT_MANAGER_ATTACH);
            } else if ("st.jibe.sca.intent.action.ACTION_DETACH_MANAGER_UI".equals(intentAction)) {
                handler.sendEmptyMessage(ServiceHandler.EVENT_MANAGER_DETACH);
            } else if ("st.jibe.sca.intent.action.REQUEST_LOCATION_SHARE".equals(intentAction)) {
                handleLocationShareRequest(intent);
            } else if ("st.jibe.sca.intent.action.START_LOCATION_SHARE".equals(intentAction)) {
                handleLocationShareStart(intent);
            }
        }
        return res;
    }

    private void handlePhoneCallStarted(Intent intent) {
        String userId = intent.getStringExtra("jibe.intent.extra.userId");
        // A circuit-switched start for a different user replaces the old call: the overlay is
        // reset and the set cleared before the new id is added.
        if (!csUserIds.isEmpty() && !csUserIds.contains(userId)) {
            Log.w(LOG_TAG, "handlePhoneCallStarted; CS call already in progress for: " +
                    csUserIds);
            overlayController.reset();
            csUserIds.clear();
        }
        csUserIds.add(userId);
        PrivateJibeIntents.RcsStatus rcsStatus =
                (PrivateJibeIntents.RcsStatus) intent.getSerializableExtra("jibe.intent.extra.rcsstatus");
        startCallTracking(intent);
        // The overlay is enabled before it receives the intent extras, so updateFromArguments runs
        // against the enabled state chosen here.
        setupOverlay(rcsStatus);
        overlayController.updateFromArguments(intent.getExtras());
    }

    private void setupOverlay(PrivateJibeIntents.RcsStatus rcsStatus) {
        // All three must hold: the feature is supported, the user preference is on, and the RCS
        // status is ENABLED or UNKNOWN. A missing status extra reads as null and disables the
        // overlay.
        boolean isOverlayEnabled =
                FeatureSupport.isInCallOverlaySupported() && UserPreferences.isInCallOverlayEnabled()
                        && (PrivateJibeIntents.RcsStatus.ENABLED == rcsStatus || PrivateJibeIntents.RcsStatus.UNKNOWN == rcsStatus);
        overlayController.setEnabled(isOverlayEnabled);
        if (isOverlayEnabled) {
            // Showing only starts the connectivity monitor; the overlay itself is shown later
            // through EVENT_START_OVERLAY.
            showOverlay();
        }
    }

    private void sendCallInfoMessage(String userId) {
        ContactCapabilities info = callInfoManager.getCapabilities(userId);
        // Cached capabilities are posted rather than handled inline, so handleCallInfo always runs
        // on the main looper.
        handler.obtainMessage(ServiceHandler.EVENT_CALL_INFO_UPDATED, info).sendToTarget();
    }

    private void handlePhoneCallEnded(Intent intent) {
        String userId = intent.getStringExtra("jibe.intent.extra.userId");
        // The whole set is cleared whatever the user id, because it never tracks more than one
        // circuit-switched user.
        csUserIds.clear();
        handleCallEnded(userId);
    }

    private void handleVoipCallStarted(Intent intent) {
        String userId = intent.getStringExtra("jibe.intent.extra.userId");
        voipUserIds.add(userId);
        startCallTracking(intent);
    }

    private void handleVoipCallEnded(Intent intent) {
        String userId = intent.getStringExtra("jibe.intent.extra.userId");
        // Removing an id that is not present changes nothing, so an end for an unknown user still
        // reaches handleCallEnded.
        voipUserIds.remove(userId);
        handleCallEnded(userId);
    }

    /**
     * Shared by circuit-switched starts, VoIP starts and VoIP resumes. It cancels shares left from
     * any earlier user, retargets sharing at this user, and makes the cache retain and listen for
     * this user. Updates then arrive through onCapabilitiesChanged.
     */
    private void startCallTracking(Intent intent) {
        String userId = intent.getStringExtra("jibe.intent.extra.userId");
        sharingController.cancelAll();
        sharingController.registerListener();
        sharingController.setUserId(userId);
        callInfoManager.retain(userId);
        callInfoManager.startListening();
    }

    private void handleCallEnded(String userId) {
        // The overlay is kept only if the ending user still has a VoIP call. For example, a
        // circuit-switched end for a user with a live VoIP call leaves the overlay in place.
        if (!voipUserIds.contains(userId)) {
            overlayController.reset();
        }
        // The service stops only when both sets are empty, so one remaining call of either kind
        // keeps it alive.
        if (noActiveCalls()) {
            stopSelf();
        }
    }

    private boolean noActiveCalls() {
        return voipUserIds.isEmpty() && csUserIds.isEmpty();
    }

    private void handleCapabilitiesRefresh(Intent intent) {
        String userId = intent.getStringExtra("jibe.intent.extra.userId");
        // Refresh requests for users not in a tracked call are ignored
        if (isTrackingUser(userId)) {
            callInfoManager.startListening();
        }
    }

    /**
     * If the share targets a user other than the current one, the session is retargeted first.
     * Sharing is then enabled and the current capabilities are posted, so the overlay and
     * broadcast reflect the new state.
     */
    private void handleImageShareStart(Intent intent) {
        final String userId = intent.getStringExtra("jibe.intent.extra.userId");
        if (!TextUtils.equals(userId, sharingController.getUserId())) {
            prepareCallSession(userId);
        }
        sharingController.setEnabled(true);
        sharingController.handleShareIntent(intent);
        sendCallInfoMessage(userId);
    }

    private void prepareCallSession(String userId) {
        // Unlike startCallTracking, this does not re-register the sharing listener or make the
        // cache retain the user.
        sharingController.cancelAll();
        sharingController.setUserId(userId);
        ImsCapabilities capabilities = callInfoManager.getCapabilities(userId).capabilities;
        // Receiving is allowed only when cached capabilities exist and support file-transfer
        // thumbnails, the same rule onCapabilitiesChanged applies.
        boolean allowReceive =
                capabilities != null && capabilities.isFileTransferThumbnailSupported();
        sharingController.setAllowReceive(allowReceive);
    }

    @Override
    public void onCreate() {
        // Each collaborator is created once per service instance. onDestroy undoes every
        // registration made here.
        super.onCreate();
        connectivityMonitor = new ConnectivityMonitor(this);
        connectivityMonitor.addListener(this);
        overlayController = new InCallOverlay(this);
        callInfoManager = new ContactCapabilitiesCache(this, this);
        sharingController = new ImageShareManager(this, this);
        NetworkConnectivityReceiver.addListener(this);
        CommunicationManager.registerListener(CommunicationManager.EventCategory.LOCATION, this);
    }

    @Override
    public void onDestroy() {
        // The handler is deactivated first, so queued messages cannot reach the controllers that
        // are torn down below.
        handler.deactivate();
        sharingController.destroy();
        csUserIds.clear();
        voipUserIds.clear();
        callInfoManager.destroy();
        if (JibeApplication.isSdkEnabled()) {
            // In SDK mode the call activity is launched before the overlay is hidden on the last
            // line.
            overlayController.launchCallActivity();
        }
        NetworkConnectivityReceiver.removeListener(this);
        CommunicationManager.unregisterListener(CommunicationManager.EventCategory.LOCATION, this);
        connectivityMonitor.stop();
        overlayController.hide();
    }

    @Override
    public final void onInCallScreenVisibilityChanged(boolean visible) {
        // A visible in-call screen shows the overlay only when it is enabled. Every other case
        // posts a hide.
        if (visible && overlayController.isEnabled()) {
            handler.sendEmptyMessage(ServiceHandler.EVENT_START_OVERLAY);
        } else {
            handler.sendEmptyMessage(ServiceHandler.EVENT_HIDE_OVERLAY);
        }
    }

    @Override
    public final void onSharingStateChanged(boolean enabled) {
        // The sharing manager's own state change is mirrored through the same attach and detach
        // events that the intents use.
        if (enabled) {
            handler.sendEmptyMessage(ServiceHandler.EVENT_MANAGER_ATTACH);
        } else {
            handler.sendEmptyMessage(ServiceHandler.EVENT_MANAGER_DETACH);
        }
    }

    private void handleCallInfo(ContactCapabilities info) {
        // Overlay buttons change only for the overlay's current user, but the broadcast below goes
        // out for any user.
        if (TextUtils.equals(info.number, overlayController.getUserId())) {
            updateOverlayCapabilities(info.capabilities);
        }
        broadcastCapabilities(info);
    }

    private void broadcastCapabilities(ContactCapabilities info) {
        // A null capabilities object yields false, so receivers are still told that image share is
        // unavailable.
        boolean imageShareAvailable = isImageShareAvailable(info.capabilities);
        Intent intent = new Intent("st.jibe.sca.intent.action.IN_CALL_CAPABILITIES_UPDATED");
        intent.putExtra("jibe.intent.extra.userId", info.number);
        intent.putExtra("st.jibe.sca.intent.extra.IMAGE_SHARE_AVAILABLE", imageShareAvailable);
        sendBroadcast(intent);
    }

    private boolean isImageShareAvailable(ImsCapabilities capabilities) {
        // Capabilities must be present, the sharing manager enabled, the contact able to receive
        // image sharing, and the feature available.
        return capabilities != null && sharingController.isEnabled() && capabilities.isImageSharingSupported()
                && FeatureSupport.isImageShareAvailable();
    }

    private void updateOverlayCapabilities(ImsCapabilities capabilities) {
        // The progress indicator is cleared on every update, including updates that arrive without
        // capabilities.
        overlayController.showProgress(false);
        if (capabilities != null && overlayController.isEnabled()) {
            boolean videoAvailable = isVideoShareAvailable(capabilities);
            boolean locationAvailable = isLocationPushAvailable(capabilities);
            boolean imageShareAvailable = isImageShareAvailable(capabilities);
            overlayController.setVideoEnabled(videoAvailable);
            overlayController.setLocationEnabled(locationAvailable);
            overlayController.setImageEnabled(imageShareAvailable);
            // Logo visibility changes only when capabilities are present; the else branch leaves
            // it as it was.
            overlayController.setLogoVisible(capabilities.isChatSupported());
        } else {
            // Missing capabilities or a disabled overlay turn all three share buttons off.
            overlayController.setVideoEnabled(false);
            overlayController.setLocationEnabled(false);
            overlayController.setImageEnabled(false);
        }
    }

    /**
     * Expects non-null capabilities; updateOverlayCapabilities does that check before calling.
     */
    private static boolean isLocationPushAvailable(ImsCapabilities capabilities) {
        return FeatureSupport.isLocationPushAvailable()
                && capabilities.isOnline()
                && capabilities.isLocationPushSupported();
    }

    private static boolean isVideoShareAvailable(ImsCapabilities capabilities) {
        return FeatureSupport.isVideoShareAvailable()
                && capabilities.isOnline()
                && capabilities.isVideoSharingSupported();
    }

    private void showOverlay() {
        connectivityMonitor.start();
    }

    private boolean isSharingActive() {
        // Used by EVENT_CALL_INFO_UPDATED to start the monitor only if it is not already running.
        return connectivityMonitor.isActive();
    }

    private void hideOverlay() {
        // The monitor is stopped first, then hiding and sharing detach are queued so they run on
        // the main looper.
        connectivityMonitor.stop();
        handler.sendEmptyMessage(ServiceHandler.EVENT_HIDE_OVERLAY);
        handler.sendEmptyMessage(ServiceHandler.EVENT_MANAGER_DETACH);
    }

    @Override
    public final void onConnectivityChanged(boolean isConnected) {
        // Connectivity changes are ignored while the overlay is disabled, so they never show it
        // for a call where setupOverlay turned it off.
        if (overlayController.isEnabled()) {
            if (isConnected) {
                showOverlay();
            } else {
                hideOverlay();
            }
        }
    }

    private void handleImageShareRequest(Intent intent) {
        // The request is dropped with no feedback when sharing is off or the user has no tracked
        // call.
        if (!sharingController.isEnabled()) {
            return;
        }
        String userId = intent.getStringExtra("jibe.intent.extra.userId");
        if (!isTrackingUser(userId)) {
            // Not in a call with this user
            return;
        }
        Intent shareActivityIntent = new Intent();
        shareActivityIntent.setClass(this, InCallShareActivity.class);
        // NEW_TASK is needed to start an activity from a service context. The share activity gets
        // the request's extras plus the contact's display name.
        shareActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        shareActivityIntent.putExtras(intent.getExtras());
        shareActivityIntent.putExtra("jibe.intent.extra.displayName", ContactInfo.forUserId(userId).getDisplayName());
        startActivity(shareActivityIntent);
    }

    private boolean isTrackingUser(String userId) {
        return voipUserIds.contains(userId) || csUserIds.contains(userId);
    }

    @Override
    public final void onCapabilitiesChanged(ContactCapabilities info) {
        // allowReceive is updated at once on the caller's thread, while the overlay and broadcast
        // updates are posted to the main looper.
        boolean allowReceive =
                info.capabilities != null && info.capabilities.isFileTransferThumbnailSupported();
        sharingController.setAllowReceive(allowReceive);
        handler.obtainMessage(ServiceHandler.EVENT_CALL_INFO_UPDATED, info).sendToTarget();
    }

    @Override
    public final void onComplete() {
        // When a share completes, the capabilities of the manager's current user are posted again
        // so availability is refreshed.
        sendCallInfoMessage(sharingController.getUserId());
    }

    private void handleLocationShareRequest(Intent intent) {
        // Unlike image share requests, this path does not check whether the user is in a tracked
        // call.
        Analytics.logEvent("messaging_location_push");
        LocationHelper.sendLocation(this, intent.getExtras());
    }

    private void handleLocationShareStart(Intent intent) {
        final LocationInformation location = intent.getParcelableExtra("location_info");
        final String userId = intent.getStringExtra("jibe.intent.extra.userId");
        // Nothing is pushed when the location extra is missing or the user id is empty.
        if (location != null && !TextUtils.isEmpty(userId)) {
            // The push runs on the application's network executor, off the main thread. The toast
            // is routed back through the handler because it runs on the main looper.
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    int code = CommunicationManager.getInstance().pushLocation(userId, location);
                    // 2 signals a failed push
                    if (code == 2) {
                        showToast(R.string.location_share_failed);
                    } else {
                        showToast(R.string.location_sent);
                    }
                }
            };
            JibeApplication.getInstance().getNetworkExecutor().execute(task);
        }
    }

    private void showToast(int resId) {
        // The string resource id travels in arg1; arg2 is unused.
        handler.obtainMessage(ServiceHandler.EVENT_SHOW_TOAST, resId, 0).sendToTarget();
    }

    @Override
    public final boolean onItemAdded(CommunicationItem item) {
        boolean consumed = false;
        if (item.getType() == CommunicationItem.Type.LOCATION_SHARING) {
            if (item.isIncoming() && !item.isFailed()) {
                if (TextUtils.equals(overlayController.getUserId(), item.getUserId())) {
                    sendLocationMessage((LocationSharingItem) item);
                    consumed = true;
                }
            }
        }
        return consumed;
    }

    @Override
    public final boolean onItemUpdated(CommunicationItem item) {
        return false;
    }

    private void sendLocationMessage(LocationSharingItem item) {
        // Coordinates are used when either one is non-zero, so (0, 12.5) opens a map. Exactly (0,
        // 0) falls back to the text location, and an empty one opens nothing.
        if (item.getLatitude() != 0 || item.getLongitude() != 0) {
            MapsIntents.openMap(this, item.getLatitude(), item.getLongitude());
        } else {
            if (!TextUtils.isEmpty(item.getLocation())) {
                MapsIntents.openGeoQuery(this, item.getLocation());
            }
        }
    }

    /**
     * Holds the service weakly so queued messages do not keep it alive. deactivate and
     * handleMessage are synchronized on the handler, so a message cannot run while it is being
     * released.
     */
    private static final class ServiceHandler extends Handler {
        static final int EVENT_HIDE_OVERLAY = 2;
        static final int EVENT_MANAGER_ATTACH = 3;
        static final int EVENT_MANAGER_DETACH = 4;
        static final int EVENT_START_OVERLAY = 1;
        static final int EVENT_SHOW_TOAST = 6;
        private static final int EVENT_CALL_INFO_UPDATED = 5;
        private final WeakReference<InCallService> serviceRef;
        private boolean released = false;

        public ServiceHandler(InCallService service) {
            super(Looper.getMainLooper());
            serviceRef = new WeakReference<>(service);
        }

        public final synchronized void deactivate() {
            released = true;
            // Pending messages are removed, and the released flag drops any message that arrives
            // later.
            removeCallbacksAndMessages(null);
        }

        @Override
        public final synchronized void handleMessage(Message msg) {
            InCallService service = serviceRef.get();
            if (service == null || released) {
                // The service is gone or the handler was deactivated: drop the message
                return;
            }
            switch (msg.what) {
                case EVENT_START_OVERLAY:
                    // In SDK mode an ongoing call is started instead of showing the floating
                    // overlay.
                    if (JibeApplication.isSdkEnabled()) {
                        service.overlayController.startOngoingCall();
                    } else {
                        service.overlayController.show();
                    }
                    break;
                case EVENT_HIDE_OVERLAY:
                    service.overlayController.hide();
                    break;
                case EVENT_MANAGER_ATTACH:
                    service.sharingController.setEnabled(true);
                    break;
                case EVENT_MANAGER_DETACH:
                    service.sharingController.setEnabled(false);
                    break;
                case EVENT_CALL_INFO_UPDATED:
                    service.handleCallInfo((ContactCapabilities) msg.obj);
                    // After capabilities are handled, the connectivity monitor is started if it is
                    // not already active.
                    if (!service.isSharingActive()) {
                        service.showOverlay();
                    }
                    break;
                case EVENT_SHOW_TOAST:
                    Toast.makeText(service, msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The constructor installs this object as the dialog's show, cancel and dismiss listener,
     * replacing any listeners set before. While the dialog is showing, sharing is detached. Cancel
     * or dismiss calls the optional delegate first, then reattaches only when the app has contacts
     * permission or a contacts account. A cancelled Android dialog is also dismissed, so attach
     * can be sent twice, each time enabling sharing.
     */
    public static final class ManagerUiDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
        private final Context context;
        private DialogInterface.OnShowListener showListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnCancelListener cancelListener;

        public ManagerUiDialogListener(Context context, Dialog dialog) {
            this.context = context;
            dialog.setOnShowListener(this);
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);
        }

        public final void setDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
        }

        public final void setCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
        }

        @Override
        public final void onShow(DialogInterface dialog) {
            if (showListener != null) {
                showListener.onShow(dialog);
            }
            sendManagerIntent("st.jibe.sca.intent.action.ACTION_DETACH_MANAGER_UI");
        }

        private void sendManagerIntent(String action) {
            Intent intent = new Intent();
            intent.setClass(context, InCallService.class);
            intent.setAction(action);
            // startService routes the action to InCallService.onStartCommand and creates the
            // service if it is not already running.
            context.startService(intent);
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
            if (isManagerUiNeeded()) {
                sendManagerIntent("st.jibe.sca.intent.action.ACTION_ATTACH_MANAGER_UI");
            }
        }

        @Override
        public final void onDismiss(DialogInterface dialog) {
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
            if (isManagerUiNeeded()) {
                sendManagerIntent("st.jibe.sca.intent.action.ACTION_ATTACH_MANAGER_UI");
            }
        }

        private boolean isManagerUiNeeded() {
            return ContactUtils.hasContactPermission(context) || ContactUtils.hasContactsAccount(context);
        }
    }
}
