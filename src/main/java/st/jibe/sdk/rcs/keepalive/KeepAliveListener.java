/*
 * Callbacks through which a keep-alive probe reports lifetimes and aborts.
 */
package st.jibe.sdk.rcs.keepalive;

public interface KeepAliveListener {
    void onLifetimeFound(int i);

    void onLifetimeFailure(int i);

    void onProbeAborted();
}
