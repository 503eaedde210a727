package st.jibe.sdk.service;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.util.CollectionUtils;

/**
 * A generic implementation of the
 * {@link st.jibe.sdk.service.SessionRegistry SessionRegistry} interface.
 * It maintains a list of providers and a mapping of session ids
 * to providers.
 *
 * @param <P> the generic type of underlying session providers
 */
public final class ProviderRegistry<P> implements SessionRegistry<P> {

    /**
     * Copy-on-write, so iteration and getProviders need no lock while providers are added or
     * removed.
     */
    private CopyOnWriteArrayList<P> providers;

    /**
     * Guarded by this object's monitor in register, unregister and getSessionIds. getProvider and
     * bindSession also read and write it under that lock.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, P> sessionProviders = new HashMap<Long, P>();

    /**
     * Instantiates a new provider registry.
     */
    public ProviderRegistry() {
        this.providers = new CopyOnWriteArrayList<P>();
    }

    /**
     * Adds the provider.
     *
     * @param provider the provider
     */
    public final void addProvider(P provider) {
        // This check and the add are two separate steps, so two concurrent adds of the same
        // provider can both succeed.
        if (!providers.contains(provider)) {
            providers.add(provider);
        }
    }

    /**
     * Removes the provider.
     *
     * @param provider the provider
     */
    public final void removeProvider(P provider) {
        providers.remove(provider);
    }

    /**
     * Registers the session.
     *
     * @param provider the provider
     * @return the generated session id
     */
    public final synchronized long registerSession(P provider) {
        if (provider != null) {
            // The id comes from the global SDK state, so ids are unique across all registries that
            // share it.
            long sessionID = generateSessionId();
            bindSession(sessionID, provider);
            return sessionID;
        } else {
            throw new IllegalArgumentException("Provider must not be null");
        }
    }

    @Override
    public final synchronized void unregisterSession(long sessionID) {
        sessionProviders.remove(sessionID);
    }

    /**
     * Gets the sessions.
     *
     * @return the sessions
     */
    public final synchronized long[] getSessionIds() {
        return CollectionUtils.toLongArray(sessionProviders.keySet());
    }

    /**
     * Gets the provider.
     *
     * @param sessionId the session id
     * @return the provider
     */
    public final synchronized P getProvider(long sessionId) {
        return sessionProviders.get(sessionId);
    }

    /**
     * Returns first registered provider.
     *
     * @return First registered provider or null if no providers are registered.
     */
    public final P getFirstProvider() {
        // Whichever provider was added first and is still registered.
        return providers.isEmpty() ? null : providers.get(0);
    }

    /**
     * Binds the session id to the provider.
     *
     * @param sessionId the session id
     * @param provider the provider
     */
    public final synchronized void bindSession(long sessionId, P provider) {
        // Overwrites any existing binding for the same id. Several ids may point to the same
        // provider.
        sessionProviders.put(sessionId, provider);
    }

    /**
     * Delegates session id generation to the SDK state.
     *
     * @return Generated session id
     */
    public static long generateSessionId() {
        return SdkState.getInstance().nextSessionId();
    }

    /**
     * Gets list of all providers.
     *
     * @return List of providers.
     */
    public final List<P> getProviders() {
        // Returns a snapshot copy, so callers can change it without affecting the registry.
        return new ArrayList<P>(providers);
    }

}
