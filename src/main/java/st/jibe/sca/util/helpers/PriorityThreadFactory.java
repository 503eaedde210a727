/*
 * Creates threads that first drop themselves to Android background priority and then run the given
 * task; the single-argument call affects only the calling thread.
 */
package st.jibe.sca.util.helpers;

import java.util.concurrent.ThreadFactory;

public final class PriorityThreadFactory implements ThreadFactory {

	@Override
	public final Thread newThread(final Runnable runnable) {
		final Runnable r  = new Runnable() {

			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				runnable.run();
			}
		};
		return new Thread(r);
	}
}
