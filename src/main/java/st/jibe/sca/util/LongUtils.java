/*
 * Compares two longs, returning 1, -1 or 0.
 */
package st.jibe.sca.util;

public final class LongUtils {

	public static int compareLongs(long x, long y) {
		return (x > y) ? 1 : ((y > x) ? -1 : 0);
	}

}
