/*
 * Records the number dialled in each outgoing-call broadcast in PhoneCallInfo, where other code
 * can read it; all other actions are ignored.
 */
package st.jibe.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import st.jibe.sdk.rcs.PhoneCallInfo;

public class OutgoingCallReceiver extends BroadcastReceiver {
	
	private static final String LOG_TAG = OutgoingCallReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			PhoneCallInfo.setPhoneNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		}
	}
}
