/*
 * Abstract holder of the one process-wide FileFactory. loadFactory creates an instance by
 * reflection and getFactory hands it out, both under the class lock. AndroidPlatform.init loads
 * the Android one only while getFactory still returns null.
 */
package com.brasavik.rcs.platform.file;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the core's private files. The platform loads its implementation by class name.
 */
public abstract class FileFactory {

	/**
	 * Null until the first loadFactory, then replaced on every later call.
	 */
	private static FileFactory factory;

	/**
	 * @param className a FileFactory subclass with a public no-argument constructor
	 * @throws IllegalArgumentException when the class cannot be loaded or created
	 */
	public static synchronized void loadFactory(String className) {
		try {
			factory = (FileFactory) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			// ClassCastException is caught too, so a class that is not a FileFactory fails the
			// same way as a missing class.
			throw new IllegalArgumentException("Can't load file factory " + className, e);
		}
	}

	/**
	 * @return the loaded factory, or null when none is loaded
	 */
	public static synchronized FileFactory getFactory() {
		return factory;
	}

	/**
	 * @return the stream, or null when the file does not exist or can't be read
	 */
	public abstract InputStream openFileInputStream(String name);

	/**
	 * @return the stream, or null when the file can't be written
	 */
	public abstract OutputStream openFileOutputStream(String name);
}
