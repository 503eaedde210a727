/*
 * Reacts to low-battery and power-connected broadcasts by asking the RCS controller to stop or
 * resume the IMS module. register installs one shared static instance for both actions, and
 * unregister must be given a context on which that instance was registered. Whether power is
 * sufficient is read from BatteryMonitor, which must itself be registered for its readings to be
 * current.
 */
package st.jibe.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brivavex.rcs.core.TerminationReason;

import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.rcs.RcsSdkController;
import st.jibe.sdk.service.ServiceEngines;

public class BatteryConditionReceiver extends BroadcastReceiver {
	
	private static final String LOG_TAG = BatteryConditionReceiver.class.getCanonicalName();
    private static final BatteryConditionReceiver INSTANCE = new BatteryConditionReceiver();
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each lookup can yield null while the engines are not running, and the broadcast is then
		// dropped.
		ServiceEngines serviceEngines = ServiceEngines.getInstance();
		if (serviceEngines == null) {
			return;
		}
		RcsEngine engine = serviceEngines.getRcsEngine();
		if (engine == null) {
			return;
		}
		RcsSdkController rcsSdkController = engine.getRcsServiceController();
		if (rcsSdkController == null) {
			return;
		}
		// A low-battery broadcast while BatteryMonitor still reports enough power falls through to
		// scheduleUpdate, as does every other action.
		if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction()) && !BatteryMonitor.isPowerSufficient()) {
			Log.w(LOG_TAG, "Low device battery detected, attempting to stop IMS module");
			rcsSdkController.scheduleTermination(TerminationReason.LOW_BATTERY);
		} else {
			Log.w(LOG_TAG, "Power connected, attempting to start IMS module");
			rcsSdkController.scheduleUpdate();
		}
	}
	
	public static void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		context.registerReceiver(INSTANCE, filter);
	}
	
	public static void unregister(Context context) {
		context.unregisterReceiver(INSTANCE);
	}
}
