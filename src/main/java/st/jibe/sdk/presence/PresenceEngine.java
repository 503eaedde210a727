/*
 * Serves presence requests by handing each one to the registered PresenceProvider that the
 * registry's getFirstProvider returns, so a request can only succeed once a provider is
 * registered. The provider's result is returned unchanged. When no provider is registered, most
 * methods answer with a result of code 2 and a message, and when the provider throws they log the
 * exception and answer with code 1. getPublishedData, getContent and putContent instead return
 * null when the provider throws, and getPublishedData also returns null when no provider is
 * registered.
 */
package st.jibe.sdk.presence;

import android.util.Log;

import java.util.List;

import st.jibe.sdk.client.presence.IPresence;
import st.jibe.sdk.client.presence.PresenceContent;
import st.jibe.sdk.client.presence.PresenceData;
import st.jibe.sdk.client.presence.PresenceServiceContentResult;
import st.jibe.sdk.client.presence.PresenceServiceResult;
import st.jibe.sdk.service.ProviderRegistry;

/**
 * Extends the IPresence stub, so each overridden method below is the implementation behind that
 * interface.
 */
public class PresenceEngine extends IPresence.Stub {

    private static final String TAG = PresenceEngine.class.getName();

    /**
     * Holds the registered providers; each request below goes only to the one getFirstProvider
     * returns, or gets code 2 when that is null.
     */
    private ProviderRegistry<PresenceProvider> providers = new ProviderRegistry<PresenceProvider>();

    /**
     * Accepts an untyped provider and casts it, so an argument that is not a PresenceProvider
     * throws ClassCastException here; the cast makes the call resolve to the typed overload rather
     * than to this method again.
     */
    public void registerProvider(Object provider) {
        registerProvider((PresenceProvider) provider);
    }

    /**
     * Uses the same cast as registerProvider(Object), so an argument that is not a
     * PresenceProvider throws before the registry is touched.
     */
    public void unregisterProvider(Object provider) {
        unregisterProvider((PresenceProvider) provider);
    }

    public void registerProvider(PresenceProvider provider) {
        providers.addProvider(provider);
    }

    public void unregisterProvider(PresenceProvider provider) {
        providers.removeProvider(provider);
    }

    @Override
    public PresenceServiceResult ignore(String userId) {
        // The try also covers getFirstProvider, so an exception from the registry is logged and
        // turned into code 1 as well. The same holds for the next five methods, while publish and
        // the methods after it call getFirstProvider outside their try.
        try {
            PresenceProvider provider = providers.getFirstProvider();
            // Example: with no provider registered, ignore returns code 2 with the not-registered
            // message; with one registered, whatever its ignore returns, including null, is passed
            // back.
            return provider == null
                    ? new PresenceServiceResult(2, "provider not registered!")
                    : provider.ignore(userId);
        } catch (Exception e) {
            Log.e(TAG, "Error while ignoring user: " + e.getMessage(), e);
            // Only the log records the exception; no message is passed to this result, so the
            // caller sees nothing but code 1.
            return new PresenceServiceResult(1);
        }
    }

    @Override
    public PresenceServiceResult ignoreMultiple(List<String> userIds) {
        try {
            PresenceProvider provider = providers.getFirstProvider();
            return provider == null
                    ? new PresenceServiceResult(2, "provider not registered!")
                    : provider.ignoreMultiple(userIds);
        } catch (Exception e) {
            Log.e(TAG, "Error while ignoring users: " + e.getMessage(), e);
            return new PresenceServiceResult(1);
        }
    }

    @Override
    public PresenceServiceResult block(String userId) {
        try {
            PresenceProvider provider = providers.getFirstProvider();
            return provider == null
                    ? new PresenceServiceResult(2, "provider not registered!")
                    : provider.block(userId);
        } catch (Exception e) {
            Log.e(TAG, "Error while blocking user: " + e.getMessage(), e);
            return new PresenceServiceResult(1);
        }
    }

    @Override
    public PresenceServiceResult blockMultiple(List<String> userIds) {
        try {
            PresenceProvider provider = providers.getFirstProvider();
            return provider == null
                    ? new PresenceServiceResult(2, "provider not registered!")
                    : provider.blockMultiple(userIds);
        } catch (Exception e) {
            Log.e(TAG, "Error while blocking users: " + e.getMessage(), e);
            return new PresenceServiceResult(1);
        }
    }

    @Override
    public PresenceServiceResult revoke(String userId) {
        try {
            PresenceProvider provider = providers.getFirstProvider();
            return provider == null
                    ? new PresenceServiceResult(2, "provider not registered!")
                    : provider.revoke(userId);
        } catch (Exception e) {
            Log.e(TAG, "Error while revoking user: " + e.getMessage(), e);
            return new PresenceServiceResult(1);
        }
    }

    @Override
    public PresenceServiceResult revokeMultiple(List<String> userIds) {
        try {
            PresenceProvider provider = providers.getFirstProvider();
            return provider == null
                    ? new PresenceServiceResult(2, "provider not registered!")
                    : provider.revokeMultiple(userIds);
        } catch (Exception e) {
            Log.e(TAG, "Error while revoking user: " + e.getMessage(), e);
            return new PresenceServiceResult(1);
        }
    }

    @Override
    public PresenceData getPublishedData() {
        // Called outside any try, so an exception from the registry itself reaches the caller
        // instead of being logged.
        PresenceProvider provider = providers.getFirstProvider();
        // Stays null unless the provider returns data, so the caller gets null both when no
        // provider is registered and when the provider throws.
        PresenceData data = null;
        if (provider != null) {
            try {
                data = provider.getPublishedData();
            } catch (Exception e) {
                Log.e(TAG, "Error getting published data: " + e.getMessage(), e);
            }
        }
        return data;
    }

    @Override
    public PresenceServiceResult publish(PresenceData data) {
        // Builds a single result and returns it at the end, as the methods below do; only the
        // provider call is guarded, so code 1 here means the provider threw.
        PresenceProvider provider = providers.getFirstProvider();
        PresenceServiceResult result;
        if (provider == null) {
            result = new PresenceServiceResult(2, "provider not registered!");
        } else {
            try {
                result = provider.publish(data);
            } catch (Exception e) {
                Log.e(TAG, "Error while publishing data: " + e.getMessage(), e);
                result = new PresenceServiceResult(1);
            }
        }
        return result;
    }

    @Override
    public PresenceServiceResult share(String userId, List<String> features) {
        PresenceProvider provider = providers.getFirstProvider();
        PresenceServiceResult result;
        if (provider == null) {
            result = new PresenceServiceResult(2, "provider not registered!");
        } else {
            try {
                result = provider.share(userId, features);
            } catch (Exception e) {
                Log.e(TAG, "Error while sharing: " + e.getMessage(), e);
                result = new PresenceServiceResult(1);
            }
        }
        return result;
    }

    @Override
    public PresenceServiceResult shareMultiple(List<String> userId, List<String> features) {
        PresenceProvider provider = providers.getFirstProvider();
        PresenceServiceResult result;
        if (provider == null) {
            result = new PresenceServiceResult(2, "provider not registered!");
        } else {
            try {
                result = provider.shareMultiple(userId, features);
            } catch (Exception e) {
                Log.e(TAG, "Error while sharing: " + e.getMessage(), e);
                result = new PresenceServiceResult(1);
            }
        }
        return result;
    }

    @Override
    public PresenceServiceResult deleteContent(String contentId) {
        PresenceProvider provider = providers.getFirstProvider();
        PresenceServiceResult result;
        if (provider == null) {
            result = new PresenceServiceResult(2, "provider not registered!");
        } else {
            try {
                result = provider.deleteContent(contentId);
            } catch (Exception e) {
                Log.e(TAG, "Error while deleting content: " + e.getMessage(), e);
                result = new PresenceServiceResult(1);
            }
        }
        return result;
    }

    @Override
    public PresenceServiceContentResult getContent(String account, String contentId) {
        PresenceProvider provider = providers.getFirstProvider();
        // Starts as null and is replaced only by the code-2 result or by the provider's answer, so
        // if the provider throws, the caller gets null rather than a code-1 result.
        PresenceServiceContentResult presenceServiceContentResult = null;
        if (provider == null) {
            presenceServiceContentResult = new PresenceServiceContentResult(2,
                    "provider not registered!");
        } else {
            try {
                presenceServiceContentResult = provider.getContent(account, contentId);
            } catch (Exception e) {
                Log.e(TAG, "Error while getting content: " + e.getMessage(), e);
            }
        }
        return presenceServiceContentResult;
    }

    @Override
    public PresenceServiceContentResult putContent(PresenceContent content) {
        PresenceProvider provider = providers.getFirstProvider();
        // Handled the same way as getContent: code 2 with a message when no provider is
        // registered, and null when the provider's putContent throws.
        PresenceServiceContentResult presenceServiceContentResult = null;
        if (provider == null) {
            presenceServiceContentResult = new PresenceServiceContentResult(2,
                    "provider not registered!");
        } else {
            try {
                presenceServiceContentResult = provider.putContent(content);
            } catch (Exception e) {
                Log.e(TAG, "Error while putting content: " + e.getMessage(), e);
            }
        }
        return presenceServiceContentResult;
    }
}
