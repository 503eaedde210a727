/*
 * A checked provisioning failure that carries an event code and a numeric detail alongside its
 * message; toString shows both.
 */
package st.jibe.sdk.rcs.provisioning;

/**
 * A provisioning failure with the event that reports it and the event's detail (for 40104, the
 * seconds to wait before trying again).
 */
public class RcsException extends Exception {

    /**
     * Fixed, so that serialized exceptions stay readable across builds of this class.
     */
    private static final long serialVersionUID = -2751287339311624529L;

    private final int eventCode;

    private final int info;

    public RcsException(int eventCode, int info, String message) {
        super(message);
        this.eventCode = eventCode;
        this.info = info;
    }

    public int getEventCode() {
        return eventCode;
    }

    public int getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return super.toString() + " [event " + eventCode + ", info " + info + "]";
    }
}
