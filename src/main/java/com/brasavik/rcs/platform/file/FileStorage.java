/*
 * Singleton that turns Android storage locations into absolute path strings for the core. The root
 * comes from AndroidFileFactory (external app directory, or private files directory), and the
 * cache directory comes from the context. Logs and files are subdirectories of the root, while
 * images and videos go to the shared public directories. Paths are computed on each call and
 * nothing here creates the logs or files subdirectory. Every method except the image and video
 * ones needs AndroidPlatform.init first.
 */
package com.brasavik.rcs.platform.file;

import android.os.Environment;

import com.brasavik.rcs.platform.AndroidPlatform;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The directories where the core keeps its data, logs and received files.
 */
public final class FileStorage {

	private static final FileStorage INSTANCE = new FileStorage();

	private FileStorage() {
	}

	public static FileStorage getInstance() {
		return INSTANCE;
	}

	public String getRootDirectory() {
		return AndroidFileFactory.getRootDirectory().getAbsolutePath();
	}

	public String getCacheDirectory() {
		return AndroidPlatform.getContext().getCacheDir().getAbsolutePath();
	}

	public String getLogDirectory() {
		return new File(getRootDirectory(), "logs").getAbsolutePath();
	}

	/**
	 * Received images go to the shared pictures directory, which may not be writable.
	 */
	public String getImageDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	/**
	 * Received videos go to the shared movies directory, which may not be writable.
	 */
	public String getVideoDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
	}

	public String getFileDirectory() {
		return new File(getRootDirectory(), "files").getAbsolutePath();
	}

	/**
	 * @return bytes that can still be written where received files are stored
	 */
	public long getFreeSpace() {
		// Measures the root, so it covers the logs and files subdirectories but not the shared
		// pictures or movies directories that images and videos use.
		return AndroidFileFactory.getRootDirectory().getUsableSpace();
	}

	/**
	 * @throws FileNotFoundException when there is no readable file at that path
	 */
	public FileDescription getFileDescription(String path) throws FileNotFoundException {
		File file = new File(path);
		// A missing path, a directory and a file without read permission all give
		// FileNotFoundException.
		if (!file.isFile() || !file.canRead()) {
			throw new FileNotFoundException(path);
		}
		// The path is made absolute now, so a relative path is resolved against the current
		// working directory at this call.
		return new FileDescription(file.getAbsolutePath(), file.getName(), file.length());
	}
}
