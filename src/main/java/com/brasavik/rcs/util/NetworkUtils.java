/*
 * Finds an RTP and RTCP UDP port pair by briefly binding and closing a socket on each candidate
 * port.
 */
package com.brasavik.rcs.util;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * Network helpers.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * Finds an even UDP port, from start upward, that is free together with the odd port after
	 * it: RTP takes the even one and RTCP the next (RFC 3550, section 11).
	 *
	 * @return the port, or -1 when none is free up to 65534
	 */
	public static int getFreePort(int start) {
		// start + (start & 1) rounds an odd start up, e.g. 10001 gives 10002. The bound keeps port
		// + 1 at most 65535.
		for (int port = start + (start & 1); port < 65535; port += 2) {
			if (isFree(port) && isFree(port + 1)) {
				return port;
			}
		}
		return -1;
	}

	private static boolean isFree(int port) {
		try {
			new DatagramSocket(port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
