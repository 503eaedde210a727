/*
 * Stand-in for com.netcompss.ffmpeg4android.IFfmpgefRemoteServiceBridge of ffmpeg4android, the
 * remote interface of its transcoding service, which no registry serves. Written as an AIDL
 * interface would be, with the two calls the app makes and the Stub it binds through.
 */
package com.netcompss.ffmpeg4android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFfmpgefRemoteServiceBridge extends IInterface {

    /**
     * Starts an ffmpeg run with the given command line; its progress goes to the log file.
     */
    void runTranscoding(String[] command) throws RemoteException;

    /**
     * Stops the running transcoding.
     */
    void fexit() throws RemoteException;

    abstract class Stub extends Binder implements IFfmpgefRemoteServiceBridge {

        private static final String DESCRIPTOR = "com.netcompss.ffmpeg4android.IFfmpgefRemoteServiceBridge";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only the in-process binder is supported: the stand-in service runs in the app's process.
         */
        public static IFfmpgefRemoteServiceBridge asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Generated AIDL code would wrap a remote binder in a proxy instead of giving null.
            return local instanceof IFfmpgefRemoteServiceBridge ? (IFfmpgefRemoteServiceBridge) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
