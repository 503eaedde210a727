/*
 * Holds values the engine puts into its own broadcasts.
 */
package st.jibe.sdk.client.internal;

/**
 * Values carried by the engine's internal broadcasts.
 */
public final class PrivateJibeIntents {

    /**
     * Private, so the class is never instantiated and serves only as a namespace.
     */
    private PrivateJibeIntents() {
    }

    /**
     * Whether the other party of a phone call is an RCS user, sent as the
     * "jibe.intent.extra.rcsstatus" extra of the phone call started broadcast.
     */
    public enum RcsStatus {
        ENABLED,
        DISABLED,
        UNKNOWN
    }
}
