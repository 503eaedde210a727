/*
 * Prepares the device around the app under Robolectric so that the app's start and the tests boot
 * the same way. start() installs providers, permissions, cameras and a billing service, then
 * creates the engine's Application and service and registers their binders by action.
 * startRegistered first inserts a SIM, points the app's saved server URL at a running
 * NetworkServer and marks sign-up as done, then calls start() and blocks until the engine reports
 * IMS registration and its providers' event. startEngine leaves the process name and the
 * Application statics as the main process sees them.
 */
package st.jibe.sca;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingServiceStandIn;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import host.network.NetworkServer;
import host.providers.HostProviders;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.IEventObserver;
import st.jibe.sdk.client.permissions.Permissions;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.service.JibeService;
import st.jibe.sdk.service.ServiceEngines;

/**
 * The host's part of the app's start, shared by the start and the tests: Android's own providers,
 * the operator's network (the stand-in server), the permissions the user grants and the engine
 * process with its service bound the way Android binds it.
 */
public final class Host {

    /** The stand-in network's settings, the ones the app's res/values/network.xml points at. */
    public static final File NETWORK_SETTINGS = new File("stubs/network/network.properties");

    /** The sticker catalog the stand-in network ships; its packs for sale are the app store's products. */
    private static final File STICKER_CATALOG = new File("stubs/network/data/stickers/catalog");

    /** The Binder interfaces the engine serves, by the action a client binds with. */
    private static final String[] ENGINE_ACTIONS = {
            "st.jibe.sdk.client.events.IEvent",
            "st.jibe.sdk.client.ims.IImsConnectionTracker",
            "st.jibe.sdk.client.contacts.IContactsManagement",
            "st.jibe.sdk.client.chat.IChat",
            "st.jibe.sdk.client.filetransfer.IFileTransfer",
            "st.jibe.sdk.client.videosharing.IVideoSharing",
            "st.jibe.sdk.client.chatsession.IChatSession",
            "st.jibe.sdk.client.call.ICall",
            "st.jibe.sdk.client.signup.ISignup",
            "st.jibe.sdk.client.profile.IRcsProfile",
            "st.jibe.sdk.client.locationsharing.ILocationSharing",
            "st.jibe.sdk.client.presence.IPresence",
    };

    private Host() {
    }

    /**
     * The device as the app finds it after the user granted what it asks for: providers registered,
     * permissions granted and the engine process started with its service bound.
     *
     * @return the Application from the manifest (the app's main process)
     */
    public static JibeApplication start() throws Exception {
        // Providers, permissions, cameras and the store are all in place before startEngine, since
        // the engine's Application and service are created inside it.
        HostProviders.install();
        JibeApplication app = (JibeApplication) RuntimeEnvironment.getApplication();
        grantPermissions(app);
        installCameras();
        installAppStore(app);
        startEngine(app);
        return app;
    }

    /** The phone's storage, mounted, and its back and front cameras, each recording video in low and high quality. */
    private static void installCameras() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The facing constants also serve as camera ids, so the back camera is id 0 and the front
        // one id 1.
        for (int id : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            // Low quality is 3GP with H.263 at 176x144, 15 fps and 128000 bit/s plus AMR-NB audio
            // at 12200 bit/s, 8000 Hz, mono; high quality is MPEG-4 with H.264 at 640x480, 30 fps
            // and 1000000 bit/s plus AAC at 64000 bit/s, 44100 Hz, mono.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30,
                    CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H263,
                    128000, 15, 176, 144, MediaRecorder.AudioEncoder.AMR_NB, 12200, 8000, 1));
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
                    CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    1000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        }
    }

    /**
     * The phone's app store, bound by the billing intent: it sells the catalog's packs for sale at
     * the catalog's prices and takes no payment.
     */
    private static void installAppStore(Application app) throws Exception {
        InAppBillingServiceStandIn store = new InAppBillingServiceStandIn();
        // Every priceCents element marks one product for sale; packs without one are not offered.
        NodeList cents = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(STICKER_CATALOG)
                .getElementsByTagName("priceCents");
        for (int i = 0; i < cents.getLength(); i++) {
            // The priceCents element's parent holds the display price and that parent's parent
            // carries the product key; each such parent needs a price element, or item(0) is null.
            Element storeData = (Element) cents.item(i).getParentNode();
            store.addProduct(((Element) storeData.getParentNode()).getAttribute("key"),
                    storeData.getElementsByTagName("price").item(0).getTextContent(),
                    Long.parseLong(cents.item(i).getTextContent()) * 10000);
        }
        Intent bind = new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE);
        // Any bindService with this intent now receives store, under a component in the store's
        // package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IInAppBillingService.STORE_PACKAGE, "BillingService"), store);
    }

    /**
     * Host.start on a phone with a SIM of that number and the app pointed at the stand-in network,
     * signed up (job 2): the engine provisioned and registered there, its providers registered.
     */
    public static JibeApplication startRegistered(NetworkServer network, String number) throws Exception {
        JibeApplication app = (JibeApplication) RuntimeEnvironment.getApplication();
        // The SIM and both preferences are written before start(), so the engine created there
        // finds the number, the server URL (with a trailing slash) and the signed-up flag.
        insertSim(app, number);
        app.getSharedPreferences("jibe_sdk_state", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", network.getHttpBase() + "/").commit();
        app.getSharedPreferences("jibe_state_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("jibe_state_prefs_signedUp", true).commit();
        start();
        RcsEngine engine = ServiceEngines.getInstance().getRcsEngine();
        final AtomicBoolean providersRegistered = new AtomicBoolean();
        // The observer only sets a flag; the wait below polls it together with the engine's
        // registration state.
        EventBus.getInstance().registerObserver(4, new IEventObserver.Stub() {
            @Override
            public void notifyEvent(Event event) {
                // posted sticky once the engine has created and registered its providers
                if (event.getEventCode() == 40106 && event.getInfo() == 100L) {
                    providersRegistered.set(true);
                }
            }
        });
        awaitProvisioned(engine);
        // The one-time password is requested for the SIM's number, and only once the startup
        // provisioning is over.
        engine.getProvisioningManager().requestOtpSms(number);
        // A false result from TwoUsers.await means the condition never held, and startRegistered
        // then fails with an AssertionError naming the number.
        if (!TwoUsers.await(() -> engine.isImsRegistered() && providersRegistered.get())) {
            throw new AssertionError(number + " not registered");
        }
        // The sign-up screen the engine may have opened as its provisioning set the number is the
        // one this start went through
        shadowOf(app).clearNextStartedActivities();
        return app;
    }

    /**
     * As the user gives the number only once the sign-up opens: the provisioning the engine runs as
     * it starts is over (the two would otherwise set the provisioner's configuration at once).
     */
    public static void awaitProvisioned(RcsEngine engine) throws Exception {
        // Calls isRunning on the provisioning manager by reflection and waits while it returns
        // true; unlike in startRegistered, the result of the wait is not checked.
        TwoUsers.await(() -> !(Boolean) ReflectionHelpers.callInstanceMethod(engine.getProvisioningManager(), "isRunning"));
    }

    /**
     * What a phone has and a bare device lacks: a SIM with its subscriber id and line number, and
     * the battery state Android keeps as a sticky broadcast.
     */
    public static void insertSim(Application app, String number) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Subscriber id, line number and SIM_STATE_READY together make the SIM look present and
        // usable.
        shadowOf(telephony).setSubscriberId("310260000000001");
        shadowOf(telephony).setLine1Number(number);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // Level 80 on a scale of 100 reads as 80 percent; being sticky, the broadcast is also
        // delivered to receivers registered later.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The device on Wi-Fi, the network the operator authorises calls on (rcsIPVoiceCallAuth=1). */
    public static void connectWifi(Application app) {
        // A connected, available Wi-Fi network with subtype 0 becomes the active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** Starts the stand-in network with its settings file, in this JVM. */
    public static NetworkServer startNetwork() throws Exception {
        // The settings path is relative, so it is resolved against the working directory.
        return NetworkServer.start(NetworkServer.Settings.load(NETWORK_SETTINGS));
    }

    /** As the user would on the device: every permission the app asks for is granted. */
    public static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Permissions.extendedPermissions);
    }

    /**
     * What Android does for the engine's own process (android:process=":jibe.sdk"): a second
     * instance of the manifest's Application created in a process of that name, then the engine
     * service, whose binders are handed to each bind by action. The main process is named back
     * and its Application is the app's instance again.
     */
    public static JibeService startEngine(JibeApplication app) throws Exception {
        // The process name is switched to the engine's for its Application and service creation,
        // so code that checks the running process name sees the engine process there.
        nameProcess(app, app.getPackageName() + ":jibe.sdk");
        // A second Application of the manifest's class, made through its no-argument constructor,
        // attached by reflection to the app's base context and then created the way Android would.
        JibeApplication engineApp = app.getClass().getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(Application.class, engineApp, "attach",
                ClassParameter.from(Context.class, app.getBaseContext()));
        engineApp.onCreate();
        // Building the service with create() runs its onCreate once, before any bind.
        JibeService engine = Robolectric.buildService(JibeService.class).create().get();
        ComponentName component = new ComponentName(app, JibeService.class);
        // Every action maps to the same component; each gets the binder onBind returns for an
        // intent with that action and the app's package.
        for (String action : ENGINE_ACTIONS) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            IBinder binder = engine.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
        // Named back to the main process once the engine is up.
        nameProcess(app, app.getPackageName());
        // Both static Application references are set to app after the engine's onCreate, so later
        // code reading them gets the main process's instance rather than engineApp.
        ReflectionHelpers.setStaticField(JibeApplication.class, "inst", app);
        ReflectionHelpers.setStaticField(st.jibe.sdk.sync.service.JibeApplication.class, "instance", app);
        return engine;
    }

    private static void nameProcess(Application app, String name) {
        // setProcesses replaces the list, so exactly one process is listed at a time, with the
        // test's own pid and no package list.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                name, android.os.Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }
}
