/*
 * Checked exception carrying either a numeric error code or a reason; the reason constructors
 * prefix the message and leave the code at 0.
 */
package com.brivavex.rcs.core.ims.service.presence;

/**
 * Presence User Service Exception
 */
public class PresenceUserServiceException extends Exception {

    private static final long serialVersionUID = 1L;
    private int mErrorCode;
    private String mErrorReason;

    public PresenceUserServiceException(final String reason, final Throwable e) {
        super("PresenceUserServiceException: " + reason, e);
        mErrorReason = reason;
    }

    public PresenceUserServiceException(final int errorCode, final String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public PresenceUserServiceException(final String reason) {
        super("PresenceUserServiceException: " + reason);
        mErrorReason = reason;
    }

    @Override
    public String getMessage() {
        // Every message gets the code prepended, e.g. new PresenceUserServiceException("busy")
        // reads "Error code: 0 PresenceUserServiceException: busy".
        return "Error code: " + mErrorCode + " " + super.getMessage();
    }
}
