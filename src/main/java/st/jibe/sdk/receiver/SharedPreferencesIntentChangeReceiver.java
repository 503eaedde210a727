/*
 * Maps a fixed set of broadcast actions onto JoynPreferences settings: SDK enablement,
 * connectivity notification, analytics and contact name order. Each action sets one value, and
 * unknown actions are ignored. Toggling analytics also updates the Analytics flag and starts or
 * stops the contacts counter held by ServiceEngines.
 */
package st.jibe.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import st.jibe.sdk.preferences.JoynPreferences;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.util.Analytics;
import st.jibe.sdk.util.ContactsCounter;

/**
 * Intents listener for shared preferences
 */
public class SharedPreferencesIntentChangeReceiver extends BroadcastReceiver {
	
	private static final String LOG_TAG = SharedPreferencesIntentChangeReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// An empty or missing action returns early.
		if (TextUtils.isEmpty(action)) {
			return;
		}
		
		// Enable and disable each write the preference unconditionally, so repeating a broadcast
		// leaves the same state.
		if ("st.jibe.intent.action.enableSdk".equals(action)) {
			JoynPreferences.getInstance().setSdkEnabled(true);
		} else if ("st.jibe.intent.action.disableSdk".equals(action)) {
			JoynPreferences.getInstance().setSdkEnabled(false);
		} else if("st.jibe.intent.action.enableSdkConnectivityNotification".equals(action)) {
			JoynPreferences.getInstance().setConnectionNotificationEnabled(true);
		} else if ("st.jibe.intent.action.disableSdkConnectivityNotification".equals(action)) {
			JoynPreferences.getInstance().setConnectionNotificationEnabled(false);
		} else if ("st.jibe.intent.action.enableAnalytics".equals(action)) {
			enableAnalytics();
		} else if ("st.jibe.intent.action.disableAnalytics".equals(action)) {
			disableAnalytics();
		} else if ("st.jibe.intent.action.setFirstNameFirstFormat".equals(action)) {
			JoynPreferences.getInstance().setNameFormatFirstNameFirst();
		} else if ("st.jibe.intent.action.setLastNameFirstFormat".equals(action)) {
			JoynPreferences.getInstance().setNameFormatLastNameFirst();
		}
	}

	/**
	 * Disable analytics - set helper's state and update preference value
	 */
	private static void disableAnalytics() {
		// The flag and the preference are written first, so the disabled state is saved even when
		// ServiceEngines or its helper is absent.
		Analytics.setEnabled(false);
		JoynPreferences.getInstance().setAnalyticsEnabled(false);
		ServiceEngines serviceEngines = ServiceEngines.getInstance();

		if (serviceEngines != null) {
			ContactsCounter helper = serviceEngines.getHelper();
			if (helper != null) {
				helper.stop();
			}
		}
	}

	/**
	 * Enable analytics - set helper's state and update preference value
	 */
	private static void enableAnalytics() {
		// Mirrors disableAnalytics: with no engines or helper, nothing is started here and only
		// the flag and the saved setting change.
		Analytics.setEnabled(true);
		JoynPreferences.getInstance().setAnalyticsEnabled(true);
		ServiceEngines serviceEngines = ServiceEngines.getInstance();
		if (serviceEngines != null) {
			ContactsCounter helper = serviceEngines.getHelper();
			if (helper != null) {
				helper.start();
			}
		}
	}
}
