/*
 * An engine event for IMS activity, with static helpers that unpack a progress info into its total
 * and done counts.
 */
package st.jibe.sdk.client.ims;

import st.jibe.sdk.client.events.Event;

/**
 * An IMS event (registration, provisioning, contacts discovery). A progress event carries the
 * items done and the total packed into its info: the total in the high 32 bits, the items done in
 * the low 32 bits.
 */
public class ImsEvent extends Event {

    public ImsEvent(int type, long info) {
        super(type, 0L, info);
    }

    public ImsEvent(int type, long source, long info) {
        super(type, source, info);
    }

    public static int getTotal(long info) {
        // The unsigned shift keeps the top 32 bits. For example, info (10L << 32) | 3 gives a
        // total of 10.
        return (int) (info >>> 32);
    }

    public static int getCurrent(long info) {
        // The cast keeps only the low 32 bits, so the same info gives 3 items done.
        return (int) info;
    }
}
