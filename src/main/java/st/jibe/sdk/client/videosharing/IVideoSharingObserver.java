/*
 * Defines the callback contract the service uses to push events to a client, with the same Stub
 * and proxy split as the service interface. The client extends Stub and hands it to the service.
 * The service reaches it through a proxy that parcels the Event, sends transaction 1 and turns the
 * int reply back into a boolean.
 */
package st.jibe.sdk.client.videosharing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import st.jibe.sdk.client.events.Event;

public interface IVideoSharingObserver extends IInterface {
    boolean videoSharingEvent(Event event) throws RemoteException;

    abstract class Stub extends Binder implements IVideoSharingObserver {
        static final int TRANSACTION_videoSharingEvent = 1;

        public Stub() {
            attachInterface(this, "st.jibe.sdk.client.videosharing.IVideoSharingObserver");
        }

        /**
         * Same lookup as on the service side. In the same process the local object is returned;
         * otherwise the binder is wrapped in a proxy. A null binder stays null.
         */
        public static IVideoSharingObserver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("st.jibe.sdk.client.videosharing.IVideoSharingObserver");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IVideoSharingObserver)) ? new VideoSharingObserverProxy(binder) : (IVideoSharingObserver) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("st.jibe.sdk.client.videosharing.IVideoSharingObserver");
                    // A 0 presence flag delivers a null event to the implementation, which must
                    // cope with it.
                    boolean handled = videoSharingEvent(data.readInt() != 0 ? Event.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(handled ? 1 : 0);
                    return true;
                case 1598968902:
                    reply.writeString("st.jibe.sdk.client.videosharing.IVideoSharingObserver");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class VideoSharingObserverProxy implements IVideoSharingObserver {
            private IBinder binder;

            VideoSharingObserverProxy(IBinder remote) {
                this.binder = remote;
            }

            public final IBinder asBinder() {
                return this.binder;
            }

            public final boolean videoSharingEvent(Event event) throws RemoteException {
                // Starts true and is cleared only on a 0 reply, so any non-zero int reads as true.
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.videosharing.IVideoSharingObserver");
                    if (event != null) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.binder.transact(1, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
