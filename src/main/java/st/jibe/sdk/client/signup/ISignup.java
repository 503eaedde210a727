/*
 * Binder interface for starting sign-up and asking whether sign-up is done. A client calls the
 * proxy, which writes the interface token and arguments into a Parcel, transacts with code 1 or 2,
 * and reads back an exception marker and, for isSignedUp, an int. On the service side,
 * Stub.onTransact checks the token, turns the passed listener binder back into an
 * IAuthenticationListener, calls the implementation and writes the reply. The listener given to
 * startSignup is the path by which results later come back, over IAuthenticationListener.
 */
package st.jibe.sdk.client.signup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISignup extends IInterface {

    public static abstract class Stub extends Binder implements ISignup {
        static final int TRANSACTION_startSignup = 1;
        static final int TRANSACTION_isSignedUp = 2;

        public Stub() {
            this.attachInterface(this, "st.jibe.sdk.client.signup.ISignup");
        }

        public static ISignup asInterface(IBinder obj) {
            ISignup result;
            if (obj == null) {
                result = null;
            } else {
                IInterface queried = obj.queryLocalInterface("st.jibe.sdk.client.signup.ISignup");
                if (queried != null && queried instanceof ISignup) {
                    result = (ISignup) queried;
                } else {
                    result = new Stub.SignupProxy(obj);
                }
            }
            return result;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;
            switch (code) {
                case TRANSACTION_startSignup:
                    data.enforceInterface("st.jibe.sdk.client.signup.ISignup");
                    // A null binder becomes a null listener, since asInterface returns null for
                    // null.
                    this.startSignup(IAuthenticationListener.Stub.asInterface(data.readStrongBinder()));
                    // The no-exception marker is what the proxy's readException consumes before it
                    // reads any result.
                    reply.writeNoException();
                    result = true;
                    break;
                case TRANSACTION_isSignedUp:
                    data.enforceInterface("st.jibe.sdk.client.signup.ISignup");
                    boolean _result = this.isSignedUp();
                    reply.writeNoException();
                    // The boolean travels as 1 or 0, and the proxy treats any nonzero int as true.
                    reply.writeInt(_result ? 1 : 0);
                    result = true;
                    break;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("st.jibe.sdk.client.signup.ISignup");
                    result = true;
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        private static final class SignupProxy implements ISignup {

            private IBinder remote;

            SignupProxy(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public final void startSignup(IAuthenticationListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.signup.ISignup");
                    // A null listener is sent as a null binder rather than failing here.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; otherwise the call
                    // returns once the transaction completes.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final boolean isSignedUp() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.signup.ISignup");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    // Both parcels are recycled in finally, after the result has been read, even
                    // when transact or readException throws.
                    data.recycle();
                }
            }
        }
    }

    void startSignup(IAuthenticationListener listener) throws RemoteException;

    boolean isSignedUp() throws RemoteException;
}
