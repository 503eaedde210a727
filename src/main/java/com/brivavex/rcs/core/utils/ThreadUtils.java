/*
 * Creates unstarted threads named after the class of the task they run.
 */
package com.brivavex.rcs.core.utils;

/**
 * Thread helpers.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * @return a thread, not started, that runs the task under the task's class name
	 */
	public static Thread newThread(Runnable task) {
		return new Thread(task, task.getClass().getName());
	}
}
