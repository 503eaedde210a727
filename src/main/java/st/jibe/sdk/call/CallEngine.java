/*
 * Serves the ICall binder interface by routing each call to a CallServiceProvider. The routing
 * goes through a ProviderRegistry that maps session ids to providers. Outgoing calls get a fresh
 * id and go to the first registered provider; incoming calls are registered by their provider
 * through registerSession. Every per-call method looks up the provider by id. When none is bound,
 * it returns code 9, null, false, -1 or the UNKNOWN hold state. Microphone mute goes straight to
 * the system AudioManager, and events go back to the client through a single ICallObserver.
 */
package st.jibe.sdk.call;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;

import st.jibe.sdk.client.call.CallEvent;
import st.jibe.sdk.client.call.CallHoldState;
import st.jibe.sdk.client.call.CallServiceResult;
import st.jibe.sdk.client.call.ConnectionStats;
import st.jibe.sdk.client.call.ICall;
import st.jibe.sdk.client.call.ICallObserver;
import st.jibe.sdk.client.session.Media;
import st.jibe.sdk.service.ProviderRegistry;
import st.jibe.sdk.service.SessionRegistry;

/**
 * Routes each call id to the provider that owns it; new outgoing calls go to the first registered
 * provider.
 */
public class CallEngine extends ICall.Stub implements SessionRegistry<CallServiceProvider> {

    private static final String TAG = CallEngine.class.getCanonicalName();

    /**
     * Used only to reach the audio service.
     */
    private final Context context;

    // Call operation providers
    private final ProviderRegistry<CallServiceProvider> providers = new ProviderRegistry<>();

    /**
     * Observer for call events.
     */
    private ICallObserver observer;

    public CallEngine(Context context) {
        this.context = context;
    }

    @Override
    public void setCallObserver(ICallObserver observer) {
        this.observer = observer;
    }

    /**
     * @return the observer's answer, or defaultValue if there is no observer or the call failed
     */
    public boolean callObserver(CallEvent event, boolean defaultValue) {
        boolean consumed = defaultValue;
        if (observer != null) {
            try {
                consumed = observer.callEvent(event);
            } catch (RemoteException ex) {
                Log.e(TAG, "Error while calling observer: " + ex.getMessage(), ex);
                // A failed remote call drops the observer. Later events then return defaultValue
                // without touching the binder again, until setCallObserver is called anew.
                observer = null;
            }
        }
        return consumed;
    }

    @Override
    public long[] getActiveCalls() {
        // Answered from the registry's id bindings, not by asking the providers.
        return providers.getSessionIds();
    }

    @Override
    public CallServiceResult initiateCall(String contact, Media media) {
        // The id is generated before the provider check, so every result carries an id, failures
        // included.
        long sessionId = ProviderRegistry.generateSessionId();
        try {
            CallServiceProvider provider = providers.getFirstProvider();
            if (provider == null) {
                // Code 2 when no provider is registered; nothing has been bound yet, so there is
                // nothing to undo.
                return new CallServiceResult(sessionId, 2);
            }
            // The id is bound before the provider starts the call, so events of the starting call
            // already find their provider; a failed start drops the binding again.
            providers.bindSession(sessionId, provider);
            CallServiceResult result = provider.initiateCall(sessionId, contact, media);
            if (!result.succeeded()) {
                providers.unregisterSession(sessionId);
            }
            return result;
        } catch (Exception ex) {
            // Any exception, whether from bindSession or from the provider, unbinds the id and
            // returns code 1 with the exception's message.
            Log.e(TAG, "Error while initiating call: " + ex.getMessage(), ex);
            providers.unregisterSession(sessionId);
            return new CallServiceResult(sessionId, 1, ex.getMessage());
        }
    }

    @Override
    public CallServiceResult acceptCall(long callId, Media media) {
        CallServiceProvider provider = providers.getProvider(callId);
        // Code 9 means no provider is bound to the id, for example after unregisterSession removed
        // it.
        return provider == null ? new CallServiceResult(callId, 9) : provider.acceptCall(callId, media);
    }

    @Override
    public CallServiceResult rejectCall(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider == null ? new CallServiceResult(callId, 9) : provider.rejectCall(callId);
    }

    @Override
    public CallServiceResult updateCall(long callId, Media media) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider == null ? new CallServiceResult(callId, 9) : provider.updateCall(callId, media);
    }

    @Override
    public CallServiceResult terminateCall(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider == null ? new CallServiceResult(callId, 9) : provider.terminateCall(callId);
    }

    @Override
    public CallServiceResult hold(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider == null ? new CallServiceResult(callId, 9) : provider.holdCall(callId);
    }

    @Override
    public CallServiceResult resume(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider == null ? new CallServiceResult(callId, 9) : provider.resumeCall(callId);
    }

    @Override
    public int getCallHoldState(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        // An unbound id reports the int value of CallHoldState.UNKNOWN instead of a real hold
        // state.
        return provider == null ? CallHoldState.UNKNOWN.getValue() : provider.getHoldState(callId);
    }

    @Override
    public boolean isHeldByRemote(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider != null && provider.isHeldByRemote(callId);
    }

    @Override
    public Media getRemoteVideoMedia(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider == null ? null : provider.getRemoteMedia(callId);
    }

    /**
     * The provider keeps one remote video media, the latest the remote side sent.
     */
    @Override
    public Media getRemoteVideoUpdateMedia(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider == null ? null : provider.getRemoteMedia(callId);
    }

    @Override
    public String getCallServiceProperty(String name) {
        // Service properties are read from the first provider only, while setCallServiceProperty
        // writes to every provider.
        CallServiceProvider provider = providers.getFirstProvider();
        return provider == null ? null : provider.getProperty(name);
    }

    /**
     * Set on every registered provider.
     */
    @Override
    public void setCallServiceProperty(String name, String value) {
        for (CallServiceProvider provider : providers.getProviders()) {
            provider.setProperty(name, value);
        }
    }

    @Override
    public String getCallProperty(long callId, String name) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider == null ? null : provider.getSessionProperty(callId, name);
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        // Mutes the device microphone as a whole; no call id or provider is involved.
        getAudioManager().setMicrophoneMute(mute);
    }

    @Override
    public boolean isMicrophoneMute() {
        return getAudioManager().isMicrophoneMute();
    }

    @Override
    public int getVoiceCallQualityLevel(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        // -1 for an unbound id, the same value a provider gives for an unknown level.
        return provider == null ? -1 : provider.getCallStatus(callId);
    }

    @Override
    public ConnectionStats getVoiceCallStats(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider == null ? null : provider.getConnectionStats(callId);
    }

    @Override
    public boolean isLiveRtpActive(long callId) {
        CallServiceProvider provider = providers.getProvider(callId);
        return provider != null && provider.isAudioActive(callId);
    }

    @Override
    public void setLiveRtpForceMonitor(long callId, boolean forceMonitor) {
        CallServiceProvider provider = providers.getProvider(callId);
        if (provider != null) {
            // The forceMonitor flag goes to the provider's setMuted; an unbound id is ignored
            // without any result.
            provider.setMuted(callId, forceMonitor);
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void registerProvider(CallServiceProvider provider) {
        // Once registered, the provider can be chosen by getFirstProvider for new outgoing calls
        // and for reading service properties.
        providers.addProvider(provider);
    }

    public void unregisterProvider(CallServiceProvider provider) {
        providers.removeProvider(provider);
    }

    /**
     * Used for incoming calls, where the id is created and bound in one step.
     */
    public long registerSession(CallServiceProvider provider) {
        return providers.registerSession(provider);
    }

    @Override
    public void unregisterSession(long sessionId) {
        // After this, every per-call method treats the id as unbound and answers with its
        // no-provider value.
        providers.unregisterSession(sessionId);
    }
}
