/*
 * Keeps the Android context the core needs and makes sure the file and network factories are
 * loaded. init must run before AndroidFileFactory, FileStorage or the registry ask for the
 * context. Both methods lock the class, so a context set on one thread is seen by the others.
 */
package com.brasavik.rcs.platform;

import android.content.Context;

import com.brasavik.rcs.platform.file.AndroidFileFactory;
import com.brasavik.rcs.platform.file.FileFactory;
import com.brasavik.rcs.platform.network.AndroidNetworkFactory;
import com.brasavik.rcs.platform.network.NetworkFactory;

/**
 * The Android side of the core: the application context, and the Android file and network
 * factories loaded by class name.
 */
public final class AndroidPlatform {

	private static Context context;

	private AndroidPlatform() {
	}

	/**
	 * Keeps the application context and loads the Android factories that are not loaded yet.
	 */
	public static synchronized void init(Context ctx) {
		// The application context outlives any activity or service passed in, so keeping it holds
		// on to neither. ctx itself is kept only when it has no application context.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// A factory loaded earlier is kept, so repeated init calls never load a second one.
		if (FileFactory.getFactory() == null) {
			FileFactory.loadFactory(AndroidFileFactory.class.getName());
		}
		if (NetworkFactory.getFactory() == null) {
			NetworkFactory.loadFactory(AndroidNetworkFactory.class.getName());
		}
	}

	/**
	 * @return the application context, or null before init
	 */
	public static synchronized Context getContext() {
		return context;
	}
}
