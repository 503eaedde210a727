/*
 * Schedules unstarted threads on a single daemon Timer, created on first use, and tracks each
 * pending start in a set guarded by the scheduler's monitor. A start and cancel() race on that
 * set, and whichever removes the entry first wins, so a thread whose entry cancel() clears first
 * is never started.
 */
package com.brivavex.rcs.core.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts threads after a delay in seconds. It is scheduled while a thread waits to be started;
 * cancel() drops every waiting thread.
 */
public class TaskScheduler {

	private Timer timer;

	private final Set<TimerTask> pending = new HashSet<TimerTask>();

	/**
	 * @param thread a thread not yet started
	 * @param delay seconds
	 */
	public synchronized void schedule(Thread thread, long delay) {
		if (timer == null) {
			timer = new Timer("TaskScheduler", true);
		}
		TimerTask task = new StartTask(thread);
		pending.add(task);
		// A negative delay starts the thread at once; seconds are turned into milliseconds, so a
		// delay of 3 gives 3000.
		timer.schedule(task, Math.max(0, delay) * 1000L);
	}

	/**
	 * Schedules a thread that acts when something awaited has not come in time; cancel() drops it
	 * like any other.
	 */
	public synchronized void scheduleTimeout(Thread thread, long delay) {
		schedule(thread, delay);
	}

	public synchronized void cancel() {
		for (TimerTask task : pending) {
			task.cancel();
		}
		pending.clear();
	}

	public synchronized boolean isScheduled() {
		return !pending.isEmpty();
	}

	private final class StartTask extends TimerTask {

		private final Thread thread;

		StartTask(Thread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			synchronized (TaskScheduler.this) {
				// A missing entry means cancel() cleared it first; the thread is started after the
				// lock is released.
				if (!pending.remove(this)) {
					return;
				}
			}
			thread.start();
		}
	}
}
