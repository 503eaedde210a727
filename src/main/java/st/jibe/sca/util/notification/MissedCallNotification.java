/*
 * Keeps one system notification that sums up the missed calls held in the history store, and
 * rebuilds or cancels it whenever that list changes. updateNotification reads the stored items
 * and, when any exist, hands them to the single executor. There buildNotification collapses them
 * by number and picks the thumbnail and actions, and showNotification posts the result under a
 * fixed id. The dismiss paths (dismissForContact(s), clearAll, and a swipe-away broadcast caught
 * by DeleteReceiver) delete items from the store on the network executor. dismissForContacts then
 * calls updateNotification again, while clearAll also marks the system call log read and cancels
 * the notification directly.
 */
package st.jibe.sca.util.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.CallItem;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;

public class MissedCallNotification
{
	public static enum MissedCallsType
	{
		VOIP, VIDEO, MIXED
	}

	/**
	 * Fixed id hashed from the class name; every post reuses it, so each notify replaces the one
	 * before and cancel removes it.
	 */
	private final static int notificationId = (MissedCallNotification.class.getCanonicalName() + ".NOTIFICATION_MISSED_CALL_ID")
			.hashCode();

	/**
	 * Action carried by the notification's delete intent; the constructor registers DeleteReceiver
	 * for exactly this action, so swiping the notification away clears all missed calls.
	 */
	private final static String deletedAction = MissedCallNotification.class.getCanonicalName()
			+ ".MISSED_CALL_NOTIFICATION_DELETED_ACTION";

	private NotificationManager notificationManager;

	private HistoryStore history;

	private BroadcastReceiver receiver;

	private static MissedCallNotification instance = null;

	/**
	 * Synchronized so that racing first calls build one instance, and so register one
	 * DeleteReceiver.
	 */
	public synchronized static MissedCallNotification getInstance()
	{
		if (instance == null)
		{
			instance = new MissedCallNotification();
		}
		
		return instance;
	}

	private MissedCallNotification()
	{
		initHistory();
		initServices();
	}

	private void initHistory()
	{
		history = JibeApplication.getInstance().getHistoryStore();
	}

	private void initServices()
	{
		notificationManager = (NotificationManager) JibeApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

		Context context = JibeApplication.getInstance();
		IntentFilter filter = new IntentFilter();
		filter.addAction(deletedAction);

		receiver = new DeleteReceiver();

		// Registered on the application context rather than an activity, so it stays active as
		// long as the app process.
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Marking an item seen means deleting it from the history store, which drops it from
	 * getVCardItems and so from the next notification.
	 */
	private void markSeen(CallItem item)
	{
		long id = item.getId();

		history.deleteById(id);
	}

	/**
	 * Updates missed call notification.
	 * Cancels the notification if there are no missed calls.
	 */
	public final void updateNotification()
	{
		// Read on the caller's thread, while the notification itself is built on the single
		// executor because loading the thumbnail can be slow; built in turn, the last read is shown.
		final List<CallItem> calls = history.getVCardItems();

		// This empty check also protects getCallsType and uniqueByNumber, both of which read
		// items.get(0) without checking.
		if (calls.isEmpty())
		{
			cancelNotification();
		}
		else
		{
			JibeApplication.getInstance().getSingleExecutor().execute(new Runnable()
			{
				@Override
				public final void run()
				{
					buildNotification(calls);
				}
			});
		}
	}

	/**
	 * Compares every call value with the first one and returns MIXED at the first mismatch. For
	 * example, values [15, 15] give VIDEO, and [15, 15, 7] give MIXED.
	 */
	private static MissedCallsType getCallsType(List<CallItem> items)
	{
		int type = items.get(0).getCallValue();

		for (CallItem item : items)
		{
			if (type != item.getCallValue())
			{
				return MissedCallsType.MIXED;
			}

			type = item.getCallValue();
		}

		// Reached only when all items share one value, so that value decides between VIDEO and
		// VOIP.
		return isVideoCall(type) ? MissedCallsType.VIDEO : MissedCallsType.VOIP;
	}

	// 15 is the call value of a video call
	private static boolean isVideoCall(int callValue)
	{
		return callValue == 15 ? true : false;
	}

	/**
	 * The first action calls back, as a video call when the item is a video call and as a free
	 * call otherwise; the second is reply.
	 */
	private static NotificationCompat.Action[] buildActions(CallItem item)
	{
		if (isVideoCall(item.getCallValue()))
		{
			return NotificationUtils.buildActions(item, NotificationUtils.ActionType.VIDEO_CALL, NotificationUtils.ActionType.REPLY);
		}

		return NotificationUtils.buildActions(item, NotificationUtils.ActionType.FREE_CALL, NotificationUtils.ActionType.REPLY);
	}

	private static String joinNames(List<String> names)
	{
		return AppUtils.joinWithCommas(names);
	}

	public final synchronized void dismissForContact(final String fullNumber)
	{
		dismissForContacts(new HashSet<String>(Arrays.asList(fullNumber)));
	}

	/**
	 * The lock only covers queueing the task; the work runs later on the network executor. Items
	 * for every number are gathered before any is deleted, and updateNotification then rebuilds or
	 * cancels from what is left. An empty set deletes nothing but still refreshes.
	 */
	public final synchronized void dismissForContacts(final Set<String> numbers)
	{
		JibeApplication.getInstance().getNetworkExecutor().execute(new Runnable()
		{
			@Override
			public final void run()
			{
				List<CallItem> markedList = new ArrayList<CallItem>();

				for (String number : numbers)
				{
					markedList.addAll(history.getVCardItemsForUser(number));
				}

				for (CallItem item : markedList)
				{
					markSeen(item);
				}

				updateNotification();
			}
		});
	}

	/**
	 * The cancel runs at once on the caller's thread, before the queued deletions finish, so the
	 * notification disappears without waiting for the store.
	 */
	public final synchronized void clearAll()
	{
		JibeApplication.getInstance().getNetworkExecutor().execute(new Runnable()
		{
			@Override
			public final void run()
			{
				markCallLogRead(JibeApplication.getInstance());
				markAllSeen();
			}
		});

		cancelNotification();
	}

	private static void markCallLogRead(Context context)
	{
		ContentValues values = new ContentValues();
		// The selection is null, so every row of the system call log gets its "new" column set to
		// 0, not only this app's calls.
		values.put("new", 0);
		context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, null, null);
	}

	private void markAllSeen()
	{
		List<CallItem> markedList = history.getVCardItems();

		for (CallItem item : markedList)
		{
			markSeen(item);
		}
	}

	/*
	 * Returns the list unchanged if it contains calls from more than one number,
	 * otherwise a list with only its first item.
	 */
	private static List<CallItem> uniqueByNumber(List<CallItem> items)
	{
		// A single-item list is returned as it is. For user ids [A, A, A] the result is [first A];
		// for [A, A, B] it is the same three-item list.
		if (items.size() != 1)
		{
			Set<String> numbers = new HashSet<String>();
			numbers.add(items.get(0).getUserId());
			List<CallItem> uniqueItems = null;

			for (int i = 1; i < items.size(); i++)
			{
				// add is true only for a number not yet in the set, so the first differing number
				// ends the scan.
				if (numbers.add(items.get(i).getUserId()) == true)
				{
					uniqueItems = items;
					break;
				}
			}

			if (uniqueItems == null)
			{
				uniqueItems = new ArrayList<CallItem>(Arrays.asList(items.get(0)));
			}

			return uniqueItems;
		}

		return items;
	}

	/**
	 * The VIDEO drawable goes only to a single contact; a MIXED or VOIP single contact gets the
	 * missed-call drawable, and several contacts get the generic status icon.
	 */
	private static int getIcon(MissedCallsType callsType, boolean singleItem)
	{
		if (singleItem)
		{
			switch (callsType)
			{
				case VIDEO:
					return R.drawable.notification_video_call;
				default:
					return R.drawable.notification_missed_call;
			}
		}

		return R.drawable.ic_stat_notify;
	}

	/**
	 * MIXED shares the free-call title with VOIP.
	 */
	private static String getTitle(Context context, MissedCallsType callsType)
	{
		switch (callsType)
		{
			case VIDEO:
				return context.getString(R.string.notification_call_missed_video);
			default:
				return context.getString(R.string.notification_call_missed_free);
		}
	}

	/**
	 * A single contact opens that contact's profile, which needs the item's contact to be
	 * non-null; several contacts open the recents tab.
	 */
	private static PendingIntent getContentIntent(List<CallItem> items)
	{
		if (items.size() == 1)
		{
			return NotificationUtils.contactProfileIntent(items.get(0));
		}

		return NotificationUtils.openRecentsIntent();
	}

	private static PendingIntent getDeleteIntent()
	{
		return NotificationUtils.broadcastPendingIntent(JibeApplication.getInstance(), new Intent(deletedAction));
	}

	private void buildNotification(List<CallItem> items)
	{
		Context context = JibeApplication.getInstance();

		List<CallItem> uniqueByNumberItems = uniqueByNumber(items);
		boolean singleItemNotification = uniqueByNumberItems.size() == 1;

		Bitmap thumbnail = null;

		if (singleItemNotification)
		{
			thumbnail = NotificationUtils.loadThumbnail(uniqueByNumberItems.get(0));
		}

		// The type comes from the full list, so calls of both kinds from one contact still count
		// as MIXED.
		MissedCallsType callsType = getCallsType(items);

		if (uniqueByNumberItems.size() == 1)
		{
			// The actions come from the last item of the full list, which in this branch belongs
			// to the single remaining number.
			NotificationCompat.Action[] actions = buildActions(items.get(items.size() - 1));
			// items.size() is passed separately because the collapsed list has lost the count of
			// repeated calls.
			showNotification(uniqueByNumberItems, items.size(), callsType, thumbnail, actions);
		}
		else
		{
			showNotification(uniqueByNumberItems, items.size(), callsType, thumbnail, null);
		}
	}

	private void showNotification(List<CallItem> calls, int size, MissedCallsType callsType, Bitmap thumbnail,
			NotificationCompat.Action[] actions)
	{
		Context context = JibeApplication.getInstance();
		boolean singleItemNotification = (calls.size() == 1);
		String title = getTitle(context, callsType);
		int icon = getIcon(callsType, singleItemNotification);
		PendingIntent contentIntent = getContentIntent(calls);
		PendingIntent deletedIntent = getDeleteIntent();

		List<String> names = new ArrayList<String>();
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title).setSummaryText(context.getString(R.string.app_name));

		// One inbox line per entry in calls. In the several-numbers case that is the full list, so
		// a number missed twice shows up twice.
		int len = calls.size();

		for (int i = 0; i < len; i++)
		{
			CallItem item = (CallItem) calls.get(i);

			String userId = item.getUserId();
			String contactName = ContactInfo.lookup(userId).getDisplayName();
			names.add(contactName);

			// For example, name "Alice" and id "12345" give the line "Alice 12345", with only
			// "Alice" in bold.
			Spannable nameSpan = new SpannableString(contactName + " " + userId);
			nameSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, contactName.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			style.addLine(nameSpan);
		}

		String text = joinNames(names);

		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context);

		notiBuilder.setLargeIcon(thumbnail).setSmallIcon(icon).setContentTitle((CharSequence) title).setContentText(text).setContentIntent(contentIntent).setDeleteIntent(deletedIntent).setAutoCancel(true)
				.setStyle(style);

		// Shows the total number of missed calls, e.g. "3" for three calls from one contact
		// collapsed into one line.
		if (size > 1)
		{
			notiBuilder.setContentInfo(Integer.toString(size));
		}

		if (actions != null)
		{
			for (NotificationCompat.Action action : actions)
			{
				notiBuilder.addAction(action.icon, action.title, action.actionIntent);
			}
		}

		Notification notification = notiBuilder.build();

		notificationManager.notify(notificationId, notification);
	}

	private void cancelNotification()
	{
		notificationManager.cancel(notificationId);
	}

	/**
	 * Runs on the main thread when the delete intent is broadcast; clearAll only queues its store
	 * work there, so the receiver returns quickly.
	 */
	private final class DeleteReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			clearAll();
		}
	}
}
