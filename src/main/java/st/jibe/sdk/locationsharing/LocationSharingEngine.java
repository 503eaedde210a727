/*
 * The ILocationSharing service side of location sharing. A ProviderRegistry holds the providers,
 * which register and unregister through this engine. Each push looks up the first provider at call
 * time, so a provider added or removed between calls takes effect on the next push. Results from a
 * provider are returned as the provider built them.
 */
package st.jibe.sdk.locationsharing;

import st.jibe.sdk.client.locationsharing.ILocationSharing;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.locationsharing.LocationSharingResult;
import st.jibe.sdk.locationsharing.ims.LocationSharingProvider;
import st.jibe.sdk.service.ProviderRegistry;

/**
 * Hands location pushes to the first registered provider; without one a push answers code 2.
 */
public class LocationSharingEngine extends ILocationSharing.Stub {

    private final ProviderRegistry<LocationSharingProvider> providers = new ProviderRegistry<LocationSharingProvider>();

    public void registerProvider(LocationSharingProvider provider) {
        providers.addProvider(provider);
    }

    public void unregisterProvider(LocationSharingProvider provider) {
        providers.removeProvider(provider);
    }

    @Override
    public LocationSharingResult pushLocation(String userId, LocationInformation location) {
        LocationSharingProvider provider = providers.getFirstProvider();
        // With no provider the single result has session id -1 because no session was chosen, and
        // it echoes the caller's user id.
        return provider == null ? new LocationSharingResult(-1L, userId, 2, "provider not registered!")
                : provider.pushLocation(userId, location);
    }

    @Override
    public LocationSharingResult[] pushLocationToGroup(long sessionId, LocationInformation location) {
        LocationSharingProvider provider = providers.getFirstProvider();
        // The group fallback keeps the caller's session id and leaves the user null. It is wrapped
        // in a one-element array, so a caller without a provider still gets exactly one result to
        // read.
        return provider == null ? new LocationSharingResult[]{new LocationSharingResult(sessionId, null, 2, "provider not registered!")}
                : provider.pushLocationToGroup(sessionId, location);
    }
}
