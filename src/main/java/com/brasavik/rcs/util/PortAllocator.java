/*
 * Hands out RTP and RTCP port pairs. Each search starts just past the last pair given, and wraps
 * to 10000 when nothing is free above.
 */
package com.brasavik.rcs.util;

/**
 * Hands out RTP ports for media sessions, moving on after each one so that two sessions set up
 * at once do not get the same port before either has bound it.
 */
public final class PortAllocator {

	private static final int FIRST_PORT = 10000;

	private static int next = FIRST_PORT;

	private PortAllocator() {
	}

	/**
	 * @return a free even UDP port whose next port is free too
	 */
	public static synchronized int getFreePort() {
		int port = NetworkUtils.getFreePort(next);
		if (port < 0) {
			// Wraps once to FIRST_PORT; -1 comes back only when no pair is free from there either.
			port = NetworkUtils.getFreePort(FIRST_PORT);
		}
		// e.g. handing out 10000 sets next to 10002, past its RTCP port 10001; after a failure the
		// search restarts at FIRST_PORT.
		next = port < 0 ? FIRST_PORT : port + 2;
		return port;
	}
}
