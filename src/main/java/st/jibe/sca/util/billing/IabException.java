package st.jibe.sca.util.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated BillingResult (an error).
 */
public class IabException extends Exception
{
    BillingResult mResult;
 
    private IabException(BillingResult r)
    {
        // The null cause is passed through to Exception, so getCause() returns null.
        this(r, null);
    }
    
    public IabException(int response, String message)
    {
        this(new BillingResult(response, message));
    }
    
    public IabException(int response, String message, Exception cause)
    {
        this(new BillingResult(response, message), cause);
    }
    
    private IabException(BillingResult r, Exception cause)
    {
        // The message of the exception is the message of the BillingResult.
        super(r.getMessage(), cause);
        mResult = r;
    }
}
