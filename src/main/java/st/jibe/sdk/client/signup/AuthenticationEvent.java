/*
 * Event subtype for authentication results: the constants are login outcome type codes and numeric
 * failure reasons, and the two long arguments are passed to the base Event.
 */
package st.jibe.sdk.client.signup;

import st.jibe.sdk.client.events.Event;

public class AuthenticationEvent extends Event {

    public static final int LOGIN_SUCCESSFUL = 10001;
    public static final int LOGIN_FAILED = 10002;
    public static final int INFO_FAIL_NETWORK_DISCONNECTED = 100;
    public static final int INFO_FAIL_USER_CANCELED = 101;
    public static final int INFO_FAIL_NO_SIM = 102;
    public static final int INFO_FAIL_MSISDN_BLOCKED = 103;

    public AuthenticationEvent(int type, long arg1, long arg2) {
        super(type, arg1, arg2);
    }

}
