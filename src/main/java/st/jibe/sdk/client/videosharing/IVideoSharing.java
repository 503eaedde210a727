/*
 * Defines the Binder contract for a video-sharing service and both ends of its wire protocol. A
 * caller gets an IVideoSharing from asInterface. In the same process that is the Stub object
 * itself; otherwise it is a VideoSharingProxy that packs each call into a Parcel, sends it under a
 * transaction code and unpacks the reply. On the receiving side, Stub.onTransact checks the
 * interface token, reads the arguments in the order the proxy wrote them, calls the abstract
 * method and writes the result back. The proxy and onTransact must agree on every code and on the
 * exact field order, or a call reaches the wrong method or reads the wrong bytes.
 */
package st.jibe.sdk.client.videosharing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import st.jibe.sdk.client.session.Media;

/**
 * Each method can throw RemoteException when the call crosses processes. An object result can come
 * back null, which the wire format marks with a 0 flag instead of the object's fields.
 */
public interface IVideoSharing extends IInterface {
    VideoSharingResult acceptVideoSharingSession(long sessionId, Media media) throws RemoteException;
    long[] getActiveSessions() throws RemoteException;
    Media[] getLocalMedia(long sessionId) throws RemoteException;
    Media[] getRemoteMedia(long sessionId) throws RemoteException;
    String getVideoSharingServiceProperty(String name) throws RemoteException;
    void setVideosharingObserver(IVideoSharingObserver observer) throws RemoteException;
    VideoSharingResult shareLiveVideo(String remoteUserId, Media media) throws RemoteException;
    VideoSharingResult terminateVideoSharingSession(long sessionId) throws RemoteException;
    VideoSharingResult updateVideoSharingSession(long sessionId, Media media) throws RemoteException;

    abstract class Stub extends Binder implements IVideoSharing {
        /**
         * onTransact and the proxy use these numbers as literals, not through the constants. Any
         * renumbering must therefore be made in the constant, in the switch case and in the
         * proxy's transact call.
         */
        static final int TRANSACTION_acceptVideoSharingSession = 5;
        static final int TRANSACTION_getActiveSessions = 1;
        static final int TRANSACTION_getLocalMedia = 2;
        static final int TRANSACTION_getRemoteMedia = 3;
        static final int TRANSACTION_getVideoSharingServiceProperty = 9;
        static final int TRANSACTION_setVideosharingObserver = 8;
        static final int TRANSACTION_shareLiveVideo = 4;
        static final int TRANSACTION_terminateVideoSharingSession = 7;
        static final int TRANSACTION_updateVideoSharingSession = 6;

        /**
         * Registers this object under the descriptor, so queryLocalInterface on it returns this
         * object. That is what lets asInterface skip the proxy for callers in the same process.
         */
        public Stub() {
            attachInterface(this, "st.jibe.sdk.client.videosharing.IVideoSharing");
        }

        /**
         * A null binder gives null. A binder from this process, whose local interface is an
         * IVideoSharing, is returned cast as it is. A remote binder has no local interface, so it
         * is wrapped in a new VideoSharingProxy.
         */
        public static IVideoSharing asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("st.jibe.sdk.client.videosharing.IVideoSharing");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IVideoSharing)) ? new VideoSharingProxy(binder) : (IVideoSharing) queryLocalInterface;
        }

        /**
         * The Stub is its own binder, whereas the proxy returns the remote binder it wraps.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first enforces the interface token, which throws if the caller wrote a
         * different descriptor. It then reads the arguments, calls the implementation and writes
         * writeNoException before any payload, so the proxy's readException finds a clean header.
         * Handled codes return true; unknown codes go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Starts null, so a 0 presence flag in cases 4 to 6 hands null to the implementation.
            Media media = null;
            long[] activeSessions;
            Media[] localMedia;
            Media[] remoteMedia;
            VideoSharingResult shareLiveVideo;
            VideoSharingResult updateVideoSharingSession;
            VideoSharingResult terminateVideoSharingSession;
            String videoSharingServiceProperty;
            switch (code) {
                case 1:
                    data.enforceInterface("st.jibe.sdk.client.videosharing.IVideoSharing");
                    activeSessions = getActiveSessions();
                    reply.writeNoException();
                    reply.writeLongArray(activeSessions);
                    return true;
                case 2:
                    data.enforceInterface("st.jibe.sdk.client.videosharing.IVideoSharing");
                    localMedia = getLocalMedia(data.readLong());
                    reply.writeNoException();
                    // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks these objects as return
                    // values rather than arguments.
                    reply.writeTypedArray(localMedia, 1);
                    return true;
                case 3:
                    data.enforceInterface("st.jibe.sdk.client.videosharing.IVideoSharing");
                    remoteMedia = getRemoteMedia(data.readLong());
                    reply.writeNoException();
                    reply.writeTypedArray(remoteMedia, 1);
                    return true;
                case 4:
                    data.enforceInterface("st.jibe.sdk.client.videosharing.IVideoSharing");
                    String remoteUserId = data.readString();
                    // The int is the presence flag the proxy writes. A non-zero value means a
                    // Media follows; 0 means the argument was null and no Media fields follow.
                    if (data.readInt() != 0) {
                        media = Media.CREATOR.createFromParcel(data);
                    }
                    shareLiveVideo = shareLiveVideo(remoteUserId, media);
                    reply.writeNoException();
                    // A null result is sent as a single 0 int. Otherwise a 1 is followed by the
                    // result's fields, and the proxy reads the same flag before deciding whether
                    // to rebuild a VideoSharingResult.
                    if (shareLiveVideo != null) {
                        reply.writeInt(1);
                        shareLiveVideo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 5:
                    data.enforceInterface("st.jibe.sdk.client.videosharing.IVideoSharing");
                    long acceptSessionId = data.readLong();
                    if (data.readInt() != 0) {
                        media = Media.CREATOR.createFromParcel(data);
                    }
                    // The shareLiveVideo local is reused only as a holder for the accept result.
                    shareLiveVideo = acceptVideoSharingSession(acceptSessionId, media);
                    reply.writeNoException();
                    if (shareLiveVideo != null) {
                        reply.writeInt(1);
                        shareLiveVideo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 6:
                    data.enforceInterface("st.jibe.sdk.client.videosharing.IVideoSharing");
                    long updateSessionId = data.readLong();
                    if (data.readInt() != 0) {
                        media = Media.CREATOR.createFromParcel(data);
                    }
                    updateVideoSharingSession = updateVideoSharingSession(updateSessionId, media);
                    reply.writeNoException();
                    if (updateVideoSharingSession != null) {
                        reply.writeInt(1);
                        updateVideoSharingSession.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 7:
                    data.enforceInterface("st.jibe.sdk.client.videosharing.IVideoSharing");
                    terminateVideoSharingSession = terminateVideoSharingSession(data.readLong());
                    reply.writeNoException();
                    if (terminateVideoSharingSession != null) {
                        reply.writeInt(1);
                        terminateVideoSharingSession.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 8:
                    data.enforceInterface("st.jibe.sdk.client.videosharing.IVideoSharing");
                    // A null binder becomes a null observer through asInterface. A binder from
                    // another process is wrapped in an observer proxy, so later callbacks travel
                    // back across Binder.
                    setVideosharingObserver(IVideoSharingObserver.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface("st.jibe.sdk.client.videosharing.IVideoSharing");
                    videoSharingServiceProperty = getVideoSharingServiceProperty(data.readString());
                    reply.writeNoException();
                    reply.writeString(videoSharingServiceProperty);
                    return true;
                // Binder's interface-descriptor query code (INTERFACE_TRANSACTION). It answers
                // with the descriptor and, unlike the other cases, checks no token.
                case 1598968902:
                    reply.writeString("st.jibe.sdk.client.videosharing.IVideoSharing");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class VideoSharingProxy implements IVideoSharing {
            private IBinder binder;

            VideoSharingProxy(IBinder remote) {
                this.binder = remote;
            }

            public final IBinder asBinder() {
                return this.binder;
            }

            public final long[] getActiveSessions() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.videosharing.IVideoSharing");
                    this.binder.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote in place of writeNoException.
                    // It must run before the payload is read, because the payload follows that
                    // header.
                    reply.readException();
                    // A null array written by the service comes back here as null rather than as
                    // an empty array.
                    long[] createLongArray = reply.createLongArray();
                    return createLongArray;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final Media[] getLocalMedia(long sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.videosharing.IVideoSharing");
                    data.writeLong(sessionId);
                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                    // Rebuilds each element with Media.CREATOR; a null array sent by onTransact
                    // yields null.
                    Media[] mediaArr = reply.createTypedArray(Media.CREATOR);
                    return mediaArr;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final Media[] getRemoteMedia(long sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.videosharing.IVideoSharing");
                    data.writeLong(sessionId);
                    this.binder.transact(3, data, reply, 0);
                    reply.readException();
                    Media[] mediaArr = reply.createTypedArray(Media.CREATOR);
                    return mediaArr;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final VideoSharingResult shareLiveVideo(String remoteUserId, Media media) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.videosharing.IVideoSharing");
                    data.writeString(remoteUserId);
                    // Mirrors the presence flag onTransact reads: a 1 followed by the Media
                    // fields, or only a 0 for null.
                    if (media != null) {
                        data.writeInt(1);
                        // Flags 0 because this Media is an argument, not a return value.
                        media.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.binder.transact(4, data, reply, 0);
                    reply.readException();
                    // Reads the 1/0 flag written by onTransact; a 0 yields null, so callers can
                    // receive a null result.
                    VideoSharingResult videoSharingResult = reply.readInt() != 0 ? VideoSharingResult.CREATOR.createFromParcel(reply) : null;
                    return videoSharingResult;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final VideoSharingResult acceptVideoSharingSession(long sessionId, Media media) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.videosharing.IVideoSharing");
                    data.writeLong(sessionId);
                    if (media != null) {
                        data.writeInt(1);
                        media.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.binder.transact(5, data, reply, 0);
                    reply.readException();
                    VideoSharingResult videoSharingResult = reply.readInt() != 0 ? VideoSharingResult.CREATOR.createFromParcel(reply) : null;
                    return videoSharingResult;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final VideoSharingResult updateVideoSharingSession(long sessionId, Media media) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.videosharing.IVideoSharing");
                    data.writeLong(sessionId);
                    if (media != null) {
                        data.writeInt(1);
                        media.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.binder.transact(6, data, reply, 0);
                    reply.readException();
                    VideoSharingResult videoSharingResult = reply.readInt() != 0 ? VideoSharingResult.CREATOR.createFromParcel(reply) : null;
                    return videoSharingResult;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final VideoSharingResult terminateVideoSharingSession(long sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.videosharing.IVideoSharing");
                    data.writeLong(sessionId);
                    this.binder.transact(7, data, reply, 0);
                    reply.readException();
                    VideoSharingResult videoSharingResult = reply.readInt() != 0 ? VideoSharingResult.CREATOR.createFromParcel(reply) : null;
                    return videoSharingResult;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void setVideosharingObserver(IVideoSharingObserver observer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.videosharing.IVideoSharing");
                    // Sends the observer's binder, or null. The service side turns it back into an
                    // observer with asInterface.
                    data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    this.binder.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final String getVideoSharingServiceProperty(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("st.jibe.sdk.client.videosharing.IVideoSharing");
                    data.writeString(name);
                    this.binder.transact(9, data, reply, 0);
                    reply.readException();
                    String readString = reply.readString();
                    return readString;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
