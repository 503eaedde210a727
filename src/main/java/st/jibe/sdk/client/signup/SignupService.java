/*
 * Client-side wrapper over the ISignup binder service. Each call first runs ensureConnected and
 * then forwards to the remote interface; any RemoteException is logged and rethrown as a
 * JibeServiceException with the same message. Listener lets callers receive sign-up results
 * through plain abstract methods.
 */
package st.jibe.sdk.client.signup;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;

public class SignupService extends JibeService<ISignup>{

    private static final String TAG = SignupService.class.getCanonicalName();

    public SignupService(Context context, JibeServiceListener serviceListener) {
        super(ISignup.class, context, serviceListener);
    }

    public void startSignup(Listener listener) throws JibeServiceException {
        ensureConnected();
        try {
            getServiceInterface().startSignup(listener);
        } catch (RemoteException e) {
            Log.e(TAG, "Error while starting sign up: " + e.getMessage());
            throw new JibeServiceException("Error while starting sign up: " + e.getMessage());
        }
    }

    public boolean isSignedUp() throws JibeServiceException {
        ensureConnected();
        try {
            return getServiceInterface().isSignedUp();
        } catch (RemoteException e) {
            Log.e(TAG, "Error while getting sign up state: " + e.getMessage());
            throw new JibeServiceException("Error while getting sign up state: " + e.getMessage());
        }
    }

    /**
     * Because it is a Binder stub, passing it to startSignup sends it to the service, which calls
     * back through the internal methods. Those forward to the abstract methods and map the int
     * error code with ConnectFailedReason.fromCode.
     */
    public static abstract class Listener extends IAuthenticationListener.Stub {

        public abstract void onAuthenticationSuccess();

        public abstract void onAuthenticationFailure(JibeServiceListener.ConnectFailedReason failedReason);

        @Override
        public void onAuthenticationSuccessInternal() throws RemoteException {
            this.onAuthenticationSuccess();
        }

        @Override
        public void onAuthenticationFailureInternal(int errorCode) throws RemoteException {
            this.onAuthenticationFailure(JibeServiceListener.ConnectFailedReason.fromCode(errorCode));
        }

    }
}
