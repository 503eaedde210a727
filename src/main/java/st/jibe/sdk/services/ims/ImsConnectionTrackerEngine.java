package st.jibe.sdk.services.ims;

import android.util.Log;

import st.jibe.sdk.client.ims.IImsConnectionTracker;
import st.jibe.sdk.client.ims.ImsRegistrationState;
import st.jibe.sdk.service.ServiceEngines;

/**
 * Binder-side tracker that forwards registration queries to the RCS engine and answers "not
 * registered" while the service engines are not yet available.
 */
public class ImsConnectionTrackerEngine extends IImsConnectionTracker.Stub {

    private static String logTag = ImsConnectionTrackerEngine.class.getName();
    private static ImsConnectionTrackerEngine instance = null;

    /**
     * Constructor of default ImsConnectionTrackerEngine Engine
     */
    private ImsConnectionTrackerEngine() {}

    /**
     * Checks if the device is registered for IMS services
     *
     * @return flag indicating if device is registered. True means device is registered
     */
    @Override
    public boolean isRegistered() {
        ServiceEngines engines = ServiceEngines.getInstance();
        // Before the service engines exist there is no registration to report, so this answers
        // false rather than failing.
        if (engines == null) {
            return false;
        }
        return engines.getRcsEngine().isImsRegistered();
    }

    @Override
    public ImsRegistrationState getRegistrationState() {
        ServiceEngines engines = ServiceEngines.getInstance();
        ImsRegistrationState ret;
        // A state built from 0 stands in for the engine's answer until the engine manager exists.
        if (engines == null) {
            Log.w(logTag, "Trying to obtain registration state before engine manager is instantiated!");
            ret = new ImsRegistrationState(0);
        } else {
            ret = engines.getRcsEngine().getRegistrationState();
        }
        return ret;
    }

    /**
     * Getter for {@link ImsConnectionTrackerEngine} singleton instance
     *
     * @return {@link ImsConnectionTrackerEngine} singleton instance
     */
    public static synchronized ImsConnectionTrackerEngine getInstance() {
        // Lazily created; the method is synchronized so concurrent first calls still share one
        // instance.
        if (instance == null) {
            instance = new ImsConnectionTrackerEngine();
        }

        return instance;
    }

}
