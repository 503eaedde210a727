/*
 * Reads and writes named int, long and boolean values in one private SharedPreferences file,
 * through the context from AndroidPlatform. Writes use apply, so they reach the in-memory
 * preferences at once and the disk later. A read right after a write therefore sees the new value.
 */
package com.brasavik.rcs.platform.registry;

import android.content.Context;
import android.content.SharedPreferences;

import com.brasavik.rcs.platform.AndroidPlatform;

/**
 * Small persistent values of the core, kept in the application's shared preferences. A value
 * never written reads as 0 or false.
 */
public class AndroidRegistryFactory {

	private static final String REGISTRY = "registry";

	/**
	 * Fetched on each call; Android hands back the same cached instance for one name, so the file
	 * is not reloaded.
	 */
	private SharedPreferences getPreferences() {
		return AndroidPlatform.getContext().getSharedPreferences(REGISTRY, Context.MODE_PRIVATE);
	}

	public int readInteger(String key) {
		return getPreferences().getInt(key, 0);
	}

	public void writeInteger(String key, Integer value) {
		getPreferences().edit().putInt(key, value).apply();
	}

	public long readLong(String key) {
		return getPreferences().getLong(key, 0L);
	}

	public void writeLong(String key, Long value) {
		getPreferences().edit().putLong(key, value).apply();
	}

	public boolean readBoolean(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public void writeBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}
}
