/*
 * Keeps one ongoing connection-status notification in step with the IMS registration state.
 * start() listens for preference changes, reads the connection-notification setting, posts or
 * cancels the notification once for the current registration, and then subscribes to event
 * category 4. Later registration events and changes to the setting both end in updateNotification,
 * which either posts a connected or disconnected notification or cancels it. The static
 * createImsNotification can also build the same notification on its own. stop() removes only the
 * event-bus observer; the preference listener stays registered.
 */
package st.jibe.sdk.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.brivavex.rcs.core.TerminationReason;

import st.jibe.sca.R;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventObserver;
import st.jibe.sdk.client.ims.ImsRegistrationState;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.preferences.JoynPreferences;
import st.jibe.sdk.services.ims.ImsConnectionTrackerEngine;
import st.jibe.sca.activity.SettingsActivity;
import st.jibe.sdk.sync.service.JibeApplication;

public class ImsStateNotifier extends EventObserver implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Every post uses this fixed id, so it replaces the previous status notification, and cancel
	 * removes it.
	 */
	public static final int NOTIFICATION_ID = 40000;

	private static final String TAG = ImsStateNotifier.class.getName();

	private Context context;

	private NotificationManager notificationManager;

	/**
	 * Cached copy of the user's setting, read in start() and again whenever that preference key
	 * changes.
	 */
	private boolean notificationsEnabled;

	/**
	 * Handle returned by EventBus.addObserver; stop() needs it to unsubscribe.
	 */
	private int listenerId;

	public ImsStateNotifier(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys are ignored. For this key the cached flag is read again before repainting, so
		// the new setting takes effect at once.
		if (TextUtils.equals("connectionNotificationEnabled", key)) {
			notificationsEnabled = JoynPreferences.getInstance().isConnectionNotificationEnabled();
			refreshNotification();
		}
	}

	private void updateNotification(boolean connected) {
		ImsRegistrationState registrationState = ImsConnectionTrackerEngine.getInstance().getRegistrationState();
		// The notification shows when the user enabled it, and also regardless of the setting when
		// the state is a low-battery termination or one of the two disconnected codes; in every
		// other case it is cancelled.
		if (notificationsEnabled || shouldNotify(registrationState)) {
			Notification notification = createImsNotification(context, connected);
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
		else {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	private static boolean shouldNotify(ImsRegistrationState registrationState) {
		return isLowBatteryTermination(registrationState) || isDisconnectedState(registrationState.getState());
	}

	private static boolean isLowBatteryTermination(ImsRegistrationState registrationState) {
		// Both the state code and the termination reason must match; the same code with any other
		// reason does not count.
		return registrationState.getState() == 40102 && registrationState.getReason() == TerminationReason.LOW_BATTERY;
	}

	private static boolean isDisconnectedState(int state) {
		return state == 40053 || state == 40054;
	}

	public static Notification createImsNotification(Context context, boolean connected) {
		PendingIntent contentIntent = createContentIntent(context);
		String text;
		int icon;
		// connected picks the online text and icon; the offline text further depends on the
		// registration state through getOfflineText.
		if (connected) {
			text = context.getString(R.string.st_ims_community_online);
			icon = R.drawable.st_ic_stat_notify_connected;
		}
		else {
			text = getOfflineText(context);
			icon = R.drawable.st_ic_stat_notify_disconnected;
		}
		return new NotificationCompat.Builder(context)
			.setSmallIcon(icon)
			.setContentTitle(context.getString(R.string.st_sdk_service_notification))
			.setContentText(text)
			.setWhen(System.currentTimeMillis())
			.setOngoing(true)
			.setContentIntent(contentIntent)
			.build();
	}

	private static String getOfflineText(Context context) {
		ImsRegistrationState registrationState = ImsConnectionTrackerEngine.getInstance().getRegistrationState();
		String text;
		// The state codes tested here and in isLowBatteryTermination differ, so at most one branch
		// matches; any other offline state gets the generic offline text.
		if (isDisconnectedState(registrationState.getState())) {
			text = context.getString(R.string.st_ims_community_offline_disabled);
		}
		else if (isLowBatteryTermination(registrationState)) {
			text = context.getString(R.string.st_ims_community_offline_low_battery);
		}
		else {
			text = context.getString(R.string.st_ims_community_offline);
		}
		return text;
	}

	private static PendingIntent createContentIntent(Context context) {
		Intent intent;
		// In St mode a tap opens the launch activity of package st.jibe.sca; otherwise it opens
		// the settings screen.
		if (JibeApplication.isStMode()) {
			PackageManager packageManager = context.getPackageManager();
			intent = packageManager.getLaunchIntentForPackage("st.jibe.sca");
		}
		else {
			intent = new Intent(context, SettingsActivity.class);
		}
		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	private void refreshNotification() {
		// Used when no event is at hand, so the connection is taken from the tracker's current
		// registration instead of from event info.
		boolean connected = ImsConnectionTrackerEngine.getInstance().isRegistered();
		updateNotification(connected);
	}

	@Override
	public void notifyEvent(Event event) throws RemoteException {
		// Only these two codes in category 4 matter; an info value of 100 counts as connected and
		// any other value as disconnected.
		if (event.getCategory() == 4 && (event.getEventCode() == 40106 || event.getEventCode() == 40053)) {
			boolean connected = event.getInfo() == 100;
			updateNotification(connected);
		}
	}

	public void start() {
		JoynPreferences.getInstance().registerPreferenceListener(this);
		// The flag is read before refreshNotification so the first post uses the current setting;
		// the observer is added last, so events arrive only after the initial state is shown.
		notificationsEnabled = JoynPreferences.getInstance().isConnectionNotificationEnabled();
		refreshNotification();
		listenerId = EventBus.getInstance().addObserver(4, this);
	}

	public void stop() {
		EventBus.getInstance().removeObserver(4, listenerId);
	}

}
