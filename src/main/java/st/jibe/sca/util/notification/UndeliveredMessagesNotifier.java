/*
 * Keeps one summary notification of chat messages that could not be delivered. The singleton
 * registers itself with UndeliveredMessagesManager when created. Every cleared or removed event
 * calls show again, which re-reads the whole undelivered list on the network executor and then
 * either posts or cancels. The list is grouped by user ID into per-contact summaries, newest
 * first, and the number of groups decides the title, the text style and the tap target. Every item
 * must be a ChatMessageItem, because grouping and text building cast to it.
 */
package st.jibe.sca.util.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.util.LongUtils;
import st.jibe.sca.util.chat.UndeliveredMessagesManager;
import st.jibe.sca.util.contact.ContactInfo;

public class UndeliveredMessagesNotifier implements UndeliveredMessagesManager.UndeliveredListener {

	private static UndeliveredMessagesNotifier instance;
	private final NotificationManager notificationManager;
	private static final String TAG = UndeliveredMessagesNotifier.class
			.getCanonicalName();

	/**
	 * Derived from the canonical name string, so the ID does not change between runs of the
	 * process.
	 */
	private static final int NOTIFICATION_ID = UndeliveredMessagesNotifier.class
			.getCanonicalName().hashCode();

	/**
	 * Creating the instance is what subscribes it, so listener callbacks start only after the
	 * first getInstance call.
	 */
	private UndeliveredMessagesNotifier() {
		super();
		notificationManager = (NotificationManager) JibeApplication
				.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		final UndeliveredMessagesManager undelivered = UndeliveredMessagesManager
				.getInstance();
		undelivered.addListener(this);
	}

	public static UndeliveredMessagesNotifier getInstance() {
		if (instance == null) {
			instance = new UndeliveredMessagesNotifier();
		}
		return instance;
	}

	public final void cancel() {
		notificationManager.cancel(NOTIFICATION_ID);
	}

	public final void show() {
		final UserPreferences.ChatMessageResendPreference preference = UserPreferences
				.getChatMessageResendPreference();

		// Any preference other than SHOW_DIALOG removes the notification and skips the query.
		if (preference != UserPreferences.ChatMessageResendPreference.SHOW_DIALOG) {
			UndeliveredMessagesNotifier.this.cancel();
			return;
		}

		// The query runs on the network executor, and the notification is posted or cancelled from
		// that executor's thread.
		JibeApplication.getInstance().getNetworkExecutor()
				.execute(new Runnable() {

					@Override
					public void run() {
						UndeliveredMessagesManager.getInstance();
						final List<CommunicationItem> undeliveredItems = UndeliveredMessagesManager
								.getUndeliveredItems();
						// A null or empty list cancels the notification instead of posting an
						// empty summary.
						if (undeliveredItems != null
								&& !undeliveredItems.isEmpty()) {
							showUndelivered(undeliveredItems);
						} else {
							UndeliveredMessagesNotifier.this.cancel();
						}

					}
				});
	}

	private void showUndelivered(List<CommunicationItem> undeliveredItems) {
		final Context context = JibeApplication.getInstance();
		final List<UndeliveredSummary> groups = groupByContact(undeliveredItems);
		// A single group means every message has the same user ID, so the first item stands for
		// all of them by supplying its thumbnail and content intent. With several contacts,
		// tapping opens the chats tab and no large icon is set.
		final boolean singleContact = groups.size() == 1;
		PendingIntent contentIntent = null;
		Bitmap largeIcon = null;
		if (singleContact) {
			largeIcon = NotificationUtils
					.loadThumbnail(undeliveredItems.get(0));
			contentIntent = NotificationUtils
					.getContentIntent(undeliveredItems.get(0));
		} else {
			contentIntent = NotificationUtils.openChatsTabIntent();
		}
		final String title = buildTitle(context, undeliveredItems,
				singleContact);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// The content info shows the total number of messages, not the number of contacts.
		builder.setContentTitle(title).setLargeIcon(largeIcon)
				.setSmallIcon(R.drawable.ic_notification_disabled_connection).setContentIntent(contentIntent)
				.setContentInfo(Integer.toString(undeliveredItems.size())).setAutoCancel(true);

		applyText(builder, undeliveredItems, groups, singleContact);

		addActions(builder);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Example: items from A, B, A in that order give A with count 2 and the third item as its
	 * message, and B with count 1. The HashMap keeps no order, so a TreeSet reorders the summaries
	 * by their stored message's creation time, newest first.
	 */
	private static List<UndeliveredSummary> groupByContact(
			List<CommunicationItem> undeliveredItems) {
		final Map<String, UndeliveredSummary> groups = new HashMap<String, UndeliveredSummary>();
		for (CommunicationItem item : undeliveredItems) {
			final ChatMessageItem msg = (ChatMessageItem) item;
			final String msisdn = item.getUserId();
			if (groups.containsKey(msisdn)) {
				final UndeliveredSummary summary = groups.get(msisdn);
				// The stored message becomes the last one seen for that contact in list order, and
				// appendSummaries shows that message.
				summary.message = msg;
				summary.count++;
			} else {
				groups.put(msisdn, new UndeliveredSummary(msg));
			}
		}
		final SortedSet<UndeliveredSummary> sorted = new TreeSet<UndeliveredSummary>();
		for (UndeliveredSummary summary : groups.values()) {
			sorted.add(summary);
		}
		return new ArrayList<UndeliveredSummary>(sorted);
	}

	private static String buildTitle(Context context,
			List<CommunicationItem> undeliveredItems,
			final boolean singleContact) {
		String title;
		// There are three cases. Several contacts use the total count. One contact with several
		// messages uses the count and that contact's name. A single message uses just the name.
		if (!singleContact) {
			title = context
					.getString(
							R.string.undelivered_messages_notification_multiple_users_title_format,
							undeliveredItems.size());
		} else {
			if (undeliveredItems.size() > 1) {
				ContactInfo contact = undeliveredItems.get(0)
						.getContact();
				title = context
						.getString(
								R.string.undelivered_messages_notification_multiple_messages_single_user_title_format,
								undeliveredItems.size(), contact.getName());
			} else {
				title = context
						.getString(
								R.string.undelivered_messages_notification_single_message_title_format,
								undeliveredItems.get(0).getContact().getName());
			}
		}
		return title;
	}

	private static void applyText(NotificationCompat.Builder builder,
			List<CommunicationItem> undeliveredItems,
			List<UndeliveredSummary> groups, final boolean singleContact) {
		final StringBuilder text = new StringBuilder();
		final String appName = JibeApplication.getInstance().getString(
				R.string.app_name);
		// One message gets BigTextStyle with its full text. More messages get InboxStyle, with one
		// line per message for a single contact or one line per contact otherwise. The app name is
		// the summary text in both cases.
		if (undeliveredItems.size() == 1) {
			final ChatMessageItem item = (ChatMessageItem) undeliveredItems
					.get(0);
			final String message = messageText(item);
			text.append(message);
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
			style.bigText(message);
			style.setSummaryText(appName);
		} else {
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);
			if (singleContact) {
				appendMessages(text, style, undeliveredItems);
			} else {
				appendSummaries(text, style, groups);
			}
			style.setSummaryText(appName);
		}
		builder.setContentText(text);
	}

	private static void appendMessages(StringBuilder text,
			NotificationCompat.InboxStyle style, List<CommunicationItem> undeliveredItems) {
		for (CommunicationItem item : undeliveredItems) {
			final ChatMessageItem msg = (ChatMessageItem) item;
			final String message = messageText(msg);
			text.append(message).append(", ");
			style.addLine(message);
		}
		// Drops the trailing ", " after the last message, so "hi, ok, " becomes "hi, ok". This
		// runs only with two or more items, so the buffer always holds at least two characters.
		text.delete(text.length() - 2, text.length());
	}

	private static String messageText(final ChatMessageItem msg) {
		final CommunicationItem.Type type = msg.getType();
		// Stickers have no text, so a fixed localized label is used for them.
		if (type == CommunicationItem.Type.STICKER) {
			return JibeApplication.getInstance().getString(
					R.string.sticker_notification_undelivered);
		} else {
			return msg.getText();
		}
	}

	private static void appendSummaries(StringBuilder text,
			NotificationCompat.InboxStyle style, List<UndeliveredSummary> undeliveredItems) {
		for (UndeliveredSummary item : undeliveredItems) {
			final ContactInfo contact = item.message
					.getContact();
			// The collapsed text lists names with counts, such as "A (2), B (1)", while each
			// expanded line pairs a contact's name with that contact's stored message.
			final String message = String.format("%1$s (%2$d)",
					contact.getName(), item.count);
			text.append(message).append(", ");
			final CharSequence label = NotificationUtils.formatLabel(
					contact.getName(), messageText(item.message));
			style.addLine(label);
		}
		// Removes the final ", "; the list is never empty here because this runs only with two or
		// more contacts.
		text.delete(text.length() - 2, text.length());
	}

	/**
	 * Summary for one contact: the latest message seen for it and how many messages it has. count
	 * starts at 1 for the message that created the summary.
	 */
	private static final class UndeliveredSummary implements
			Comparable<UndeliveredSummary> {
		public ChatMessageItem message;
		public int count;

		@Override
		public int compareTo(UndeliveredSummary another) {
			return compareByTime(another);
		}

		public UndeliveredSummary(ChatMessageItem message) {
			super();
			this.message = message;
			this.count = 1;
		}

		// newest message first
		private int compareByTime(UndeliveredSummary another) {
			// The arguments are swapped, comparing the other summary's time against this one's, so
			// the later creation time sorts first.
			return LongUtils.compareLongs(another.message.getCreationTime(),
					message.getCreationTime());
		}
	}

	/**
	 * The address is ignored; the whole notification is rebuilt from the current undelivered list.
	 */
	@Override
	public void onUndeliveredCleared(final String address) {
		this.show();
	}

	@Override
	public void onUndeliveredRemoved(final String address) {
		this.show();
	}

	private static void addActions(NotificationCompat.Builder builder) {
		NotificationCompat.Action redeliver = NotificationUtils.resendUndeliveredAction();
		// Each action's icon, title and intent are copied into addAction rather than passing the
		// Action object itself.
		builder.addAction(redeliver.icon, redeliver.title, redeliver.actionIntent);
		NotificationCompat.Action forget = NotificationUtils.dismissUndeliveredAction();
		builder.addAction(forget.icon, forget.title, forget.actionIntent);
	}
}
