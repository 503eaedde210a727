/*
 * Binder interface through which a remote service reports sign-up authentication results back to a
 * client. On the receiving side, Stub.onTransact checks the interface token, sends code 1 to
 * onAuthenticationSuccessInternal, and sends code 2 with an int error code to
 * onAuthenticationFailureInternal. asInterface gives callers either the local object or a proxy
 * that writes the same token and arguments into a Parcel and transacts them.
 */
package st.jibe.sdk.client.signup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAuthenticationListener extends IInterface {

    public static abstract class Stub extends Binder implements IAuthenticationListener {
        static final int TRANSACTION_onAuthenticationSuccessInternal = 1;
        static final int TRANSACTION_onAuthenticationFailureInternal = 2;

        public Stub() {
            attachInterface(this, "st.jibe.sdk.client.signup.IAuthenticationListener");
        }

        /**
         * Returns the object itself when the binder is in this process and implements the
         * interface, and otherwise wraps it in a proxy; a null binder gives null.
         */
        public static IAuthenticationListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queried = obj.queryLocalInterface("st.jibe.sdk.client.signup.IAuthenticationListener");
            return queried instanceof IAuthenticationListener ? (IAuthenticationListener) queried : new Stub.AuthenticationListenerProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Neither callback writes to reply, which matches the proxies' null reply parcel,
                // so nothing comes back to the caller.
                case 1:
                    data.enforceInterface("st.jibe.sdk.client.signup.IAuthenticationListener");
                    this.onAuthenticationSuccessInternal();
                    return true;
                case 2:
                    data.enforceInterface("st.jibe.sdk.client.signup.IAuthenticationListener");
                    this.onAuthenticationFailureInternal(data.readInt());
                    return true;
                case 1598968902:
                    reply.writeString("st.jibe.sdk.client.signup.IAuthenticationListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class AuthenticationListenerProxy implements IAuthenticationListener {

            private IBinder remote;

            AuthenticationListenerProxy(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public final void onAuthenticationSuccessInternal() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.signup.IAuthenticationListener");
                    // Codes 1 and 2 must stay equal to the TRANSACTION constants that onTransact
                    // switches on.
                    remote.transact(1, data, null, 1);
                } finally {
                    // Recycling in finally returns the parcel even when transact throws.
                    data.recycle();
                }
            }

            public final void onAuthenticationFailureInternal(int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.signup.IAuthenticationListener");
                    // The error code is written after the token, the order in which onTransact
                    // reads them.
                    data.writeInt(errorCode);
                    remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    void onAuthenticationSuccessInternal() throws RemoteException;

    void onAuthenticationFailureInternal(int errorCode) throws RemoteException;
}
