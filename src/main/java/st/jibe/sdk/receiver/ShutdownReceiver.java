/*
 * Shuts the RCS engine down when the device broadcasts ACTION_SHUTDOWN, then unregisters the
 * receiver from the context the broadcast arrived on. register installs one shared static
 * instance.
 */
package st.jibe.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.service.ServiceEngines;

public class ShutdownReceiver extends BroadcastReceiver {
	
	private static final ShutdownReceiver INSTANCE = new ShutdownReceiver();
	
	@Override
	public void onReceive(Context c, Intent i) {
		if (i.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			ServiceEngines serviceEngines = ServiceEngines.getInstance();
			// Without running engines the shutdown call is skipped, but the receiver still
			// unregisters itself.
			if (serviceEngines != null) {
				RcsEngine rpe = serviceEngines.getRcsEngine();
		        rpe.shutdown();
			}
			c.unregisterReceiver(this);
		}
	}
	
	public static void register(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		context.registerReceiver(INSTANCE, filter);
	}
	
	public static void unregister(Context context) {
		context.unregisterReceiver(INSTANCE);
	}
}
