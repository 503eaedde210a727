/*
 * A checked exception for MMS failures, carrying a message and, optionally, the failure that
 * caused it.
 */
package st.jibe.sca.mms;

/**
 * Raised when an SMS or MMS cannot be read, stored or sent.
 */
public class MmsException extends Exception {

    private static final long serialVersionUID = 1L;

    public MmsException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as an IOException from storing parts, as the cause.
     */
    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
