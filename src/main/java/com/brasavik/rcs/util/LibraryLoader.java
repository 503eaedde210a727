/*
 * Loads a native library by short name. It tries the app's own native library directory by full
 * path first, then falls back to the system library path.
 */
package com.brasavik.rcs.util;

import android.content.Context;

import java.io.File;

/**
 * Loads the native libraries of the media engine.
 * 
 */
public final class LibraryLoader {

    /**
     * Loads a native library by its short name, e.g. "srtp" for libsrtp.so. The copy in the
     * application's own native library folder is taken when there is one, otherwise the library
     * is looked up on the system library path.
     * 
     * @param context Application context
     * @param name Short name of the library
     * @throws UnsatisfiedLinkError if the library cannot be found or loaded
     */
    public static void loadLibrary(Context context, String name) {
        String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        if (nativeDir != null) {
            File library = new File(nativeDir, System.mapLibraryName(name));
            // The file is tested first, so a missing copy falls through to System.loadLibrary
            // instead of failing in System.load.
            if (library.isFile()) {
                System.load(library.getAbsolutePath());
                return;
            }
        }
        // Also reached when nativeLibraryDir is null; an UnsatisfiedLinkError from here goes to
        // the caller.
        System.loadLibrary(name);
    }
}
