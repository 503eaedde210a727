/*
 * Caches the charger state and battery fraction from ACTION_BATTERY_CHANGED broadcasts so other
 * code can query them synchronously. The receiver's writes and the reads in isPowerSufficient
 * share the class lock.
 */
package st.jibe.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import st.jibe.sdk.SdkConfig;

public class BatteryMonitor {
	
	private static boolean plugged;
	/**
	 * Fraction of full charge, level divided by scale: a level of 45 with a scale of 100 gives
	 * 0.45. It stays 0 until the first broadcast arrives.
	 */
	private static float batteryLevel;

	private BatteryMonitor() {
	}
	
	private static final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		public final void onReceive(Context context, Intent intent) {
			synchronized (BatteryMonitor.class) {
				BatteryMonitor.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) > 0;
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				// A missing or zero scale keeps the previous level instead of dividing by zero.
				if (scale > 0) {
					BatteryMonitor.batteryLevel = (float) level / scale;
				}
			}
		}
	};
	
	public static void register(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(batteryReceiver, filter);
	}
	
	public static void unregister (Context context) {
		context.unregisterReceiver(batteryReceiver);
	}
	
	public static synchronized boolean isPowerSufficient() {
		return BatteryMonitor.plugged || BatteryMonitor.batteryLevel > SdkConfig.getLowBatteryPercentage();
	}
}
