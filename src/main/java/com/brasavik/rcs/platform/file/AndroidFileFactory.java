/*
 * Android FileFactory that opens named files in the app's private files directory, using the
 * context AndroidPlatform keeps. Every method dereferences that context, so a call before
 * AndroidPlatform.init throws NullPointerException.
 */
package com.brasavik.rcs.platform.file;

import android.content.Context;

import com.brasavik.rcs.platform.AndroidPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files in the application's private storage.
 */
public class AndroidFileFactory extends FileFactory {

	/**
	 * @return the application's directory on the external storage, or its private files
	 *         directory when there is no external storage
	 */
	public static File getRootDirectory() {
		Context context = AndroidPlatform.getContext();
		// getExternalFilesDir returns null when external storage is not mounted, hence the
		// fallback below.
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	@Override
	public final InputStream openFileInputStream(String name) {
		try {
			return AndroidPlatform.getContext().openFileInput(name);
		} catch (IOException e) {
			// A missing or unreadable file becomes null instead of an exception, so callers must
			// test the result.
			return null;
		}
	}

	@Override
	public final OutputStream openFileOutputStream(String name) {
		try {
			// MODE_PRIVATE replaces any existing file of that name instead of appending to it.
			return AndroidPlatform.getContext().openFileOutput(name, Context.MODE_PRIVATE);
		} catch (IOException e) {
			return null;
		}
	}
}
