package st.jibe.sdk.client.locationsharing;

import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.locationsharing.LocationSharingResult;

/**
 * The engine's location sharing, as the client LocationSharingService reaches it.
 */
interface ILocationSharing {
    LocationSharingResult pushLocation(String userId, in LocationInformation location);

    LocationSharingResult[] pushLocationToGroup(long sessionId, in LocationInformation location);
}
