/*
 * Client services report their connection state to these callbacks, naming themselves by class
 * name. A failure also comes with a reason that fromCode maps from an authentication detail code.
 */
package st.jibe.sdk.client;

import st.jibe.sdk.client.signup.AuthenticationEvent;

/**
 * Receives the connection state of a client service. The name passed is the class name of the
 * client service that connected, disconnected or failed.
 */
public interface JibeServiceListener {

    /**
     * Why a connection or an authentication failed. The codes are the INFO_FAIL_* detail codes of
     * {@link AuthenticationEvent}; any other code is an internal error.
     */
    enum ConnectFailedReason {
        INTERNAL_ERROR(0),
        NETWORK_DISCONNECTED(AuthenticationEvent.INFO_FAIL_NETWORK_DISCONNECTED),
        USER_CANCELED(AuthenticationEvent.INFO_FAIL_USER_CANCELED),
        NO_SIM(AuthenticationEvent.INFO_FAIL_NO_SIM),
        MSISDN_BLOCKED(AuthenticationEvent.INFO_FAIL_MSISDN_BLOCKED);

        private final int code;

        ConnectFailedReason(int code) {
            this.code = code;
        }

        /**
         * Searches values() in declaration order and returns the first match, so code 0 always
         * gives INTERNAL_ERROR. A code that matches no constant also gives INTERNAL_ERROR, never
         * null.
         */
        public static ConnectFailedReason fromCode(int code) {
            for (ConnectFailedReason reason : values()) {
                if (reason.code == code) {
                    return reason;
                }
            }
            return INTERNAL_ERROR;
        }
    }

    void handleServiceConnected(String serviceName);

    void handleServiceDisconnected(String serviceName);

    void handleServiceConnectFailed(String serviceName, ConnectFailedReason reason);
}
