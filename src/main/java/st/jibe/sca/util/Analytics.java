package st.jibe.sca.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;

/**
 * Helper class to manage analytics. Includes facilities for using both Crittercism and Flurry
 * analytics services.
 *
 */
public class Analytics {
	
	private static Tracker tracker;
	
	private static final String TAG = Analytics.class.getCanonicalName();

	//	When analytics is disabled, skip over all methods on this class.
	private static boolean analyticsEnabled = false;

	/**
	 * Initialize and configure analytics library, and enable or disable analytics logging. The
	 * user setting for analytics is loaded to determine if logging should be enabled, and a
	 * broadcast announcing the outcome is sent.
	 *
	 * @param context Application context used by analytics tool APIs.
	 * @param appVersion The application version name.
	 * @param userId The user id. Usually the msisdn, but could be some unique user identifier.
	 */
	public static void initialize(Context context, String appVersion, String userId) {
		context.getApplicationInfo();
		String intentActionStr = "st.jibe.intent.action.";
		String analyticsActionStr;

		final CrittercismConfig config = new CrittercismConfig(); 

		config.setLogcatReportingEnabled(true);

		// Analytics is only set up in builds where isAnalyticsEnabled holds; otherwise the stored
		// user preference is also switched off, so the choice sticks after a restart.
		if (isAnalyticsEnabled(context)) {
			analyticsActionStr = intentActionStr + "enableAnalytics";
			final String crittercismId = JibeApplication.getInstance().getCrittercismKey();
			FlurryAgent.setVersionName(appVersion);
			FlurryAgent.setUserId(userId);
			FlurryAgent.setUseHttps(true);
			FlurryAgent.setReportLocation(false);
			FlurryAgent.setCaptureUncaughtExceptions(false);
			// Activity resumed within 60 * 1000 ms, one minute, continues the same Flurry session.
			FlurryAgent.setContinueSessionMillis(60 * 1000);
			// The flag follows the user preference and not just the build check, so a user who
			// opted out stays silent even though Flurry and Crittercism are still configured.
			analyticsEnabled = UserPreferences.isAnalyticsEnabled();

			// Crittercism and the tracker are initialized only on the enabled path; every
			// Crittercism call below is guarded by analyticsEnabled, so none reaches an
			// uninitialized library.
			Crittercism.initialize(context, crittercismId, config);
			initTracker(context);
		}
		else {
			analyticsEnabled = false;
			analyticsActionStr = intentActionStr + "disableAnalytics";
			UserPreferences.disableAnalytics();
		}

		// The broadcast goes out on both paths, so listeners always learn the outcome, with the
		// action ending in either enableAnalytics or disableAnalytics.
		context.sendBroadcast(new Intent(analyticsActionStr));
	}

	/**
	 * Find out if analytics is enabled for this build. Debuggable builds never enable analytics.
	 *
	 * @param context Context used to read the application flags and resources.
	 * @return True if analytics are enabled, false otherwise.
	 */
	public static boolean isAnalyticsEnabled(Context context) {
		// All three conditions must hold: the application check, a non-debuggable build, and the
		// analytics_enabled resource being true.
		return JibeApplication.getClassPackageName() &&
			(context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != ApplicationInfo.FLAG_DEBUGGABLE
			&& context.getResources().getBoolean(R.bool.analytics_enabled);
	}

	private static void initTracker(final Context context) {
		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
		// The tracker is created only when this check on the Google Analytics instance is false,
		// and only when a non-empty tracker id is configured; otherwise the tracker field stays
		// null.
		if (!googleAnalytics.getAppOptOut()) {
			final String trackerId = JibeApplication.getInstance().getAnalyticsTrackingId();
			if (!TextUtils.isEmpty(trackerId)) {
				tracker = googleAnalytics.newTracker(trackerId);
				tracker.enableAutoActivityTracking(true);
				tracker.enableAdvertisingIdCollection(true);
			}
		}
	}

	/**
	 * Enable or disable analytics for the remainder of the session. The Google Analytics opt-out
	 * flag is updated accordingly.
	 *
	 * @param enabled True to enable analytics, false if analytics should be disabled.
	 */
	public static void setEnabled(boolean enabled) {
		// The opt-out flag is set before the flag changes, so Google Analytics follows the same
		// choice.
		setOptOut(enabled);
		if (enabled) {
			analyticsEnabled = true;
			// The flag is set first so that the re-enable event itself is logged.
			logEvent("configuration_user_has_re_enabled_analytics");
		}
		else {
			// The disable event is logged while still enabled; logging it after clearing the flag
			// would drop it.
			logEvent("configuration_user_has_disabled_analytics");
			analyticsEnabled = false;
		}

	}

	private static void setOptOut(boolean enabled) {
		boolean optOut = !enabled;
		GoogleAnalytics.getInstance(JibeApplication.getInstance())
				.setAppOptOut(optOut);
	}

	private static Map<String, String> buildNetworkParams(Context context) {
		// Capacity is a hint only; up to four entries may be added.
		final Map<String, String> params = new HashMap<String, String>(1);
		// For log the network type.
		final ConnectivityManager connManager =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		// With no active network, only network_type is reported, with the value "No network".
		if (networkInfo == null) {
			params.put("network_type", "No network");
		}
		else {
			String type = networkInfo.getTypeName();
			if (!TextUtils.isEmpty(type)) {
				params.put("network_type", type);
			}

			type = networkInfo.getSubtypeName();
			if (!TextUtils.isEmpty(type)) {
				params.put("network_subtype", type);
			}

			// Booleans and states are turned into strings because Flurry parameters are
			// string-to-string.
			params.put("network_is_roaming", "" + networkInfo.isRoaming());
			params.put("network_state", "" + networkInfo.getDetailedState());
		}

		return params;
	}

	/**
	 * Start a flurry analytics session.
	 *
	 * @param context Context used by Flurry.
	 */
	public static void startSession(final Context context) {
		if (analyticsEnabled) {
			FlurryAgent.onStartSession(context, JibeApplication.getInstance().getFlurryKey());
		}
	}

	/**
	 * End a flurry analytics session.
	 *
	 * @param context Context used by Flurry.
	 */
	public static void endSession(final Context context) {
		if (analyticsEnabled) {
			FlurryAgent.onEndSession(context);
		}
	}

	/**
	 * Log an event using Flurry.
	 *
	 * @param eventName Action to log.
	 */
	public static void logEvent(final String eventName) {
		if (analyticsEnabled) {
			FlurryAgent.logEvent(eventName);
		}
	}

	/**
	 * Log a timed event using Flurry.
	 *
	 * @param eventName Timed event to start logging.
	 */
	public static void logTimedEvent(final String eventName) {
		if (analyticsEnabled) {
			FlurryAgent.logEvent(eventName, true);
		}
	}

	/**
	 * Log network status event with real time network information.
	 *
	 * @param context Context used to read the network state.
	 * @param eventName Name of event to log.
	 */
	public static void logNetworkEvent(final Context context, final String eventName) {
		if (analyticsEnabled) {
			logEventWithParams(eventName, buildNetworkParams(context));
		}
	}

	/**
	 * Log an event with parameters using Flurry.
	 *
	 * @param eventName Name of event to log.
	 * @param params Keys and values as strings.
	 */
	public static void logEventWithParams(final String eventName, final Map<String, String> params) {
		if (analyticsEnabled) {
			FlurryAgent.logEvent(eventName, params);
		}
	}

	/**
	 * Log an event with parameters using Flurry. Bookends with Flurry session start and end.
	 *
	 * @param context The caller <code>Context</code>.
	 * @param eventName Event name to use with Flurry.
	 * @param params Map containing key values as strings to send along.
	 *
	 * @see #logEventWithParams(String, Map)
	 */
	public static void logEventWithSession(final Context context, final String eventName,
			final Map<String, String> params) {
		// The event is logged inside its own start/end pair, for callers that have no session
		// open.
		if (analyticsEnabled) {
			startSession(context);
			logEventWithParams(eventName, params);
			endSession(context);
		}
	}

	/**
	 * End a timed event with Flurry.
	 *
	 * @param eventName Name of the event to end.
	 */
	public static void endTimedEvent(final String eventName) {
		if (analyticsEnabled) {
			FlurryAgent.endTimedEvent(eventName);
		}
	}

	/*
	 * Crittercism calls.
	 */

	/**
	 * Leave a Crittercism breadcrumb. If analytics is disabled, this call is ignored.
	 *
	 * @param crumbMsg The breadcrumb text to write to Crittercism logs.
	 */
	public static void leaveBreadcrumb(final String crumbMsg) {
		if (analyticsEnabled) {
			// Reporting failures are swallowed so that analytics can never break the caller.
			try {
				Crittercism.leaveBreadcrumb(crumbMsg);
			}
			catch (Exception e) {
				// Reporting failures are ignored.
			}
		}
	}

	/**
	 * Report a custom error message to Crittercism, wrapped in an exception. If analytics is
	 * disabled, this call is ignored.
	 *
	 * @param errorMsg The error message as a string. Passed to exception sent to Crittercism.
	 */
	public static void logErrorMessage(final String errorMsg) {
		if (analyticsEnabled) {
			logException(new Exception(errorMsg));
		}
	}

	/**
	 * Report the specified <code>Throwable</code> to Crittercism as a handled exception.
	 *
	 * @param throwable The caught exception to be reported to Crittercism.
	 */
	public static void logException(final Throwable throwable) {
		if (analyticsEnabled) {
			try {
				Crittercism.logHandledException(throwable);
			}
			catch (Exception e) {
				// Reporting failures are ignored.
			}
		}
	}

	/*
	 * Crittercism APM
	 * - Logs network transactions, used to monitor real-time network usage.
	 */

	/**
	 * Begin Crittercism APM monitoring of this transaction. If analytics is disabled, this call
	 * is ignored.
	 *
	 * @param transactionName Name by which transaction is identified by a human.
	 */
	public static void beginTransaction(final String transactionName) {
		if (analyticsEnabled) {
			try {
				Crittercism.beginTransaction(transactionName);
			}
			catch (Exception e) {
				// Reporting failures are ignored.
			}
		}
	}

	/**
	 * End transaction, and set transaction as successful.
	 *
	 * @param transactionName Name by which human identifies transaction.
	 */
	public static void endTransaction(final String transactionName) {
		if (analyticsEnabled) {
			try {
				Crittercism.endTransaction(transactionName);
			}
			catch (Exception e) {
				// Reporting failures are ignored.
			}
		}
	}

	/**
	 * Log a transaction with an associated value in a single call.
	 *
	 * @param name Transaction name.
	 * @param statusCode Value reported with the transaction, narrowed to an int.
	 */
	public static void logTransaction(final String name, final long statusCode) {
		if (analyticsEnabled) {
			// The cast keeps only the low 32 bits; a value above Integer.MAX_VALUE wraps around,
			// for example 2^32 + 5 becomes 5.
			final int statusCodeInt = (int)statusCode;
			try {
				Crittercism.setTransactionValue(name, statusCodeInt);
			}
			catch (Exception e) {
				// Reporting failures are ignored.
			}
		}
	}

	/**
	 * Set the transaction as failed
	 *
	 * @param transactionName Name by which human identifies transaction.
	 */
	public static void failTransaction(final String transactionName) {
		if (analyticsEnabled) {
			try {
				Crittercism.failTransaction(transactionName);
			}
			catch (Exception e) {
				// Reporting failures are ignored.
			}
		}
	}

	/*
	 * Crittercism identifiers. Useful in customer support workflows.
	 */

	/**
	 * Assign a user identifier to the current user.
	 *
	 * @param userName The string containing the user's name to be sent to Crittercism.
	 */
	public static void setUsername(final String userName) {
		if (analyticsEnabled) {
			try {
				Crittercism.setUsername(userName);
			}
			catch (Exception e) {
				// Reporting failures are ignored.
			}
		}
	}

	/**
	 * Upload additional key-value pairs for identification purposes.
	 *
	 * @param metadata The metadata to be sent to Crittercism.
	 */
	public static void setMetadata(final JSONObject metadata) {
		if (analyticsEnabled) {
			try {
				Crittercism.setMetadata(metadata);
			}
			catch (Exception e) {
				// Reporting failures are ignored.
			}
		}
	}
}
