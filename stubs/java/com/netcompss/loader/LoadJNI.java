/*
 * Stand-in for com.netcompss.loader.LoadJNI of ffmpeg4android, the native ffmpeg bridge, which no
 * registry serves. Plain stand-in of a native bridge: only the member the app calls is here, a()
 * (name as the app calls it), the path of the "vk" log the transcoder writes and the app reads for
 * progress.
 */
package com.netcompss.loader;

import java.io.File;

public final class LoadJNI {

    private LoadJNI() {
    }

    /**
     * Path of the transcoder's log file.
     */
    public static String a() {
        return new File(System.getProperty("java.io.tmpdir"), "vk.log").getPath();
    }
}
