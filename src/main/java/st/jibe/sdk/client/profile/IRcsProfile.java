/*
 * Defines a two-call Binder contract for reading RCS profile values by numeric id and asking
 * whether the IMS module is initialized. Stub is the service-side base: onTransact unpacks each
 * call, runs the subclass's implementation and writes the reply. asInterface gives callers either
 * the in-process Stub itself or a proxy that packs the same calls into Parcels. Both sides must
 * agree on the transaction codes and the Parcel layout. A request carries the interface token,
 * then the arguments; a reply carries an exception header, then the payload.
 */
package st.jibe.sdk.client.profile;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for the RCS profile service.
 */
public interface IRcsProfile extends IInterface {

    RcsProfileServiceResult getValue(int id) throws RemoteException;

    boolean isImsModuleInitialized() throws RemoteException;

    abstract class Stub extends Binder implements IRcsProfile {

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, and proxy and stub share these
         * constants. A new method needs the next free code on both sides.
         */
        static final int TRANSACTION_getValue = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isImsModuleInitialized = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under the canonical interface name, so queryLocalInterface in
            // the same process returns it and asInterface can skip the proxy.
            this.attachInterface(this, IRcsProfile.class.getCanonicalName());
        }

        /**
         * Cast an IBinder object into an st.jibe.sdk.client.profile.IRcsProfile interface,
         * generating a proxy if needed.
         *
         * @param obj the IBinder obj
         * @return the proxy
         */
        public static IRcsProfile asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the Stub itself when the binder lives in this process; otherwise this is
            // null and the remote binder is wrapped in a proxy.
            IInterface local = obj.queryLocalInterface(IRcsProfile.class.getCanonicalName());
            return local instanceof IRcsProfile ? (IRcsProfile) local
                    : new RcsProfileProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean success;
            switch (code) {
                case TRANSACTION_getValue:
                    // Checks the token the proxy wrote with writeInterfaceToken before any
                    // argument is read, so a caller speaking another interface is refused.
                    data.enforceInterface(IRcsProfile.class.getCanonicalName());
                    RcsProfileServiceResult result = this.getValue(data.readInt());
                    reply.writeNoException();
                    // An int flag tells the proxy whether a result follows: 1 then the result's
                    // fields, or 0 for a null result, which the proxy turns back into null.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    success = true;
                    break;
                case TRANSACTION_isImsModuleInitialized:
                    data.enforceInterface(IRcsProfile.class.getCanonicalName());
                    boolean result1 = this.isImsModuleInitialized();
                    reply.writeNoException();
                    // The boolean travels as an int; the proxy treats any non-zero value as true.
                    reply.writeInt(result1 ? 1 : 0);
                    success = true;
                    break;
                case INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query with the interface name, the same
                    // string used for the token checks.
                    reply.writeString(IRcsProfile.class.getCanonicalName());
                    success = true;
                    break;
                default:
                    // Unknown codes go to Binder's own handling, which decides the return value.
                    success = super.onTransact(code, data, reply, flags);
            }

            return success;
        }

        private static final class RcsProfileProxy implements IRcsProfile {
            RcsProfileProxy(IBinder remote) {
                this.binder = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.binder;
            }

            @Override
            public final RcsProfileServiceResult getValue(int id) throws RemoteException {
                // Both Parcels come from the platform pool and are recycled in the finally block,
                // whether transact or readException throws or not.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IRcsProfile.class.getCanonicalName());
                    data.writeInt(id);
                    this.binder.transact(TRANSACTION_getValue, data, reply, 0);
                    // Rethrows any exception the service wrote in place of writeNoException, so it
                    // must run before the payload is read.
                    reply.readException();
                    return reply.readInt() != 0 ? RcsProfileServiceResult.CREATOR
                            .createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isImsModuleInitialized() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean value;
                try {
                    data.writeInterfaceToken(IRcsProfile.class.getCanonicalName());
                    this.binder.transact(TRANSACTION_isImsModuleInitialized, data, reply, 0);
                    reply.readException();
                    value = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return value;
            }

            /**
             * The remote binder every proxy call is sent through; asBinder returns it as well.
             */
            private IBinder binder;
        }
    }
}
