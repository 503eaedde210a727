/*
 * Shared lifecycle helper that each base activity owns and forwards its start, resume, pause, stop
 * and destroy calls to, asking the host's ActivityCallbacks flags which checks apply. On start and
 * resume it may send the user to the welcome, permissions, joyn client, update, battery or overlay
 * screen in place of the current one. It posts messages through a handler that passes them back to
 * the host's dispatchMessage. waitForServices shows a blocking progress dialog until every
 * requested service has been reported found or lost, or 6000 ms pass; each of these ends in
 * onServiceWaitTimeout.
 */
package st.jibe.sca.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

import st.jibe.sca.R;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.ServiceInfo;
import st.jibe.sca.app.ServiceListener;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.fragments.dialogs.FragmentDialogHelper;
import st.jibe.sca.power.PermissionChecks;
import st.jibe.sca.receivers.UpdateAvailableReceiver;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.IntentUtils;

public final class Base implements ServiceListener, UpdateAvailableReceiver.UpdateListener {
	private final Handler handler;
	private ActivityCallbacks host;
	private ProgressDialog progressDialog;
	/**
	 * Services still awaited by waitForServices. It is null before the first wait and afterwards
	 * is kept, possibly empty, so onServiceWaitTimeout acts on every later call.
	 */
	private EnumSet<ServiceInfo> pendingServices = null;
	/**
	 * Mirrors the host lifecycle; the activities' isHostDestroyed falls back to this flag when the
	 * platform check is unsupported.
	 */
	private boolean destroyed;
	private boolean started;
	private boolean resumed;
	/**
	 * Posted by waitForServices to end the wait once the timeout passes.
	 */
	private final Runnable serviceWaitTimeoutRunnable = new Runnable() {
		@Override
		public final void run() {
			onServiceWaitTimeout();
		}
	};
	public Base(ActivityCallbacks activity) {
		this.host = activity;
		// The handler keeps only a weak reference to the host, so queued or delayed messages do
		// not keep a finished activity in memory.
		handler = new MessageHandler(activity);
	}
	/**
	 * Called from the hosts' onCreate before super.onCreate. When permissions are missing it opens
	 * Welcome if signup is needed, otherwise Permissions; the host itself is not finished.
	 */
	public final void checkRequiredPermissions() {
		final Activity activity = host.getActivity();
		if (hasMissingPermissions()) {
			Log.w(host.getScreenTag(), "Doesn't have all the required permissions");
			if (needsSignup()) {
				Log.w(host.getScreenTag(), "Launch Welcome activity");
				IntentUtils.startWelcome(activity);
			} else {
				Log.w(host.getScreenTag(), "Launch Permissions activity");
				IntentUtils.startPermissions(activity);
			}
		}
	}
	private boolean hasMissingPermissions() {
		// True only when the host's usesToolbar is true, the application is not ready and
		// isStPackage is false. Hosts whose usesToolbar is false, like the battery screen, never
		// redirect here.
		return !(host.usesToolbar()) ? false : JibeApplication.getInstance().isReady() ? false : JibeApplication.getInstance().isStPackage() ? false : true;
	}
	public final void onHostStart() {
		Analytics.startSession(host.getActivity());
		started = true;
		final JibeApplication application = JibeApplication.getInstance();
		// onHostStop decrements the count and removes the listener under the same isReady check.
		if (application.isReady()) {
			application.incrementRefCount();
			if (needsSignup()) {
				Log.w(host.getScreenTag(), "UI is not signed up. Launch Welcome.");
				launchWelcome();
			} else if (host.isFullScreen()) {
				final AppServices appServices = AppServices.getInstance();
				appServices.addServiceListener(this);
			}
		}
	}
	public final void onHostResume() {
		resumed = true;
		// Each step runs only if the one before launched no other screen: pending joyn intent,
		// pending update bundle, battery optimizations, then overlay permission.
		if (!(canResume())) {
		} else {
			if (!(checkBatteryOptimization())) {
			} else {
				launchDeviceSetup();
			}
		}
	}
	private boolean canResume() {
		// The bundle handler is not consulted once the intent handler returns false.
		return !(handlePendingIntent()) ? false : !(handlePendingBundle()) ? false : true;
	}
	private boolean handlePendingIntent() {
		if (!(host.isToolbarVisible())) {
			host.getScreenTag();
			return true;
		}
		if (!(JibeApplication.getInstance().hasJoynSettings())) {
			return true;
		}
		host.getScreenTag();
		// Returning false makes onHostResume skip the remaining checks.
		final Intent joynSettingsIntent = JibeApplication.getInstance().getJoynSettingsIntent();
		IntentUtils.startActiveJoynClient(host.getActivity(), joynSettingsIntent);
		return false;
	}
	private boolean handlePendingBundle() {
		if (!(host.isStatusBarHidden())) {
			return true;
		}
		// A stored update bundle opens the update screen at once. Otherwise this object registers
		// for update broadcasts until onHostPause, and onHostBundle handles any that arrive.
		if (JibeApplication.getInstance().hasUpdateExtras()) {
			host.getScreenTag();
			final Bundle updateExtras = JibeApplication.getInstance().getUpdateExtras();
			IntentUtils.startUpdateAvailable(host.getActivity(), updateExtras);
			return false;
		}
		host.getScreenTag();
		UpdateAvailableReceiver.getInstance().register(this);
		return true;
	}
	private boolean checkBatteryOptimization() {
		// Hosts returning false from usesSwipeBack skip this check; the battery screen does, so it
		// never relaunches itself.
		if (!(host.usesSwipeBack())) {
			return true;
		}
		final Activity activity = host.getActivity();
		if (PermissionChecks.isIgnoringBatteryOptimizations2(activity)) {
			return true;
		}
		// Returning false stops onHostResume before the overlay check.
		IntentUtils.startBatteryOptimizations(activity);
		return false;
	}
	private void launchDeviceSetup() {
		if (!(host.usesToolbar())) {
			return;
		}
		final Activity activity = host.getActivity();
		if (!(PermissionChecks.needsOverlayPermission(activity))) {
		} else {
			IntentUtils.startOverlayPermission(activity);
		}
	}
	public final void onHostPause() {
		host.getScreenTag();
		// Pairs with the registration made in handlePendingBundle.
		UpdateAvailableReceiver.getInstance().unregister();
		resumed = false;
	}
	public final void onHostStop() {
		Analytics.endSession(host.getActivity());
		started = false;
		final JibeApplication application = JibeApplication.getInstance();
		if (application.isReady()) {
			application.decrementRefCount();
			final AppServices appServices = AppServices.getInstance();
			appServices.removeServiceListener(this);
		}
	}
	public final void onHostDestroy() {
		destroyed = true;
	}
	public final boolean isStarted() {
		return started;
	}
	public final boolean isResumed() {
		return resumed;
	}
	public final boolean isHostDestroyed() {
		return destroyed;
	}
	public final boolean hasMessage(final int messageId) {
		return handler.hasMessages(messageId);
	}
	public final void postObjectMessage(final int messageId, final Object object) {
		handler.obtainMessage(messageId, object).sendToTarget();
	}
	public final void postEmptyMessage(final int messageId) {
		handler.sendEmptyMessage(messageId);
	}
	public final void postDelayedMessage(final int messageId, final long delayMs) {
		handler.sendEmptyMessageDelayed(messageId, delayMs);
	}
	/**
	 * Sends what 0 with no data bundle.
	 */
	public final void postResetMessage() {
		final Message message = Message.obtain();
		message.what = 0;
		message.setData(null);
		handler.sendMessage(message);
	}
	/**
	 * what 6 carries the object in obj and the result code in arg1 for the host's dispatchMessage.
	 */
	public final void postResultMessage(final Object object, final int result) {
		final Message message = Message.obtain();
		message.what = 6;
		message.obj = object;
		message.arg1 = result;
		handler.sendMessage(message);
	}
	public final void removeMessages(final int messageId) {
		handler.removeMessages(messageId);
	}
	public final Handler getHandler() {
		return handler;
	}
	private final static class MessageHandler extends Handler {
		private final WeakReference<ActivityCallbacks> activityRef;
		public MessageHandler(final ActivityCallbacks activity) {
			this.activityRef = new WeakReference<ActivityCallbacks>(activity);
		}
		@Override
		public final void handleMessage(final Message msg) {
			// Once the host has been collected, its messages are dropped.
			final ActivityCallbacks callbacks = activityRef.get();
			if (!(callbacks != null)) {
			} else {
				callbacks.dispatchMessage(msg);
			}
		}
	}
	/**
	 * The set is copied, so later changes to the caller's set leave the wait alone. A new call
	 * dismisses any earlier dialog and reposts the timeout, so the 6000 ms restart on every call.
	 */
	public final synchronized void waitForServices(EnumSet<ServiceInfo> requiredServices) {
		pendingServices = EnumSet.copyOf(requiredServices);
		showProgressDialog();
		AppServices.getInstance().addServiceListener(this);
		handler.removeCallbacks(serviceWaitTimeoutRunnable);
		handler.postDelayed(serviceWaitTimeoutRunnable, 6000);
	}
	/**
	 * Reached from the timeout runnable, from removePendingService when the set empties, from
	 * SIGNUP handling and from cancelServiceWait. The set is cleared, not nulled.
	 */
	public final synchronized void onServiceWaitTimeout() {
		if (pendingServices != null) {
			pendingServices.clear();
			onServicesUnavailable();
		}
	}
	private void showProgressDialog() {
		if (progressDialog != null) {
			DialogHelper.dismissSafely(progressDialog);
		}
		progressDialog = new ProgressDialog(host.getActivity());
		{
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(host.getActivity().getString(R.string.please_wait));
		}
		progressDialog.show();
	}
	/**
	 * The no-services dialog and logged exception appear only when AppServices reports no
	 * connection. The dialog also needs isDrawerEnabled, which both base activities answer with
	 * the resumed flag.
	 */
	private void onServicesUnavailable() {
		DialogHelper.dismissSafely(progressDialog);
		final AppServices appServices = AppServices.getInstance();
		if (!(appServices.isConnected())) {
			Analytics.logException(new NoServicesConnectedException());
			if (!(host.isDrawerEnabled())) {
			} else {
				FragmentDialogHelper.showNoServicesDialog(host);
			}
		}
	}
	private boolean needsSignup() {
		// Signup is required only for hosts whose allowsBackNavigation is true and only while the
		// stored flag says not signed up.
		return !(host.allowsBackNavigation()) ? false : StatePreferences.isSignedUp() ? false : true;
	}
	private boolean engineNotSignedUp() {
		return !(host.isFullScreen()) ? false : AppServices.getInstance().isEngineSignedUp() ? false : true;
	}
	private void launchWelcome() {
		Analytics.beginTransaction(host.getActivity().getClass().getName() + ": User is not signed up, launch Welcome");
		// Clearing the stored flag keeps needsSignup true on later starts until the flag is set
		// again.
		StatePreferences.setSignedUp(false);
		IntentUtils.startWelcome(host.getActivity());
	}
	@Override
	public final synchronized void onServiceFound(ServiceInfo info) {
		// For SIGNUP with a signed-up engine the case falls through to default and is handled like
		// any awaited service. With an unsigned engine the wait ends, Welcome opens, and break
		// skips the pending-service handling.
		switch(info) {
		case SIGNUP:
			if (!(engineNotSignedUp())) {
			} else {
				Log.w(host.getScreenTag(), "Engine is not signed up. Launch Welcome.");
				onServiceWaitTimeout();
				launchWelcome();
				break;
			}
		default:
			// Only services in the current wait reach the host. Each reaches it once, because it
			// is removed first.
			if (pendingServices != null && pendingServices.contains(info)) {
				removePendingService(info);
				host.onServiceInfo(info);
			}
		}
	}
	@Override
	public final synchronized void onServiceLost(ServiceInfo info) {
		// A lost service is dropped from the wait without notifying the host.
		if (!(pendingServices != null && pendingServices.contains(info))) {
		} else {
			removePendingService(info);
		}
	}
	@Override
	public final synchronized void onServiceUpdated(ServiceInfo info) {
		// Updates of pending services need no handling here.
	}
	private void removePendingService(final ServiceInfo service) {
		if (!(pendingServices == null)) {
			// Ends the wait only when this call removed an element and left the set empty.
			// Example: waiting on {A, B}, finding A leaves {B}; finding or losing B empties it and
			// calls onServiceWaitTimeout.
			if (!(!pendingServices.remove(service)) && pendingServices.isEmpty()) {
				onServiceWaitTimeout();
			}
		}
	}
	private final static class NoServicesConnectedException extends Exception {
		private static final long serialVersionUID = 7447899032375388427L;
		private NoServicesConnectedException() {
		}
	}
	@Override
	public final void onHostBundle(final Bundle extras) {
		// Update broadcasts that arrive while the host is finishing are ignored.
		if (!(host.getActivity().isFinishing())) {
			host.getScreenTag();
			IntentUtils.startUpdateAvailable(host.getActivity(), extras);
		}
	}
}
