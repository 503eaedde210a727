/*
 * Creates an unstarted thread, named after the task's class, whose context class loader is the
 * given context's, for code that loads classes through that loader.
 */
package com.brivavex.rcs.core.utils;

import android.content.Context;

/**
 * A thread that runs a task with the class loader of an application context, so that the task
 * finds the application's classes.
 */
public class ContextThread extends Thread {

	public ContextThread(Context context, Runnable task) {
		super(task, task.getClass().getName());
		setContextClassLoader(context.getClassLoader());
	}
}
