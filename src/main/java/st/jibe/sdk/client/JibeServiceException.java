/*
 * A checked exception with a message and, for a failed binder call, the RemoteException kept as
 * its cause.
 */
package st.jibe.sdk.client;

/**
 * Thrown by the client services when the engine service is not connected or a call to it fails.
 */
public class JibeServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public JibeServiceException(String message) {
        super(message);
    }

    public JibeServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
