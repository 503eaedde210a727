/*
 * Appends each SIP message passed to logIncoming or logOutgoing to a per-day text file, but only
 * if the indicator directory exists under the platform root directory when the class loads. Each
 * entry is a millisecond timestamp, a direction banner, the message content and a blank line. The
 * shared calendar and formatters are locked while in use because SimpleDateFormat and Calendar are
 * not thread-safe.
 */
package com.brasavik.rcs.logging;

import com.brivavex.rcs.core.sip.message.Message;
import com.brasavik.rcs.platform.file.AndroidFileFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Logger for SIP messages
 *
 */
public final class SipMessageLogger {

	private static DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static Calendar calendar = Calendar.getInstance();

	private static boolean enabled;
	private static File logDir;
	
	// Logging is enabled only when the JibeSipLogging directory exists
	static {
		// The check runs once, so logging stays off for the life of the process if the directory
		// is absent or resolving the root directory throws.
		try {
			enabled = isLoggingEnabled();
			logDir = new File(AndroidFileFactory.getRootDirectory() , "JibeSipLogging");
		} catch (Exception e) {
			enabled = false;
		}
	}
	
	public static void logIncoming(Message message){
		if (!enabled) {
			return;
		}

		writeToLog(" <<<<<<<<<<<<<<<<<<<< INCOMING <<<<<<<<<<<<<<<<<<<<\r\n\r\n", message);
	}

	public static void logOutgoing(Message message){
		if (!enabled) {
			return;
		}

		writeToLog(" >>>>>>>>>>>>>>>>>>>> OUTGOING >>>>>>>>>>>>>>>>>>>>\r\n\r\n", message);
	}
	
	private static void writeToLog(String label, Message message){
		FileOutputStream logStream = null;
		File logFile = getLogFile();

		try {
			// Append mode lets entries from the same day accumulate in one file; write failures
			// are ignored, and the stream is closed in the finally block.
			logStream = new FileOutputStream(logFile, true);
			final String stack;
			synchronized (calendar){
				calendar.setTimeInMillis(System.currentTimeMillis());
				synchronized(timeFormat) {
					stack = timeFormat.format(calendar.getTime()) + label;
				}
			} final StringBuilder builder = new StringBuilder();
			builder.append(stack);
			builder.append(message.getContent());
			builder.append("\r\n\r\n");
			logStream.write(builder.toString().getBytes());
		} catch (IOException ignored) {
		} finally {
			if (logStream != null) {
				try {
					logStream.close();
				} catch (IOException ignored) {}
			}
		}
	}
	
	private static boolean isLoggingEnabled() {
		File indicatorFile = new File(AndroidFileFactory.getRootDirectory(), "JibeSipLogging");
		return indicatorFile.exists();
	}

	private static File getLogFile() {
		File logFile;
		synchronized(dateFormat) {
			// The file name is the formatted date plus ".txt", inside the indicator directory.
			logFile = new File(logDir, dateFormat.format(calendar.getTime()) + ".txt");
		}
		return logFile;
	}
}
