/*
 * Posts one grouped notification about contacts that became smart contacts, collecting them until
 * the user taps or dismisses it. registerReceivers must run first: it registers the click and
 * delete receivers and sets the static managers and delete intent that posting uses. Unless
 * notifications are suppressed, notifyUser looks up the contact on a new thread, adds it once to
 * the shared, insertion-ordered pendingUsers map, and reposts the notification under one id with
 * the whole list. Tapping goes through OnClickedReceiver, which clears the list and starts the
 * matching activity; dismissing goes through OnDeletedReceiver, which also clears it, so the next
 * user starts a fresh list.
 */
package st.jibe.sdk.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.sync.state.SyncStateChecker;
import st.jibe.sdk.util.ContactUtils;

public final class UserNotification {

	public static class OnClickedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Clearing first means the next notifyUser starts a new list instead of adding to the
			// one just tapped.
			pendingUsers.clear();

			String action = intent.getAction();
			// The notification's actions carry an _INTERNAL suffix so they reach this receiver;
			// removing it gives the public action, e.g. st.jibe.intent.action.showUser, which is
			// started as an activity with the same extras.
			action = action.replace("_INTERNAL", "");

			Intent activityIntent = new Intent(action);
			Bundle extras = intent.getExtras();
			if (extras != null) {
				activityIntent.putExtras(extras);
			}

			// NEW_TASK is needed to start an activity from a receiver context; SINGLE_TOP together
			// with CLEAR_TOP reuses an existing instance of the target activity instead of
			// stacking another.
			int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP;
			activityIntent.setFlags(flags);

			context.startActivity(activityIntent);
		}
	}


	public static class OnDeletedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			pendingUsers.clear();
		}
	}

	/**
	 * Keyed by contact id; LinkedHashMap keeps arrival order, so names are listed in the order
	 * users were notified. showNotificationForUser synchronizes on this map.
	 */
	private static final HashMap<Long,ContactDatabase.ContactRecord> pendingUsers = new LinkedHashMap<Long,ContactDatabase.ContactRecord>();

	private static OnDeletedReceiver deletedReceiver = new OnDeletedReceiver();
	private static OnClickedReceiver clickedReceiver = new OnClickedReceiver();

	private static NotificationManager notificationManager;
	private static AudioManager audioManager;
	private static Intent deletedIntent;

	public static void registerReceivers(Context context) {
		IntentFilter deletedFilter = new IntentFilter();
		deletedFilter.addAction("jibe.intent.USERS_NOTIFICATION_DELETED_ACTION");
		context.registerReceiver(deletedReceiver, deletedFilter);

		IntentFilter clickedFilter = new IntentFilter();
		clickedFilter.addAction("st.jibe.intent.action.showUser_INTERNAL");
		clickedFilter.addAction("st.jibe.intent.action.showMultipleUsers_INTERNAL");
		context.registerReceiver(clickedReceiver, clickedFilter);

		deletedIntent = new Intent("jibe.intent.USERS_NOTIFICATION_DELETED_ACTION");
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void notifyUser(final Context context, final String userId) {
		final boolean ignoreNotification = SdkState.getInstance().isNotificationSuppressed();
		if (ignoreNotification) {
			return;
		}
		// The database lookup and the post run on a new thread, off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				showNotificationForUser(context, userId);
			}
		}).start();
	}

	private static void showNotificationForUser(Context context, final String userId) {
		ContactDatabase.ContactRecord contact = ContactDatabase.getInstance().getContact(userId);
		// Contacts whose id is 0 or below get no notification.
		if (contact.id > 0) {
			List<ContactDatabase.ContactRecord> users;
			synchronized (pendingUsers) {
				// A contact already pending is not posted again, so repeated events for one user
				// do not alert again. The snapshot is copied inside the lock, so posting works on
				// a fixed list.
				if (pendingUsers.containsKey(contact.id)) {
					return;
				}
				pendingUsers.put(contact.id, contact);
				users = new ArrayList<ContactDatabase.ContactRecord>(pendingUsers.values());
			}
			postNotification(context, userId, users);
		}
	}

	private static void postNotification(Context context, final String userId, List<ContactDatabase.ContactRecord> users) {
		final int userCount = users.size();
		String title = context.getResources().getQuantityString(R.plurals.st_notification_user_title, userCount);
		SpannableStringBuilder detailsText = buildUsersText(context, users);
		// The time-based request code gives each post its own delete PendingIntent.
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), deletedIntent, 0);

		PendingIntent intent;
		String warningText;
		// With several users, a tap opens the multiple-users action and the ticker shows the
		// title; with one user, the ticker repeats the names text and the tap carries that user's
		// extras.
		if (userCount > 1) {
			intent = createMultipleUsersIntent(context);
			warningText = title;
		}
		else {
			warningText = detailsText.toString();
			intent = createUserIntent(context, userId, users.get(0));
		}

		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.st_ic_stat_notify_smart_contact)
			.setContentTitle(title)
			.setContentText(detailsText)
			.setNumber(userCount)
			.setTicker(warningText)
			.setAutoCancel(true)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(intent)
			.setDeleteIntent(deletePendingIntent)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(detailsText));

		applyRingerDefaults(userCount, notifBuilder);
		// The fixed id 48321 makes each post replace the previous one with the longer list.
		notificationManager.notify(48321, notifBuilder.build());
	}

	private static void applyRingerDefaults(final int userCount, NotificationCompat.Builder notifBuilder) {
		// lights always; sound and vibration only for a single user, sound unless the ringer is on vibrate
		int defaults = Notification.DEFAULT_LIGHTS;
		if (userCount == 1) {
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
				defaults |= Notification.DEFAULT_SOUND;
			}
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		notifBuilder.setDefaults(defaults);
	}

	private static SpannableStringBuilder buildUsersText(Context context, List<ContactDatabase.ContactRecord> users) {
		StringBuilder sb = new StringBuilder();
		String more = "";
		List<String> contactsToFormat = new ArrayList<String>(5);

		int userCount = users.size();
		// At most five names are shown. E.g. 3 users: maxUsers 3, moreCount 0, the last name goes
		// into more and two are listed before it. 8 users: five are listed and moreCount 3 goes
		// into the overflow text. 1 user: one is listed and more stays empty.
		int maxUsers = Math.min(userCount, 5);
		int moreCount = userCount - maxUsers;
		int contactsToDisplay = maxUsers;
		if (userCount > 1 && userCount <= 5) {
			more = SyncStateChecker.getDisplayName(context, users.get(contactsToDisplay - 1).number);
			contactsToDisplay--;
		}
		for (int i=0;i<contactsToDisplay;i++) {
			String userName = SyncStateChecker.getDisplayName(context, users.get(i).number);
			contactsToFormat.add(userName);
			sb.append(userName).append(", ");
		}
		if (!TextUtils.isEmpty(more)) {
			contactsToFormat.add(more);
		}
		// Drops the trailing comma and space. At least one name was appended, because callers
		// always pass at least one user and the loop then runs at least once.
		sb.delete(sb.length() - 2, sb.length());

		final String text;
		if (moreCount > 0) {
			// The overflow plural gets the joined names and the remaining count; otherwise the
			// plural for maxUsers gets the joined names plus the separately placed last name.
			text = context.getResources().getQuantityString(R.plurals.st_notification_users_overflow, moreCount, sb, moreCount);
		}
		else {
			text = context.getResources().getQuantityString(R.plurals.st_notification_users, maxUsers, sb, more);
		}
		SpannableStringBuilder finalText = SpannableStringBuilder.valueOf(text);

		// Each name is searched from where the previous one ended, so names are bolded at their
		// next occurrence in order, even if a name repeats.
		int lastContactPos = 0;
		for (String userName : contactsToFormat) {
			int pos = text.indexOf(userName, lastContactPos);
			int nameLen = userName.length();
			int endPos = pos + nameLen;
			finalText.setSpan(new StyleSpan(Typeface.BOLD), pos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			lastContactPos = endPos;
		}

		return finalText;
	}

	/**
	 * The public user id and the contact's own extras travel in the bundle, which
	 * OnClickedReceiver copies to the activity intent.
	 */
	private static PendingIntent createUserIntent(Context context, String userId, ContactDatabase.ContactRecord contact) {
		Intent intent = new Intent("st.jibe.intent.action.showUser_INTERNAL");
		Bundle extras = new Bundle(4);
		extras.putString("jibe.intent.extra.userId", userId);
		ContactUtils.putContactExtras(contact, extras);
		intent.putExtras(extras);
		return createBroadcastIntent(context, intent);
	}

	private static PendingIntent createMultipleUsersIntent(Context context) {
		Intent intent = new Intent("st.jibe.intent.action.showMultipleUsers_INTERNAL");
		return createBroadcastIntent(context, intent);
	}

	private static PendingIntent createBroadcastIntent(Context context, Intent intent) {
		// The time-based request code gives each post its own PendingIntent; FLAG_UPDATE_CURRENT
		// makes any matching one take these extras.
		return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
