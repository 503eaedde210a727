/*
 * Provides signup over a binder interface: isSignedUp initializes SdkState and reads its signed-up
 * flag, while startSignup registers the caller's listener with the authentication callback
 * registry and then either reports success at once or starts provisioning through the RCS engine,
 * the latter only if no callbacks were already pending.
 */
package st.jibe.sdk.signup;

import android.os.RemoteException;

import st.jibe.sdk.client.signup.IAuthenticationListener;
import st.jibe.sdk.client.signup.ISignup;
import st.jibe.sdk.service.RemoteAuthenticationCallbackRegistry;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.state.SdkState;

public class SignupEngine extends ISignup.Stub {

    @Override
    public void startSignup(IAuthenticationListener listener) throws RemoteException {
        handleSignup(listener);
    }

    @Override
    public boolean isSignedUp() throws RemoteException {
        SdkState.init();
        return SdkState.isSignedUp();
    }

    private void handleSignup(IAuthenticationListener listener) {
        RemoteAuthenticationCallbackRegistry reg = RemoteAuthenticationCallbackRegistry.getInstance();
        if (reg == null) {
            return;
        }

        // only start a new signup flow if none is already pending
        boolean reentrant = reg.callbacksPending();
        // Without service engines no flow can start, so the listener is not kept waiting.
        if (!reentrant && ServiceEngines.getInstance() == null) {
            SdkState.init();
            if (!SdkState.isSignedUp()) {
                return;
            }
        }
        // Registering first lets invokeSuccessCallbacks below reach this listener too; when
        // reentrant, no second flow is started.
        reg.register(listener);
        try {
            if (isSignedUp()) reg.invokeSuccessCallbacks();
            else if (!reentrant) startSignupFlow();
        } catch (RemoteException pex) {
            // A failure here returns silently and leaves the listener registered.
            return;
        }
    }

    private static void startSignupFlow() {
        // Reached only with service engines present, because with none handleSignup either returns
        // or takes the signed-up branch.
        ServiceEngines.getInstance().getRcsEngine().getProvisioningManager().start();
    }

}
