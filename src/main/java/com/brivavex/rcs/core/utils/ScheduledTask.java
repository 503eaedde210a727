/*
 * Wraps a Runnable in a thread named after the Runnable's class and catches any RuntimeException
 * it throws; Errors still propagate.
 */
package com.brivavex.rcs.core.utils;

import android.util.Log;

/**
 * A thread for a task run by a TaskScheduler: an exception thrown by the task is logged and ends
 * the thread, instead of reaching the default handler.
 */
public class ScheduledTask extends Thread {

	private static final String TAG = ScheduledTask.class.getSimpleName();

	private final Runnable task;

	/**
	 * The task is kept in a field rather than passed to Thread, so that the overridden run can
	 * guard the call.
	 */
	private ScheduledTask(Runnable task) {
		super(task.getClass().getName());
		this.task = task;
	}

	public static ScheduledTask wrap(Runnable task) {
		return new ScheduledTask(task);
	}

	@Override
	public final void run() {
		try {
			task.run();
		} catch (RuntimeException e) {
			Log.e(TAG, "Scheduled task failed", e);
		}
	}
}
