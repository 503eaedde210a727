package com.brasavik.rcs.logging;

import android.util.Log;

/**
 * Platform logger.
 *
 */
public final class Logger {
	
	/**
	 * Prefix to be used in all the logger messages (facilitates filtering)
	 */
	private static String prefix = "[RCS]";

	/**
	 * Whether internal logging is enabled
	 */
	private static boolean enabled = true;

	
	/**
	 * Logger tag
	 */
	private final String tag;


	private Logger(String tag) {
		// Only the last segment of a dotted name is kept: "com.brasavik.rcs.util.PhoneUtils"
		// gives "[RCS] PhoneUtils". The prefix is read here, so setPrefix only affects loggers
		// created afterwards.
		final int i = tag.lastIndexOf('.');
        if (i != -1) {
            this.tag = prefix + " " + tag.substring(i + 1);
        } else {
            this.tag = prefix + " " + tag;
        }
	}

	/**
	 * Log debug (nothing is written)
	 */
	public final void debug() {
		if (enabled) {
			// Debug output is not written
		}
	}

	/**
	 * @return true while internal logging is enabled
	 */
	public final boolean isActivated() {
		return enabled;
	}

	/**
	 * Log trace (nothing is written)
	 */
	public final void trace() {
		if (enabled) {
			// Trace output is not written
		}
	}
	/**
	 * Log a warning
	 * @param arg details about the warning
	 */
	public final void warn(String arg) {
		if (enabled) {
			Log.w(tag, arg);
		}
	}

	/**
	 * Log an error
	 * @param arg details about the error
	 */
	public final void error(String arg) {
		if (enabled) {
			Log.e(tag, arg);
		}
	}

	/**
	 * Log an error with its exception
	 * @param message details about the error
	 * @param e the exception
	 */
	public final void logError(String message, Exception e) {
		if (enabled) {
			// String.valueOf turns a null message into the text "null".
			Log.e(tag, String.valueOf(message), e);
		}
	}

	/**
	 * Sets a global prefix to be used in all the logger messages. The default prefix is "[RCS]".
	 * @param prefix the global prefix
	 */
	public static void setPrefix(String prefix){
		Logger.prefix = prefix;
	}

	/**
	 * Retrieves a logger for a given class. The logger tag is generated automatically based on the class name
	 * @param cls class name
	 * @return Logger
	 */
	public static Logger forClass(String cls) {
		return new Logger(cls);
	}
}
