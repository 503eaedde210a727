package st.jibe.sdk.client.ims;

import st.jibe.sdk.client.ims.ImsRegistrationState;

/**
 * The engine's IMS registration, as the client ImsConnectionTrackerService reaches it.
 */
interface IImsConnectionTracker {
    boolean isRegistered();

    ImsRegistrationState getRegistrationState();
}
