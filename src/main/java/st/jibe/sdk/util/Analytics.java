/*
 * Wraps Flurry event reporting and Crittercism crash reporting behind one static switch. init,
 * called from JibeApplication.initialize, configures both libraries and loads the stored
 * preference into enabled only in Jibe-ON mode on non-debuggable builds; otherwise enabled stays
 * false unless setEnabled changes it. Every public reporting method checks enabled first and does
 * nothing when it is false. Event helpers build string maps describing network state, HTTP
 * responses, exceptions or SDK events and pass them to logEventWithParams, while the Crittercism
 * helpers ignore any exception the library throws.
 */
package st.jibe.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.preferences.JoynPreferences;
import st.jibe.sdk.sync.service.JibeApplication;

/**
 * Analytics reporting through Flurry and Crittercism.
 */
public class Analytics {


    private static final String TAG = Analytics.class.getCanonicalName();

    /**
     * Starts false, so all reporting is off until init or setEnabled turns it on.
     */
    private static boolean enabled = false;

    public static void init(Context context, String versionName, String deviceId) {
        int applicationFlags = context.getApplicationInfo().flags;
        CrittercismConfig config = new CrittercismConfig();
        config.setLogcatReportingEnabled(true);
        // The bitwise test is non-zero on debuggable builds, which skips all library setup.
        if (JibeApplication.isStMode() && (applicationFlags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // initialized only on non-debuggable builds in "st" mode
            String crittercismKey = JibeApplication.getInstance().getCrittercismKey();
            FlurryAgent.setVersionName(versionName);
            FlurryAgent.setUserId(deviceId);
            FlurryAgent.setUseHttps(true);
            FlurryAgent.setReportLocation(false);
            FlurryAgent.setCaptureUncaughtExceptions(false);
            // A new session started within 60000 ms (one minute) of the previous one's end
            // continues it.
            FlurryAgent.setContinueSessionMillis(60000L);

            // Enable Analytics from application preferences
            enabled = JoynPreferences.getInstance().isAnalyticsEnabled();

            Crittercism.initialize(context, crittercismKey, config);
        }
    }

    /**
     * Lets callers toggle reporting at runtime, independently of init.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void startSession(Context context) {
        if (enabled) {
            // The Flurry key comes from the application instance, set during its initialization.
            FlurryAgent.onStartSession(context, JibeApplication.getInstance().getFlurryKey());
        }
    }

    public static void endSession(Context context) {
        if (enabled) {
            FlurryAgent.onEndSession(context);
        }
    }

    public static void logEvent(String eventId) {
        if (enabled) {
            FlurryAgent.logEvent(eventId);
        }
    }

    public static void logTimedEvent(String eventId) {
        if (enabled) {
            FlurryAgent.logEvent(eventId, true);
        }
    }

    public static void logEventWithParams(String eventId, Map<String, String> params) {
        if (enabled) {
            FlurryAgent.logEvent(eventId, params);
        }
    }

    public static void logSessionEventWithNetwork(Context context, String eventId) {
        if (enabled) {
            Map<String, String> networkInfo = getNetworkInfoParams(context);
            logSessionEvent(context, eventId, networkInfo);
        }
    }

    public static void logSessionEvent(Context context, String eventId, Map<String, String> params) {
        if (enabled) {
            // Wraps a single event in its own session: start, log, end, so it can be called
            // without a surrounding session.
            startSession(context);
            logEventWithParams(eventId, params);
            endSession(context);
        }
    }

    public static void logEventWithNetworkInfo(Context context, String eventId) {
        if (enabled) {
            Map<String, String> networkInfo = getNetworkInfoParams(context);
            logEventWithParams(eventId, networkInfo);
        }
    }

    public static void logException(Context context, String eventId, Exception e) {
        if (enabled) {
            Map<String, String> networkInfo = getNetworkInfoParams(context);
            // Adds three keys to the network map; e.toString gives the class name and message, not
            // the stack frames.
            networkInfo.put("exception_message", e.getMessage());
            networkInfo.put("exception_stacktrace", e.toString());
            networkInfo.put("exception_type", e.getClass().getCanonicalName());
            logEventWithParams(eventId, networkInfo);
        }
    }

    public static void logHttpResponse(String eventId, int responseCode, String responseMessage) {
        if (enabled) {
            Map<String, String> httpResponse = new HashMap<String, String>();
            // A code of 404 becomes the string "404"; the message key is omitted when the message
            // is null or empty.
            httpResponse.put("http_response_code", "" + responseCode);
            if (!TextUtils.isEmpty(responseMessage)) {
                httpResponse.put("http_response_message", responseMessage);
            }

            logEventWithParams(eventId, httpResponse);
        }
    }

    public static void logJibeEvent(String eventId, Event jibeEvent) {

        if (enabled) {
            // Sized for the three keys; "" + getInfo turns a null info into the text "null".
            Map<String, String> jibeEventInfo = new HashMap<String, String>(3);
            jibeEventInfo.put("jibe_event_code", "" + jibeEvent.getEventCode());
            jibeEventInfo.put("jibe_event_info", "" + jibeEvent.getInfo());
            jibeEventInfo.put("jibe_event_type", jibeEvent.getClass().getCanonicalName());

            logEventWithParams(eventId, jibeEventInfo);
        }
    }

    public static void endTimedEvent(String eventId) {
        if (enabled) {
            FlurryAgent.endTimedEvent(eventId);
        }
    }

    private static Map<String, String> getNetworkInfoParams(Context context) {
        Map<String, String> networkInfo = new HashMap<String, String>(1);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // With no active network, the map holds only network_type set to "No network".
        if (activeNetwork == null) {
            networkInfo.put("network_type", "No network");
        } else {

            String networkType = activeNetwork.getTypeName();
            if (!TextUtils.isEmpty(networkType)) {
                networkInfo.put("network_type", networkType);
            }

            String networkSubtype = activeNetwork.getSubtypeName();
            if (!TextUtils.isEmpty(networkSubtype)) {
                networkInfo.put("network_subtype", networkSubtype);
            }

            // Values are rendered as text, for example "false" and "CONNECTED".
            networkInfo.put("network_is_roaming", "" + activeNetwork.isRoaming());
            networkInfo.put("network_state", "" + activeNetwork.getDetailedState());
        }
        return networkInfo;
    }

    /**
     * Names the user in the crash reports by the phone number being verified.
     */
    public static void setUserPhoneNumber(String phoneNumber) {
        if (enabled) {
            try {
                Crittercism.setUsername(phoneNumber);
            } catch (Exception ce) {
                // reporting failures are ignored
            }
        }
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        if (enabled) {
            try {
                Crittercism.leaveBreadcrumb(breadcrumb);
            } catch (Exception ce) {
                // reporting failures are ignored
            }
        }
    }

    public static void logThrowable(Throwable t) {
        if (enabled) {
            try {
                Crittercism.logHandledException(t);
            } catch (Exception ce) {
                // reporting failures are ignored
            }
        }
    }

    public static void logCrittercismMessage(String message) {
        if (enabled) {
            try {
                Crittercism.leaveBreadcrumb(message);
            } catch (Exception ce) {
                // reporting failures are ignored
            }
        }
    }

    public static void logCrittercismFailure(String errorName) {
        if (enabled) {
            try {
                // Beginning and immediately failing a transaction with the same name records a
                // failure under errorName.
                Crittercism.beginTransaction(errorName);
                Crittercism.failTransaction(errorName);
            } catch (Exception ce) {
                // reporting failures are ignored
            }
        }
    }

    public static void logCrittercismTrace(String traceName) {
        if (enabled) {
            try {
                // Beginning and immediately ending a transaction records a completed trace named
                // traceName.
                Crittercism.beginTransaction(traceName);
                Crittercism.endTransaction(traceName);
            } catch (Exception ce) {
                // reporting failures are ignored
            }
        }
    }

}
