/*
 * Holds one engine client per ServiceInfo key in an EnumMap, each built with this object as its
 * JibeServiceListener, so connects, disconnects and failures all come back here. Those callbacks
 * map the reported class name to a ServiceInfo and pass it to every registered listener. A loss or
 * failure also schedules execute on the main looper, and execute reconnects only while
 * sessionStarted is set. startSession sets that flag and shutdown clears it. getInstance returns
 * nothing before init, and the profile queries fall back to defaults while the profile client is
 * disconnected or throws.
 */
package st.jibe.sca.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.call.CallService;
import st.jibe.sdk.client.chatsession.ChatSessionService;
import st.jibe.sdk.client.filetransfer.FileTransferService;
import st.jibe.sdk.client.ims.ImsConnectionTrackerService;
import st.jibe.sdk.client.locationsharing.LocationSharingService;
import st.jibe.sdk.client.profile.RcsProfileService;
import st.jibe.sdk.client.signup.SignupService;
import st.jibe.sdk.client.videosharing.VideoSharingService;

/**
 * The app's one set of engine client services, one for each {@link ServiceInfo}. JibeApplication
 * creates it (init) and connects it once the user is signed up (startSession); screens and
 * managers take the client services from here and hear through {@link ServiceListener} when a
 * service is found or lost. A lost service is connected again after a delay.
 */
public final class AppServices implements JibeServiceListener {

    private static final String TAG = AppServices.class.getCanonicalName();

    /** Delay before a lost or failed service is connected again. */
    private static final long RECONNECT_DELAY_MS = 5000L;

    private static AppServices instance;

    /**
     * Filled once in the constructor and never changed, so the getters' casts match the client
     * stored under each key.
     */
    private final EnumMap<ServiceInfo, JibeService<?>> services =
            new EnumMap<ServiceInfo, JibeService<?>>(ServiceInfo.class);
    /**
     * Copy-on-write: a listener may add or remove itself while a callback loop runs, and each loop
     * walks the set as it was when the loop began. A listener added twice is held once.
     */
    private final CopyOnWriteArraySet<ServiceListener> listeners =
            new CopyOnWriteArraySet<ServiceListener>();
    private final ScheduledCallback reconnect;
    /**
     * volatile, so a change made on one thread is seen by the engine callbacks and the scheduled
     * reconnect.
     */
    private volatile boolean sessionStarted;

    private AppServices(Context context) {
        services.put(ServiceInfo.SIGNUP, new SignupService(context, this));
        services.put(ServiceInfo.FILE_TRANSFER, new FileTransferService(context, this));
        services.put(ServiceInfo.IMS_CONNECTION_TRACKER, new ImsConnectionTrackerService(context, this));
        services.put(ServiceInfo.CHAT, new ChatSessionService(context, this));
        services.put(ServiceInfo.CALL, new CallService(context, this));
        services.put(ServiceInfo.VIDEO_SHARING, new VideoSharingService(context, this));
        services.put(ServiceInfo.MY_RCS_PROFILE, new RcsProfileService(context, this));
        services.put(ServiceInfo.LOCATION_SHARING, new LocationSharingService(context, this));
        // The main-looper Handler makes the reconnect run on the main thread, whatever thread
        // reported the loss.
        reconnect = new ScheduledCallback(this, new Handler(Looper.getMainLooper()));
    }

    /**
     * Creates the services once; a second call keeps the first set.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            // The application context keeps the long-lived clients from holding on to the screen
            // that called init.
            instance = new AppServices(context.getApplicationContext());
        }
    }

    public static AppServices getInstance() {
        // Null until init has run.
        return instance;
    }

    /**
     * Connects every service that is not connected yet. Listeners hear each one as it comes up.
     */
    public void startSession() {
        // The flag is set before connecting, so a failure reported during connect already
        // schedules a reconnect.
        sessionStarted = true;
        for (JibeService<?> service : services.values()) {
            // Connected clients are skipped, so a reconnect after one loss leaves the others
            // alone.
            if (!service.isConnected()) {
                service.connect();
            }
        }
    }

    /**
     * Disconnects every service and stops reconnecting; startSession starts them again.
     */
    public void shutdown() {
        sessionStarted = false;
        // The flag is cleared and the reconnect cancelled before disconnecting, so the disconnect
        // callbacks that follow schedule nothing new.
        reconnect.cancel();
        for (JibeService<?> service : services.values()) {
            service.disconnect();
        }
    }

    /**
     * Run by the scheduled reconnect: connects again whatever was lost, while the session runs.
     */
    void execute() {
        // A reconnect that fires after shutdown does nothing.
        if (sessionStarted) {
            startSession();
        }
    }

    /**
     * The main screen coming to the front connects again any service lost in the meantime.
     */
    public void onMainScreenResumed() {
        // Reconnects only for a signed-up user and only when at least one client is down.
        if (StatePreferences.isSignedUp() && !isConnected()) {
            startSession();
        }
    }

    // Listeners

    /**
     * Adds the listener and tells it at once of the services already connected.
     */
    public void addServiceListener(ServiceListener listener) {
        // Only a newly added listener gets the replay, so adding the same listener twice does not
        // report the services twice.
        if (listeners.add(listener)) {
            for (ServiceInfo info : ServiceInfo.values()) {
                if (isServiceConnected(info)) {
                    listener.onServiceFound(info);
                }
            }
        }
    }

    public void removeServiceListener(ServiceListener listener) {
        listeners.remove(listener);
    }

    public void addListener(ServiceListener listener) {
        addServiceListener(listener);
    }

    public void removeListener(ServiceListener listener) {
        removeServiceListener(listener);
    }

    @Override
    public void handleServiceConnected(String serviceName) {
        // A name that matches no ServiceInfo gives null and is ignored.
        ServiceInfo info = findService(serviceName);
        if (info != null) {
            Iterator<ServiceListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onServiceFound(info);
            }
        }
    }

    @Override
    public void handleServiceDisconnected(String serviceName) {
        serviceLost(findService(serviceName));
    }

    @Override
    public void handleServiceConnectFailed(String serviceName, ConnectFailedReason reason) {
        // A failure is handled like a loss: the listeners are told and a reconnect is scheduled.
        Log.w(TAG, "Connection to " + serviceName + " failed: " + reason);
        serviceLost(findService(serviceName));
    }

    private void serviceLost(ServiceInfo info) {
        if (info != null) {
            Iterator<ServiceListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onServiceLost(info);
            }
        }
        // For example, a drop at 0 s runs execute, and so startSession, about 5 s later. Unknown
        // names still schedule this.
        if (sessionStarted) {
            reconnect.schedule(RECONNECT_DELAY_MS);
        }
    }

    private static ServiceInfo findService(String serviceName) {
        for (ServiceInfo info : ServiceInfo.values()) {
            // Matches the fully qualified class name of each key's client class against the name
            // the engine reports.
            if (info.getServiceClass().getName().equals(serviceName)) {
                return info;
            }
        }
        return null;
    }

    // Connection state

    public boolean isServiceConnected(ServiceInfo info) {
        return services.get(info).isConnected();
    }

    /**
     * True when every service is connected.
     */
    public boolean isConnected() {
        // A single disconnected client makes this false, and isSuspended then true while a session
        // runs.
        for (JibeService<?> service : services.values()) {
            if (!service.isConnected()) {
                return false;
            }
        }
        return true;
    }

    public boolean isReady() {
        return isConnected();
    }

    /**
     * True while no session runs: before startSession and after shutdown.
     */
    public boolean isIdle() {
        return !sessionStarted;
    }

    /**
     * True when a session was started and a service has been lost since.
     */
    public boolean isSuspended() {
        // For example, with a session started and the chat client lost, this is true; after
        // shutdown it is false even though every client is down.
        return sessionStarted && !isConnected();
    }

    public boolean isLoggedIn() {
        return AppUtils.isImsRegistered();
    }

    public boolean isJoynServiceAvailable() {
        // Needs both the chat client connected and IMS registered.
        return isServiceConnected(ServiceInfo.CHAT) && AppUtils.isImsRegistered();
    }

    public boolean isProfileReady() {
        return isServiceConnected(ServiceInfo.MY_RCS_PROFILE) && isImsModuleInitialized();
    }

    /**
     * False when the signup service is not connected or cannot tell.
     */
    public boolean isEngineSignedUp() {
        try {
            return getSignupService().isSignedUp();
        } catch (JibeServiceException e) {
            Log.w(TAG, "Unable to read the engine's signup state", e);
            return false;
        }
    }

    // Services

    public SignupService getSignupService() {
        return (SignupService) services.get(ServiceInfo.SIGNUP);
    }

    public FileTransferService getFileTransferService() {
        return (FileTransferService) services.get(ServiceInfo.FILE_TRANSFER);
    }

    public FileTransferService getFileTransferClient() {
        return getFileTransferService();
    }

    public ImsConnectionTrackerService getImsService() {
        return (ImsConnectionTrackerService) services.get(ServiceInfo.IMS_CONNECTION_TRACKER);
    }

    public ChatSessionService getChatService() {
        return (ChatSessionService) services.get(ServiceInfo.CHAT);
    }

    public ChatSessionService getSessionService() {
        return getChatService();
    }

    public CallService getCallService() {
        return (CallService) services.get(ServiceInfo.CALL);
    }

    public VideoSharingService getVideoSharingService() {
        return (VideoSharingService) services.get(ServiceInfo.VIDEO_SHARING);
    }

    public RcsProfileService getProfileService() {
        return (RcsProfileService) services.get(ServiceInfo.MY_RCS_PROFILE);
    }

    public RcsProfileService getRcsProfileService() {
        return getProfileService();
    }

    public ImsConnectionTrackerService getRegistrationService() {
        return getImsService();
    }

    public LocationSharingService getLocationSharingService() {
        return (LocationSharingService) services.get(ServiceInfo.LOCATION_SHARING);
    }

    // Profile values; each answers its default while the profile cannot be read.

    public boolean isImsModuleInitialized() {
        RcsProfileService profile = getProfileService();
        try {
            // isConnected is checked first, so a disconnected profile answers false without being
            // queried.
            return profile.isConnected() && profile.isImsModuleInitialized();
        } catch (JibeServiceException e) {
            Log.w(TAG, "Unable to read the IMS module state", e);
            return false;
        }
    }

    public boolean isImSupported() {
        RcsProfileService profile = getProfileService();
        try {
            return profile.isConnected() && profile.isChatEnabled();
        } catch (JibeServiceException e) {
            return false;
        }
    }

    public boolean isVideoSupported() {
        RcsProfileService profile = getProfileService();
        try {
            return profile.isConnected() && profile.isVideoCallingEnabled();
        } catch (JibeServiceException e) {
            return false;
        }
    }

    public boolean isGroupChatAvailable() {
        RcsProfileService profile = getProfileService();
        try {
            return profile.isConnected() && profile.isGroupChatAvailable();
        } catch (JibeServiceException e) {
            return false;
        }
    }

    /**
     * Group chats are accepted without asking when the network's profile or the user says so.
     */
    public boolean isGroupChatAutoAccept() {
        RcsProfileService profile = getProfileService();
        try {
            // A true from the network wins; a false, a disconnected profile or an error lets the
            // user's setting decide.
            if (profile.isConnected() && profile.isAutoAcceptGroupChatSession()) {
                return true;
            }
        } catch (JibeServiceException e) {
            Log.w(TAG, "Unable to read the group chat auto accept setting", e);
        }
        return UserPreferences.isAutoAcceptGroupChats();
    }

    /**
     * True unless the user chose never to resend an undelivered chat message as SMS.
     */
    public boolean isSmsFallbackEnabled() {
        return UserPreferences.getChatMessageResendPreference()
                != UserPreferences.ChatMessageResendPreference.NEVER_RESEND;
    }

    /**
     * True while the engine holds an active chat session.
     */
    public boolean isRcsSessionActive() {
        ChatSessionService chat = getChatService();
        try {
            // Any active session at all counts.
            return chat.isConnected() && chat.getActiveChatSessions().length > 0;
        } catch (JibeServiceException e) {
            return false;
        }
    }

    public RcsProfileService.ChatSessionAcceptTrigger getAcceptTrigger() {
        RcsProfileService profile = getProfileService();
        try {
            if (profile.isConnected()) {
                return profile.getOneToOneChatSessionAcceptTrigger();
            }
        } catch (JibeServiceException e) {
            Log.w(TAG, "Unable to read the chat accept trigger", e);
        }
        // Falls back to the enum's first constant.
        return RcsProfileService.ChatSessionAcceptTrigger.values()[0];
    }

    /**
     * The largest group the network allows, the user included; 0 when it cannot be read.
     */
    public int getMaxGroupSize() {
        RcsProfileService profile = getProfileService();
        try {
            if (profile.isConnected()) {
                return profile.getMaxGroupSize();
            }
        } catch (JibeServiceException e) {
            Log.w(TAG, "Unable to read the maximum group size", e);
        }
        return 0;
    }

    /**
     * Same value as getMaxGroupSize, including 0 when it cannot be read.
     */
    public int getGroupLimit() {
        return getMaxGroupSize();
    }

    public int getMaxGroupChatParticipants() {
        return getMaxGroupSize();
    }

    /**
     * Seconds a sent chat message waits for its delivery report before it counts as undelivered.
     */
    public int getHistoryWindowSeconds() {
        RcsProfileService profile = getProfileService();
        try {
            if (profile.isConnected()) {
                return profile.getDeliveryReportTimeout();
            }
        } catch (JibeServiceException e) {
            Log.w(TAG, "Unable to read the delivery report timeout", e);
        }
        // Falls back to 300 seconds, five minutes, when the profile is disconnected or throws.
        return 300;
    }
}
