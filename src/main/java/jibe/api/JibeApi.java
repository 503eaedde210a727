/*
 * Holds one process-wide instance, created by init from the application context. The constructor
 * reads the device's ANDROID_ID, a random installation key kept in shared preferences, the current
 * locale, the package's version name and the base URL resource once, so later changes to them are
 * not seen. The client id, token, rpgUrl and status start empty and are filled in through their
 * setters. The static getters return null until init has run.
 */
package jibe.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

/**
 * Entry point of the jibe API. The application initialises it once with its context; the one
 * instance then holds the settings that every request carries and the client state that
 * provisioning hands over.
 */
public final class JibeApi {

    /**
     * App id and secret that sign requests made without authentication details of their own; the
     * app id is the one a packet has when none is set.
     */
    public static final String defaultAppId = "0";
    public static final String defaultSecret = "default";

    /**
     * The preference file and key that hold the mobile key; renaming either one makes existing
     * installations generate a new key.
     */
    private static final String PREFS_NAME = "jibe_api";
    private static final String PREF_MOBILE_KEY = "mobile_key";

    /**
     * Null until init runs, and never replaced afterwards.
     */
    private static JibeApi instance = null;

    private final Context context;
    private final String deviceKey;
    private final String mobileKey;
    private final Locale location;
    private final String version;
    private final String baseUrl;

    private long clientId;
    private String clientToken;
    private String rpgUrl;
    private int status;

    private JibeApi(Context context) {
        this.context = context;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, so deviceKey falls back to "" and is never null.
        this.deviceKey = androidId == null ? "" : androidId;
        this.mobileKey = loadMobileKey(context);
        this.location = context.getResources().getConfiguration().locale;
        this.version = readVersion(context);
        this.baseUrl = context.getString(st.jibe.sca.R.string.jibe_api_base_url);
    }

    /**
     * Initialises the API with the application context. Later calls keep the first instance.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            // The application context lives as long as the process, so the instance does not keep
            // an Activity alive.
            instance = new JibeApi(context.getApplicationContext());
        }
    }

    /**
     * @return the API instance, or null before {@link #init(Context)}
     */
    public static JibeApi getInstance() {
        return instance;
    }

    /**
     * The settings that requests carry are held by the API instance itself.
     */
    public static JibeApi getSettings() {
        return instance;
    }

    /**
     * @return the application context, or null before {@link #init(Context)}
     */
    public static Context getContext() {
        return instance == null ? null : instance.context;
    }

    /**
     * A key made once for this installation and kept in the application's preferences.
     */
    private static String loadMobileKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(PREF_MOBILE_KEY, null);
        // Only the first run generates a UUID. commit writes it synchronously, so later runs read
        // the same key back until the app's data is cleared.
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_MOBILE_KEY, key).commit();
        }
        return key;
    }

    /**
     * The application's version name, "0" when the package has none.
     */
    private static String readVersion(Context context) {
        String name = null;
        try {
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version known
        }
        return name == null ? "0" : name;
    }

    /**
     * The id of this client at the server, which every packet carries as its user id; 0 until
     * provisioning sets it.
     */
    public final long getAppId() {
        return clientId;
    }

    public final void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public final void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    public final void setRpgUrl(String rpgUrl) {
        this.rpgUrl = rpgUrl;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final String getDeviceKey() {
        return deviceKey;
    }

    public final String getMobileKey() {
        return mobileKey;
    }

    public final Locale getLocation() {
        return location;
    }

    public final String getVersion() {
        return version;
    }

    public final String getBaseUrl() {
        return baseUrl;
    }
}
