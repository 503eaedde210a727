/*
 * Builds and posts a single message notification under one fixed ID, so each new one replaces the
 * last. The constructor stores the address and session ID in static fields shared by all
 * instances. The static cancel methods compare against those fields to decide whether the visible
 * notification belongs to the given contact or session. Vibration and sound follow the user's
 * file-transfer preferences.
 */
package st.jibe.sca.util.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.jsc.dataprovider.contacts.ContactDataSource;
import st.jibe.sca.util.unread.BadgeHelper;

public class MessageNotification {

	private String text;
	private String subText;
	private Context context;
	private String title;
	private boolean vibrate;
	private int icon;
	private static final int NOTIFICATION_ID = MessageNotification.class
			.hashCode();
	/**
	 * These hold the values from the most recently constructed instance, whether or not that
	 * instance was shown.
	 */
	private static String contactName;
	private static long sessionKey;

	public MessageNotification(String address, long sessionId,
			String messsageText, Context ctx, String messageTitle) {
		super();
		contactName = address;
		sessionKey = sessionId;
		subText = null;
		text = messsageText;
		context = ctx;
		icon = R.drawable.notification_filetransfer;
		title = messageTitle;
		vibrate = true;
	}

	public final void show(final Intent localIntent) {
		final NotificationManager notifier = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final PendingIntent pendingIntent = NotificationUtils
				.activityPendingIntent(context, localIntent);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// The title argument becomes the ticker and the message text becomes the content title;
		// subText is always null here, so no second line appears.
		builder.setSmallIcon(icon).setTicker(title).setWhen(System.currentTimeMillis())
				.setContentTitle(text).setContentText(subText)
				.setContentIntent(pendingIntent);
		if (vibrate && UserPreferences.isFileTransferVibrationEnabled()) {
			// Android vibration pattern in milliseconds, alternating off and on: wait 100, vibrate
			// 250, pause 100, vibrate 500.
			builder.setVibrate(new long[] { 100, 250, 100, 500 });
		}
		if (UserPreferences.isFileTransferSoundEnabled()) {
			// The sound is the notification URI that ContactDataSource holds for this contact.
			builder.setSound(ContactDataSource.getInstance(context)
					.getNotificationUri(contactName));
		}
		// The badge is refreshed before the notification is posted.
		BadgeHelper.updateBadge(context);
		notifier.notify(NOTIFICATION_ID, builder.build());
	}

	public static void cancelForContact(final String contact) {
		// A null contact never matches, so nothing is cancelled.
		if (contact != null && contact.equals(contactName)) {
			final NotificationManager notifier = (NotificationManager) JibeApplication
					.getInstance().getSystemService(
							Context.NOTIFICATION_SERVICE);
			notifier.cancel(NOTIFICATION_ID);
		}
	}

	public static void cancelForSession(final long sessionId) {
		// Session IDs of zero or below are ignored even when they equal the stored key.
		if (sessionId > 0 && sessionId == sessionKey) {
			final NotificationManager notifier = (NotificationManager) JibeApplication
					.getInstance().getSystemService(
							Context.NOTIFICATION_SERVICE);
			notifier.cancel(NOTIFICATION_ID);
		}
	}

}
