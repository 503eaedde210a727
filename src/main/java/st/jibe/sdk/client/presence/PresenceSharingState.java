/*
 * Lists the states of presence sharing with a contact and converts the subscription state of the
 * RCS XML layer into one of them.
 */
package st.jibe.sdk.client.presence;

import com.brivavex.rcs.core.ims.xml.rlmi.State;

/**
 * The state of presence sharing with a contact. REQUESTED: this user asked to see the contact's
 * presence; PENDING: the contact asked and awaits an answer; ACTIVE: presence is shared;
 * BLOCKED, REVOKED, IGNORED: this user blocked, revoked or ignored the contact.
 */
public enum PresenceSharingState {
    UNKNOWN,
    PENDING,
    REQUESTED,
    ACTIVE,
    BLOCKED,
    REVOKED,
    IGNORED;

    /**
     * Maps the state of the subscription to a contact's presence: active is ACTIVE, pending
     * (not yet authorised) is REQUESTED, terminated is REVOKED, and none is UNKNOWN.
     */
    public static PresenceSharingState fromState(State state) {
        // A missing state means there is no subscription, so it gives UNKNOWN rather than REVOKED.
        if (state == null) {
            return UNKNOWN;
        }
        switch (state) {
            case ACTIVE:
                return ACTIVE;
            case PENDING:
                return REQUESTED;
            // Every other State value lands here, including any added later; fromState never
            // returns PENDING, BLOCKED or IGNORED.
            default:
                return REVOKED;
        }
    }
}
