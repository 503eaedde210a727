/*
 * Stand-in for com.netcompss.ffmpeg4android.FFMpegRemoteServiceBridge of ffmpeg4android, the
 * service around the native ffmpeg bridge, which no registry serves. Plain stand-in of a native
 * bridge: there is no ffmpeg on this host, so every run ends at once, and the log says so with the
 * error line the app looks for ("ffmpeg4android: 1").
 */
package com.netcompss.ffmpeg4android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.netcompss.loader.LoadJNI;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class FFMpegRemoteServiceBridge extends Service {

    private final IFfmpgefRemoteServiceBridge.Stub binder = new IFfmpgefRemoteServiceBridge.Stub() {
        @Override
        public void runTranscoding(String[] command) throws RemoteException {
            try (Writer log = new FileWriter(LoadJNI.a(), false)) {
                log.write("ffmpeg4android: 1 (no ffmpeg on this host)\n");
            } catch (IOException e) {
                throw new RemoteException(e.getMessage());
            }
        }

        @Override
        public void fexit() {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
