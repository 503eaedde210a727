/*
 * Holds the result of one billing call as a response code plus a message that always names the
 * code. Success means only that the code equals BillingHelper.RESULT_OK; every other code,
 * negative ones included, is a failure.
 */
package st.jibe.sca.util.billing;

/**
 * The outcome of a billing operation: the store's response code, or one of BillingHelper's own
 * negative codes, with a message.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // A null or blank message is replaced by the code alone, so code 3 with message "" reads
        // "response 3". Otherwise the code is appended, so "Item unavailable" with code 3 reads
        // "Item unavailable (response: 3)".
        this.message = (message == null || message.trim().length() == 0)
                ? "response " + response
                : message + " (response: " + response + ")";
    }

    public final int getResponse() {
        return response;
    }

    public final String getMessage() {
        return message;
    }

    public final boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }

    public final boolean isFailure() {
        return !isSuccess();
    }
}
