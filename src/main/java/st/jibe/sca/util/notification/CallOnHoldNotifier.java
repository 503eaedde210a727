/*
 * Shows and cancels one auto-cancelling call-on-hold notification whose title names the held
 * contact. It uses a fixed ID, so each show replaces the previous notification and cancel removes
 * it.
 */
package st.jibe.sca.util.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import st.jibe.sca.R;
import st.jibe.sca.util.contact.ContactInfo;

public class CallOnHoldNotifier {

	/**
	 * Identity hash of the class object, fixed for the life of the process; show and cancel must
	 * use this same value.
	 */
	private static int NOTIFICATION_ID = CallOnHoldNotifier.class.hashCode();

	public static void show(final Context context, final String address) {
		// The contact's name is looked up from the address through ContactInfo and inserted into
		// the localized on-hold string.
		String text = context.getString(R.string.notification_call_on_hold,
				ContactInfo.forUserId(address).getName());
		final PendingIntent intent = NotificationUtils.activityPendingIntent(
				context, new Intent());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(
				R.drawable.ic_call_notify).setContentIntent(intent).setContentTitle(text)
				.setAutoCancel(true).setWhen(System.currentTimeMillis());

		final NotificationManager notifier = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifier.notify(NOTIFICATION_ID, builder.build());
	}

	public static void cancel(final Context context) {
		final NotificationManager notifier = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifier.cancel(NOTIFICATION_ID);
	}

}
