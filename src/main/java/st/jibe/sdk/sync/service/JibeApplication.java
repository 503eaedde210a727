/*
 * Bootstraps the SDK when the Android application starts, in one of two modes chosen by whether
 * this class's package name starts with "jibe.". onCreate starts an SdkManager outside the engine
 * process in Jibe-ON mode, then checks runtime permissions, and initialize runs only once they are
 * all granted. Beyond loading operator analytics keys and logging device info, initialize does its
 * setup only in a process whose name contains "jibe.sdk". The static instance, mode flag and
 * initialized flag are shared with other classes, such as Analytics, which reads the keys set
 * here, and onTerminate unregisters what the engine process registered.
 */
package st.jibe.sdk.sync.service;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brasavik.rcs.util.PhoneUtils;
import com.brasavik.rcs.core.c;
import com.brasavik.rcs.core.ims.network.ConnectivityMonitor;

import java.util.Iterator;
import java.util.List;

import jibe.api.JibeApi;
import st.jibe.sdk.SdkConfig;
import st.jibe.sdk.client.permissions.Permissions;
import st.jibe.sdk.manager.SdkManager;
import st.jibe.sdk.notifications.UserNotification;
import st.jibe.sdk.presence.ims.ContactStore;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.rcs.provisioning.RcsDataSmsReceiver;
import st.jibe.sdk.receiver.DebugOptionsReceiver;
import st.jibe.sdk.receivers.SdkStateReceiver;
import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.util.Analytics;
import st.jibe.sca.mms.MobileNetworkOperator;
import st.jibe.sdk.util.PRNGFixes;

/**
 * This is the application entry point for SDK engine. Based on the package name of this class,
 * it switches between <i>Jibe-ON</i> or <i>Jibe-RTE</i> modes.
 * <br>
 * In <i>Jibe-ON</i> mode, the SDK manager instance is started outside of the engine process.<br>
 * In <i>Jibe-RTE</i> mode, a {@link st.jibe.sdk.receivers.SdkStateReceiver} is registered in the engine process.
 */
public class JibeApplication extends Application {

    private static final String TAG = JibeApplication.class.getCanonicalName();

    private static boolean stPackage = false;       // cached result of the package name check
    private static boolean initialized = false;     // set once the engine process has been initialized
    /**
     * Set by the constructor, so getInstance returns null until the Application object has been
     * created.
     */
    private static JibeApplication instance;

    private SdkStateReceiver sdkStateReceiver;
    /**
     * Doubles as the guard that makes initialize run its body at most once.
     */
    private boolean permissionsGranted;
    private String crittercismKey;
    private String analyticsTrackingId;

    /**
     * SDK manager started outside of the engine process in <i>Jibe-ON</i> mode.
     */
    private SdkManager sdk;
    private String flurryKey;
    private String versionName;

    private static String getClassPackageName() {
        return JibeApplication.class.getPackage().getName();
    }

    /**
     * Determines the operation mode via package name check.
     *
     * @return false if the package name starts with <i>jibe.</i>, true otherwise
     */
    private static boolean isStPackage() {
        return !getClassPackageName().startsWith("jibe.");
    }

    /**
     * @return true in <i>Jibe-ON</i> mode, false otherwise
     * @see #isStPackage()
     */
    public static boolean isStMode() {
        // Until initialize completes in the engine process, the package check is recomputed on
        // every call; after that, the cached value is returned.
        if (!initialized) stPackage = isStPackage();
        return stPackage;
    }

    /**
     * Gets the SDK prefix.
     *
     * @return st.jibe.sca or jibe.sdk when in <i>Jibe-ON</i> or <i>Jibe-RTE</i> mode, respectively.
     */
    public static String getSdkPrefix() {
        return isStMode() ? "st.jibe.sca" : "jibe.sdk";
    }

    public JibeApplication() {
        super();
        instance = this;
    }

    public static JibeApplication getInstance() {
        return instance;
    }

    /**
     * @return true below API 23 or if RCS permissions are granted, false otherwise
     */
    public boolean arePermissionsGranted() {
        // Below API 23, permissions are granted at install time, so the field is ignored there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return permissionsGranted;
    }

    public final boolean checkPermissions() {
        // Jibe-ON mode requires the extended permission list, and Jibe-RTE mode the base list.
        String[] permissions = isStMode() ? Permissions.extendedPermissions : Permissions.basePermissions;
        final boolean granted = Permissions.hasPermissions(getApplicationContext(), permissions);
        // Because this method is public and calls initialize on success, calling it again after
        // the last permission is granted completes the startup that onCreate deferred.
        if (granted) {
            initialize();
        }

        return granted;
    }

    @Override
    public void onCreate() {
        // The assignment caches the mode before anything else reads it, and the SdkManager is
        // started before super.onCreate, only in non-engine processes in Jibe-ON mode.
        if ((stPackage = isStPackage()) && isEngineProcess() == false) {
            sdk = new SdkManager(this);
            sdk.start();
        }
        super.onCreate();

        if (!checkPermissions()) {
            // Delay initialization until the last permission is granted
            Log.w(TAG, "Not all permissions are granted. Stop application initialization");
            permissionsGranted = false;
        } else {
            // checkPermissions has already called initialize in this case, so this second call
            // returns immediately through its guard.
            initialize();
        }
    }

    public void initialize() {
        // Makes repeated calls from checkPermissions and onCreate harmless: only the first call
        // proceeds.
        if (permissionsGranted) {
            return;
        }

        permissionsGranted = true;

        // Runs in every process before the engine check, so the analytics key getters are
        // populated everywhere.
        loadOperatorConfig();
        logDeviceInfo();

        // Non-engine processes stop here and leave initialized false, so isStMode keeps
        // recomputing there.
        if (!isEngineProcess()) return;

        Log.d(TAG, "Initializing application resources");
        /* Add security provider */
        PRNGFixes.apply();

        // The policy applies to the calling thread, which is the main thread when reached from
        // onCreate.
        setUpStrictMode();

        // Init SDK configuration
        SdkConfig.init(this);

        // Init application state
        SdkState.init(this);

        // Init JIBE API
        JibeApi.init(this);

        // Relies on SdkState.init above; the order SdkConfig, SdkState, JibeApi must hold, because
        // this line and the setStatus call below read their instances.
        PhoneUtils.setCountry(SdkState.getInstance().getSettings());

        versionName = getVersionName();
        c.a(versionName);

        if (stPackage) {
            c.b("Jibe-ON");

        } else {
            // RTE: listen for SDK enable requests
            c.b("Jibe-RTE");
            // Only Jibe-RTE mode listens for enable requests, and onTerminate unregisters only in
            // that mode.
            registerSdkStateReceiver();
        }

        JibeApi.getInstance().setStatus(SdkState.getInstance().getStatus());

        ConnectivityMonitor.a(this);

        // Analytics.init reads the crash-reporting key from this instance, which
        // loadOperatorConfig set earlier in this method.
        Analytics.init(this.getApplicationContext(), versionName, getTelephonyDeviceId());
        UserNotification.registerReceivers(this);
        RcsDataSmsReceiver.start(this);
        DebugOptionsReceiver.start(this);

        ContactDatabase.init(this);
        ContactStore.init();

        // Set last, so isStMode caches the mode only after a full engine initialization.
        initialized = true;
    }

    private static void logDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        // Produces a line such as "Device info: <manufacturer> <model> <device>  //  <brand>
        // <product>".
        sb.append("Device info: ").append(Build.MANUFACTURER).append(" ")
                .append(Build.MODEL).append(" ").append(Build.DEVICE).append("  ")
                .append("//  ").append(Build.BRAND).append(" ")
                .append(Build.PRODUCT);
        Log.d(TAG, sb.toString());
        sb = new StringBuilder();
        sb.append("Running Android ").append(Build.VERSION.RELEASE)
          .append(", API level ").append(Build.VERSION.SDK_INT)
          .append(", ").append(Build.VERSION.CODENAME).append(" ")
                .append(Build.VERSION.INCREMENTAL);
        Log.d(TAG, sb.toString());
    }

    /**
     * Starts strict mode.
     */
    private static void setUpStrictMode() {
        applyStrictModePolicy();
    }

    /**
     * Starts strict mode on the current thread: network access is detected, logged and
     * kills the process.
     */
    private static void applyStrictModePolicy() {
        // With penaltyDeath, any network access on this thread crashes the process, after
        // penaltyLog has logged the violation.
        StrictMode.ThreadPolicy.Builder tBuilder = new StrictMode.ThreadPolicy.Builder();
        tBuilder.detectNetwork();
        tBuilder.penaltyDeath();
        tBuilder.penaltyLog();
        StrictMode.setThreadPolicy(tBuilder.build());

    }

    private boolean isEngineProcess() {
        String processName = getProcessName(android.os.Process.myPid());
        Log.d(TAG, "Process name: " + processName + ", PID= " + android.os.Process.myPid());

        // An unmatched PID yields an empty name, which makes this false.
        return processName.contains("jibe.sdk");
    }

    private String getProcessName(int pid) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
        // Linear scan of the running processes for the one whose PID matches.
        while(i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (i.next());
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return "";
    }

    private String getTelephonyDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Retrieves application version name.
     *
     * @return version name (E.g. "1.0.19")
     */
    public String getVersionName() {
        // Stays null if the package lookup fails, and initialize passes that null on.
        String versionName = null;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);

            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package name not found: " + e.getMessage());
        }

        return versionName;
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "On terminate");

        super.onTerminate();

        // If initialize never ran, nothing was registered, so there is nothing to undo.
        if (!permissionsGranted) {
            return;
        }

        if (isEngineProcess()) {
            ConnectivityMonitor.b();
            RcsDataSmsReceiver.stop();
            DebugOptionsReceiver.stop();

            // Mirrors initialize: only Jibe-RTE mode registered the receiver.
            if (!stPackage) {
                unregisterSdkStateReceiver();
            }
        }

        // sdk is non-null only when onCreate started it.
        if (sdk != null) {
            sdk.stop();
        }
    }

    private void registerSdkStateReceiver() {
        sdkStateReceiver = new SdkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("st.jibe.intent.action.enableSdk");
        // Only senders holding this permission can deliver the enable broadcast.
        registerReceiver(sdkStateReceiver, filter, "st.jibe.sca.permission.SDK_STATE", null);
    }

    private void unregisterSdkStateReceiver() {
        // Guards the case where registration never happened in this process.
        if (sdkStateReceiver != null) {
            unregisterReceiver(sdkStateReceiver);
        }
    }

    public String getFlurryKey() {
        return flurryKey;
    }

    protected void setFlurryKey(String flurryKey) {
        this.flurryKey = flurryKey;
    }

    public String getCrittercismKey() {
        return crittercismKey;
    }

    protected void setCrittercismKey(String crittercismKey) {
        this.crittercismKey = crittercismKey;
    }

    public String getAnalyticsTrackingId() {
        return analyticsTrackingId;
    }

    protected void setAnalyticsTrackingId(String trackingId) {
        this.analyticsTrackingId = trackingId;
    }

    private void loadOperatorConfig() {
        MobileNetworkOperator operator =
                MobileNetworkOperator.fromSimOperator(PhoneUtils.getSimOperator(this));

        // Only the Flurry key depends on the SIM operator; the other two values are looked up
        // statically.
        setFlurryKey(operator.getFlurryKey(this));

        // isEngineProcess rescans running processes for each of these log lines.
        Log.v(TAG, "Configured Flurry key"
                + " - for MNO: " + operator.name()
                + " - isEngineProcess: " + isEngineProcess());

        setCrittercismKey(MobileNetworkOperator.getCrittercismKey(this));

        Log.v(TAG, "Configured CrittercismKey key"
                + " - for MNO: " + operator.name()
                + " - isEngineProcess: " + isEngineProcess());

        setAnalyticsTrackingId(MobileNetworkOperator.getAnalyticsTrackingId(this));

        Log.v(TAG, "Configured Google Analytics tracking id"
                + " - for MNO: " + operator.name()
                + " - isEngineProcess: " + isEngineProcess());
    }
}
