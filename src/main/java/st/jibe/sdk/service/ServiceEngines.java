package st.jibe.sdk.service;

import android.content.Context;

import st.jibe.sdk.call.CallEngine;
import st.jibe.sdk.chat.ChatEngine;
import st.jibe.sdk.chatsession.ChatSessionEngine;
import st.jibe.sdk.contacts.ContactsManager;
import st.jibe.sdk.filetransfer.FileTransferEngine;
import st.jibe.sdk.locationsharing.LocationSharingEngine;
import st.jibe.sdk.preferences.JoynPreferences;
import st.jibe.sdk.presence.PresenceEngine;
import st.jibe.sdk.profile.RcsProfileEngine;
import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.signup.SignupEngine;
import st.jibe.sdk.util.ContactsCounter;
import st.jibe.sdk.videosharing.VideoSharingEngine;

/**
 * An aggregator for the various RCS engines' instances.
 */
public final class ServiceEngines {

    /**
     * The engine instance.
     */
    private static ServiceEngines instance;
    /**
     * The call RCS engine.
     */
    private final CallEngine callEngine;

    /**
     * The chat session RCS engine.
     */
    private final ChatSessionEngine chatSessionEngine;

    /**
     * The chat RCS engine.
     */
    private final ChatEngine chatEngine;

    /**
     * The contacts manager RCS engine.
     */
    private final ContactsManager contactsManager;

    /**
     * The file transfer RCS engine.
     */
    private final FileTransferEngine fileTransferEngine;

    /**
     * The video sharing RCS engine.
     */
    private final VideoSharingEngine videoSharingEngine;

    /**
     * The rcs engine.
     */
    private final RcsEngine rcsEngine;

    /**
     * The signup engine.
     */
    private final SignupEngine signupEngine;

    /**
     * The RCS profile engine.
     */
    private final RcsProfileEngine rcsProfileEngine;

    /**
     * The location sharing RCS engine.
     */
    private final LocationSharingEngine locationSharingEngine;

    /**
     * Presence engine. It is handed out by JibeService.onBind for the IPresence action.
     */
    private final PresenceEngine presenceEngine;

    /**
     * Contacts counter. It runs only when analytics was enabled at construction time, but shutdown
     * always calls stop.
     */
    private final ContactsCounter helper;

    /**
     * The constructor.
     *
     * @param context The application's context.
     */
    private ServiceEngines(final Context context) {
        // All engines are created at once and are final, so they are non-null for as long as this
        // instance exists.
        this.chatEngine = new ChatEngine();
        this.fileTransferEngine = new FileTransferEngine();
        this.videoSharingEngine = new VideoSharingEngine();
        this.callEngine = new CallEngine(context);
        this.chatSessionEngine = new ChatSessionEngine();
        this.rcsEngine = new RcsEngine(context);
        this.signupEngine = new SignupEngine();
        this.contactsManager = new ContactsManager();
        // The profile engine is given the RCS engine, so rcsEngine must be constructed first.
        this.rcsProfileEngine = new RcsProfileEngine(rcsEngine);
        this.locationSharingEngine = new LocationSharingEngine();

        this.presenceEngine = new PresenceEngine();

        this.helper = new ContactsCounter(context);
        // The analytics preference is read only once, here. Changing it later does not start or
        // stop the counter.
        if (JoynPreferences.getInstance().isAnalyticsEnabled()) {
            helper.start();
        }

    }

    /**
     * Idempotent: a second init while an instance exists keeps the old engines and ignores the new
     * context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ServiceEngines(context);
        }
    }

    /**
     * Shuts down the RCS engine, stops the helper and drops the instance.
     */
    public static void shutdown() {
        // Only the RCS engine and the counter get explicit shutdown calls. The other engines are
        // simply released when the instance is dropped.
        if (instance != null) {
            instance.rcsEngine.shutdown();
            instance.helper.stop();
        }
        // Not synchronized with init. After this, getInstance returns null until init is called
        // again.
        instance = null;
    }

    /**
     * Gets the single engine instance.
     *
     * @return The engine instance.
     */
    public static ServiceEngines getInstance() {
        // Returns null before init and after shutdown.
        return instance;
    }

    /**
     * Get method to retrieve a reference to the contacts counter.
     *
     * @return the contacts counter
     */
    public final ContactsCounter getHelper() {
        return helper;
    }

    /**
     * Gets the chat engine.
     *
     * @return the chatEngine
     */
    public final ChatEngine getChatEngine() {
        return this.chatEngine;
    }

    /**
     * Gets the file transfer engine.
     *
     * @return The file transfer engine.
     */
    public final FileTransferEngine getFileTransferEngine() {
        return fileTransferEngine;
    }

    /**
     * Gets the video sharing engine.
     *
     * @return The video sharing engine.
     */
    public final VideoSharingEngine getVideoSharingEngine() {
        return this.videoSharingEngine;
    }

    /**
     * Gets the call engine.
     *
     * @return The call engine.
     */
    public final CallEngine getCallEngine() {
        return this.callEngine;
    }

    /**
     * Gets the chat session engine.
     *
     * @return The chat session engine.
     */
    public final ChatSessionEngine getChatSessionEngine() {
        return this.chatSessionEngine;
    }

    /**
     * Gets the RCS engine.
     *
     * @return The RCS engine.
     */
    public final RcsEngine getRcsEngine() {
        return this.rcsEngine;
    }

    /**
     * Gets The contacts manager.
     *
     * @return The contacts manager.
     */
    public final ContactsManager getContactsManager() {
        return this.contactsManager;
    }

    /**
     * Gets the signup engine.
     *
     * @return the signup engine.
     */
    public final SignupEngine getSignupEngine() {
        return this.signupEngine;
    }

    /**
     * Gets the RCS profile engine.
     *
     * @return the RCS profile engine.
     */
    public final RcsProfileEngine getRcsProfileEngine() {
        return this.rcsProfileEngine;
    }

    /**
     * Gets the location sharing engine.
     *
     * @return The location sharing engine.
     */
    public final LocationSharingEngine getLocationSharingEngine() {
        return this.locationSharingEngine;
    }

    public final PresenceEngine getPresenceEngine() {
        return presenceEngine;
    }

}
