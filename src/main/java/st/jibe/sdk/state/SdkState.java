/*
 * A process-wide singleton over one private preferences file that holds the engine's subscriber,
 * server, cookie, code and counter values. init(Context) must run before getInstance returns
 * anything. The no-argument init reopens the file in multi-process mode, so values written by
 * another process are read. Every setter commits at once, and the counters read, add and commit
 * under the instance lock, so ids keep rising across restarts.
 */
package st.jibe.sdk.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brivavex.rcs.core.utils.Country;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The engine's persistent state: the subscriber (IMSI, MSISDN, country), the provisioning server
 * and its cookie, the pending access code, the id counters and the keep-alive failure count. All
 * of it is kept in one preferences file, so it survives a restart of the engine process.
 */
public final class SdkState {

    /**
     * The provisioning server when the settings hold none: the operator's server is reached on
     * the loopback address.
     */

    private static final String PREFS_NAME = "jibe_sdk_state";

    private static final String KEY_IMSI = "imsi";
    private static final String KEY_MSISDN = "msisdn";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_ACCESS_CODE = "accessCode";
    private static final String KEY_SERVER_URL = "serverUrl";
    private static final String KEY_OPERATOR_ID = "operatorId";
    private static final String KEY_COOKIE_NAME = "cookieName";
    private static final String KEY_COOKIE_VALUE = "cookieValue";
    private static final String KEY_COOKIE_DOMAIN = "cookieDomain";
    private static final String KEY_COOKIE_PATH = "cookiePath";
    private static final String KEY_NEXT_ID = "nextId";
    private static final String KEY_NEXT_REQUEST_ID = "nextRequestId";
    private static final String KEY_NEXT_SESSION_ID = "nextSessionId";
    private static final String KEY_FAILURES = "failures";

    /**
     * The step by which the debug option moves the session ids on, so that ids handed out before
     * are not seen again.
     */
    private static final long SESSION_ID_STEP = 1000L;

    private static SdkState instance;

    private final Context context;

    /**
     * Not final: the no-argument init swaps it for a multi-process handle.
     */
    private SharedPreferences prefs;

    private SdkState(Context context) {
        // Kept as the application context, so the singleton does not hold an activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Loads the state of the application. A later call for the same application keeps the first
     * instance.
     */
    public static synchronized void init(Context context) {
        // A different application context replaces the instance and its file handle.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SdkState(context);
        }
    }

    /**
     * Reads the stored state again, as another process may have changed it.
     */
    public static synchronized void init() {
        if (instance != null) {
            // MODE_MULTI_PROCESS makes the platform reload the file from disk when it is asked for
            // again.
            instance.prefs = instance.context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        }
    }

    /**
     * @return the state, null before {@link #init(Context)}
     */
    public static synchronized SdkState getInstance() {
        return instance;
    }

    /**
     * @return true once the user's number has been verified and stored
     */
    public static boolean isSignedUp() {
        SdkState state = getInstance();
        // A null instance, before init, counts as not signed up.
        return state != null && state.isSignupComplete();
    }

    public boolean isSignupComplete() {
        // Only the stored MSISDN decides this; an empty string counts as not signed up.
        return !TextUtils.isEmpty(getMsisdn());
    }

    /**
     * @return 1 once signed up, else 0
     */
    public int getStatus() {
        return isSignupComplete() ? 1 : 0;
    }

    /**
     * A missing flag means enabled, so a fresh install runs the SDK.
     */
    public boolean isSdkEnabled() {
        // The same flag that JoynPreferences keeps in the default preferences.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sdkEnabled", true);
    }

    /**
     * The engine's own notifications (new RCS contacts, discovery progress) are suppressed when it
     * runs inside the app, which shows its own.
     */
    public boolean isNotificationSuppressed() {
        // Only the package name is tested: for example "jibe.app" gives false and
        // "com.example.host" gives true.
        return !context.getPackageName().startsWith("jibe.");
    }

    public String getImsi() {
        return prefs.getString(KEY_IMSI, null);
    }

    public void setImsi(String imsi) {
        // commit writes synchronously, so the value is on disk before the call returns.
        prefs.edit().putString(KEY_IMSI, imsi).commit();
    }

    public String getMsisdn() {
        return prefs.getString(KEY_MSISDN, null);
    }

    public void setMsisdn(String msisdn) {
        prefs.edit().putString(KEY_MSISDN, msisdn).commit();
    }

    /**
     * @return the own user id, that is the verified number
     */
    public String getUserId() {
        return getMsisdn();
    }

    /**
     * @return the country settings: the user's country, null when none is set
     */
    public Country getSettings() {
        String iso = prefs.getString(KEY_COUNTRY, null);
        // An empty stored code is treated like none.
        return TextUtils.isEmpty(iso) ? null : Country.fromIsoCode(iso);
    }

    public void setCountry(Country country) {
        // Null is ignored here and the old country is kept; resetCountry is the way to clear it.
        if (country != null) {
            prefs.edit().putString(KEY_COUNTRY, country.getIsoCode()).commit();
        }
    }

    /**
     * Replaces the country; null clears it, as after a SIM swap.
     */
    public void resetCountry(Country country) {
        // Putting null for a key removes it, so getSettings then returns null.
        prefs.edit().putString(KEY_COUNTRY, country == null ? null : country.getIsoCode()).commit();
    }

    public String getAccessCode() {
        return prefs.getString(KEY_ACCESS_CODE, null);
    }

    public void setAccessCode(String code) {
        prefs.edit().putString(KEY_ACCESS_CODE, code).commit();
    }

    /**
     * @return the provisioning server's address from the settings
     */
    public String getServerUrl() {
        // Falls back to the build's configured URL resource when no address was stored.
        return prefs.getString(KEY_SERVER_URL, context.getString(st.jibe.sca.R.string.st_rcs_config_url));
    }

    public BasicClientCookie getCookie() {
        String name = prefs.getString(KEY_COOKIE_NAME, null);
        // The name marks a stored cookie; its value, domain and path may come back null.
        if (name == null) {
            return null;
        }
        BasicClientCookie cookie = new BasicClientCookie(name, prefs.getString(KEY_COOKIE_VALUE, null));
        cookie.setDomain(prefs.getString(KEY_COOKIE_DOMAIN, null));
        cookie.setPath(prefs.getString(KEY_COOKIE_PATH, null));
        return cookie;
    }

    public void setCookie(BasicClientCookie cookie) {
        // All four parts go in one commit, so a stored cookie is never half replaced.
        prefs.edit()
                .putString(KEY_COOKIE_NAME, cookie.getName())
                .putString(KEY_COOKIE_VALUE, cookie.getValue())
                .putString(KEY_COOKIE_DOMAIN, cookie.getDomain())
                .putString(KEY_COOKIE_PATH, cookie.getPath())
                .commit();
    }

    /**
     * @return the operator id found for an earlier configuration, null if none
     */
    public String getCachedOperatorId() {
        return prefs.getString(KEY_OPERATOR_ID, null);
    }

    /**
     * Finds the operator of a public identity by its domain (sip:user@domain), and caches it.
     */
    public String resolveOperator(String identity) {
        String operatorId = null;
        if (!TextUtils.isEmpty(identity)) {
            int at = identity.lastIndexOf('@');
            operatorId = at >= 0 ? identity.substring(at + 1) : identity;
            int params = operatorId.indexOf(';');
            if (params >= 0) {
                operatorId = operatorId.substring(0, params);
            }
            // Only a non-empty identity overwrites the cached operator; a null or empty one
            // returns null and leaves the cache as it was.
            prefs.edit().putString(KEY_OPERATOR_ID, operatorId).commit();
        }
        return operatorId;
    }

    /**
     * @return a new transfer id, unique across restarts
     */
    public long nextId() {
        // The first id ever handed out is 1, since an absent counter reads as 0.
        return next(KEY_NEXT_ID, 1L);
    }

    public long nextRequestId() {
        return next(KEY_NEXT_REQUEST_ID, 1L);
    }

    public long nextSessionId() {
        return next(KEY_NEXT_SESSION_ID, 1L);
    }

    /**
     * Moves the session ids on (a debug option), so that later ids differ from any seen before.
     */
    public void increaseSessionId() {
        next(KEY_NEXT_SESSION_ID, SESSION_ID_STEP);
    }

    /**
     * Counts one more failed keep-alive measurement.
     *
     * @return the failures counted since the last reset
     */
    public synchronized int getFailureCount() {
        // Reads and increments in one step, so the first call after a reset returns 1.
        int failures = prefs.getInt(KEY_FAILURES, 0) + 1;
        prefs.edit().putInt(KEY_FAILURES, failures).commit();
        return failures;
    }

    public synchronized void resetFailures() {
        prefs.edit().putInt(KEY_FAILURES, 0).commit();
    }

    /**
     * Synchronized and committed before returning, so two callers on this instance never get the
     * same value.
     */
    private synchronized long next(String key, long step) {
        long value = prefs.getLong(key, 0L) + step;
        prefs.edit().putLong(key, value).commit();
        return value;
    }
}
