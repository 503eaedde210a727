/*
 * Builds the notification actions and PendingIntents the app's notifications use, and also loads
 * their thumbnails and formats their text lines. Each public action pairs a drawable and a string
 * resource with an intent. The intent either opens an app screen through activityPendingIntent or
 * sends an app-private broadcast through actionBroadcastIntent and broadcastPendingIntent. Chat
 * and call intents read the user id, contact and session or thread ids from a CommunicationItem.
 * getContentIntent decides between a one-to-one chat and a conference. blockedUsersMessage and
 * formatNotificationText turn group data and raw strings into display text.
 */
package st.jibe.sca.util.notification;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.activity.AcceptRejectActivity;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.activity.ContactProfileActivity;
import st.jibe.sca.activity.SplashScreenActivity;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.ConversationsFragment;
import st.jibe.sca.fragments.dialer.DialerFragment;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.NativeMessagingItem;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.service.NotificationActionsService;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.group.GroupInfo;
import st.jibe.sdk.client.group.UserInfo;

/**
 * Notification-related utility methods.
 */
public class NotificationUtils
{
	private final static String TAG = NotificationUtils.class.getCanonicalName();

	public enum ActionType
	{
		FREE_CALL, VIDEO_CALL, REPLY, CALL
	}

	/**
	 * Fills the array in the same order as types; for example (FREE_CALL, REPLY) gives [free-call
	 * action, reply action]. A null varargs array returns null rather than an empty array.
	 */
	public static NotificationCompat.Action[] buildActions(CommunicationItem item, ActionType... types)
	{
		NotificationCompat.Action[] actions = null;

		if (types != null)
		{
			actions = new NotificationCompat.Action[types.length];

			for (int i = 0; i < types.length; i++)
			{
				switch (types[i])
				{
					case REPLY:
						actions[i] = chatReplyAction(item);
						break;
					case CALL:
						actions[i] = callAction(item);
						break;
					case FREE_CALL:
						actions[i] = freeCallAction(item);
						break;
					case VIDEO_CALL:
						actions[i] = videoCallAction(item);
						break;
					default:
						throw new IllegalArgumentException("Unsupported action type: " + types[i]);
				}
			}
		}

		return actions;
	}

	/**
	 * @param transfer pending file transfer item.
	 */
	public static NotificationCompat.Action acceptFileTransferAction(FileTransferItem transfer)
	{
		// Sends the accept-transfer broadcast carrying the transfer's id under EXTRA_ID.
		return new NotificationCompat.Action(R.drawable.notification_accept, JibeApplication.getInstance().getString(R.string.label_accept),
				acceptFileTransferIntent(transfer));
	}

	/**
	 * @param transfer file transfer item for which the file transfer acceptance requires an user warning.
	 */
	public static NotificationCompat.Action acceptFileTransferWarningsAction(FileTransferItem transfer)
	{
		// Same as the plain accept action, except that its broadcast uses the accept-with-warnings
		// action.
		return new NotificationCompat.Action(R.drawable.notification_accept, JibeApplication.getInstance().getString(R.string.label_accept),
				acceptFileTransferWarningsIntent(transfer));
	}

	/**
	 * @param transfer file transfer item to be rejected.
	 */
	public static NotificationCompat.Action rejectFileTransferAction(FileTransferItem transfer)
	{
		return new NotificationCompat.Action(R.drawable.notification_accept, JibeApplication.getInstance().getString(R.string.label_decline),
				rejectFileTransferIntent(transfer));
	}

	/**
	 * @return resend undelivered messages via sms action
	 */
	public static NotificationCompat.Action resendUndeliveredAction()
	{
		return new NotificationCompat.Action(R.drawable.notification_chat, JibeApplication.getInstance()
				.getString(R.string.undelivered_messages_notification_resend_action), resendUndeliveredIntent());
	}

	/**
	 * @return dismiss undelivered messages action
	 */
	public static NotificationCompat.Action dismissUndeliveredAction()
	{
		return new NotificationCompat.Action(R.drawable.notification_dismiss, JibeApplication.getInstance().getString(R.string.dismiss),
				dismissUndeliveredIntent());
	}

	/**
	 * @return reject group invitation action
	 */
	public static NotificationCompat.Action rejectGroupInvitationAction(Bundle extras)
	{
		return new NotificationCompat.Action(R.drawable.notification_dismiss, JibeApplication.getInstance().getString(R.string.acceptreject_reject),
				rejectGroupInvitationIntent(extras));
	}

	/**
	 * @return leave group chat action
	 */
	public static NotificationCompat.Action leaveGroupAction(Bundle extras)
	{
		return new NotificationCompat.Action(R.drawable.notification_dismiss, JibeApplication.getInstance().getString(R.string.leave_group),
				leaveGroupChatIntent(extras));
	}

	/**
	 * @return accept group invitation action
	 */
	public static NotificationCompat.Action acceptGroupInvitationAction(Bundle extras)
	{
		// Unlike reject and leave, which send broadcasts, accepting opens the chat screen with the
		// accept-invitation extra set.
		return new NotificationCompat.Action(R.drawable.notification_accept, JibeApplication.getInstance().getString(R.string.acceptreject_accept),
				openChatIntent(extras));
	}

	private static NotificationCompat.Action callAction(CommunicationItem item)
	{
		return new NotificationCompat.Action(R.drawable.notification_call, JibeApplication.getInstance().getString(R.string.notification_action_call),
				dialIntent(item));
	}

	private static NotificationCompat.Action videoCallAction(CommunicationItem item)
	{
		// Opens the message intent built from the item's user id and contact id; the item's
		// contact must be non-null.
		return new NotificationCompat.Action(R.drawable.notification_video_call, JibeApplication.getInstance().getString(R.string.notification_action_call),
				conversationIntent(item));
	}

	public static NotificationCompat.Action replyAction(Bundle extras)
	{
		return new NotificationCompat.Action(R.drawable.notification_reply, JibeApplication.getInstance().getString(R.string.notification_action_reply),
				chatBundleIntent(extras));
	}

	private static NotificationCompat.Action chatReplyAction(CommunicationItem item)
	{
		// Reply opens the same chat or conference screen that tapping the item's notification
		// opens.
		return new NotificationCompat.Action(R.drawable.notification_reply, JibeApplication.getInstance().getString(R.string.notification_action_reply),
				getContentIntent(item));
	}

	private static NotificationCompat.Action freeCallAction(CommunicationItem item)
	{
		// Opens the contact intent built from the item's user and contact ids; the item's contact
		// must be non-null.
		return new NotificationCompat.Action(R.drawable.notification_call, JibeApplication.getInstance().getString(R.string.notification_action_call),
				contactConversationIntent(item));
	}

	@SuppressLint("InlinedApi")
	public static Bitmap loadThumbnail(CommunicationItem item)
	{
		Context context = JibeApplication.getInstance();

		// Devices without rich notification support always get the app's status icon decoded as a
		// bitmap, and no contact photo is looked up.
		if (!DeviceUtils.supportsRichNotifications())
		{
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_notify);
		}

		try
		{
			// Three cases: a one-to-one item uses its contact's photo, a rich group item uses the
			// group icon keyed by session id and subject, and any other group item uses an MMS
			// group icon built from its thread's recipient names.
			if (!item.isGroupChatItem())
			{
				ContactInfo info = item.getContact();
				return ContactPhotoLoader.getInstance().loadNotificationBitmap(context, info, item.isRichItem());
			}
			else if (item.isRichItem())
			{
				String title = AppUtils.getGroupSubjectById(item.getSessionId());
				return ContactPhotoLoader.getInstance().getJoynGroupIcon(context, item.getSessionId(), title);
			}
			else
			{
				// Group-chat items that are not rich are assumed to be NativeMessagingItem; any
				// other type throws ClassCastException here.
				long threadId = ((NativeMessagingItem) item).getThreadId();
				MessageStore store = MessageStore.forThread(JibeApplication.getInstance(), threadId);
				String recepientNames = AppUtils.joinNames(JibeApplication.getInstance(), store.getRecipients());
				return ContactPhotoLoader.getInstance().getMmsGroupIcon(context, threadId, recepientNames);
			}
		}
		catch (IOException e)
		{
			// An IOException from any of the loaders is logged and falls through to null, so the
			// notification goes without a large icon.
			Log.e(TAG, "Exception getting thumbnail for " + item, e);
		}

		return null;
	}

	/**
	 * Broadcast that marks a missed group-chat invitation as seen, identified by seenId under
	 * EXTRA_ID.
	 */
	public static PendingIntent markGroupInviteSeenIntent(long seenId)
	{
		Bundle extras = new Bundle();
		extras.putLong(NotificationActionsService.EXTRA_ID, seenId);

		return actionBroadcastIntent("st.jibe.intent.action.markMissedGroupChatInvitationAsSeen", extras);
	}

	private static PendingIntent acceptFileTransferIntent(FileTransferItem transfer)
	{
		Bundle extras = new Bundle();
		extras.putLong(NotificationActionsService.EXTRA_ID, transfer.getId());

		return actionBroadcastIntent("st.jibe.intent.action.acceptFileTransfer", extras);
	}

	private static PendingIntent acceptFileTransferWarningsIntent(FileTransferItem transfer)
	{
		Bundle extras = new Bundle();
		extras.putLong(NotificationActionsService.EXTRA_ID, transfer.getId());

		return actionBroadcastIntent("st.jibe.intent.action.acceptFileTransferWarnings", extras);
	}

	private static PendingIntent rejectFileTransferIntent(FileTransferItem transfer)
	{
		Bundle extras = new Bundle();
		extras.putLong(NotificationActionsService.EXTRA_ID, transfer.getId());

		return actionBroadcastIntent("st.jibe.intent.action.rejectFileTransfer", extras);
	}

	private static PendingIntent resendUndeliveredIntent()
	{
		return actionBroadcastIntent("st.jibe.intent.action.resendUndeliveredMessagesAsSms");
	}

	private static PendingIntent dismissUndeliveredIntent()
	{
		return actionBroadcastIntent("st.jibe.intent.action.dismissUndeliveredMessages");
	}

	private static PendingIntent rejectGroupInvitationIntent(Bundle extras)
	{
		return actionBroadcastIntent("st.jibe.intent.action.rejectGroupChatInvitation", extras);
	}

	private static PendingIntent leaveGroupChatIntent(Bundle extras)
	{
		return actionBroadcastIntent("st.jibe.intent.action.leaveGroupChat", extras);
	}

	private static PendingIntent actionBroadcastIntent(String action)
	{
		return actionBroadcastIntent(action, null);
	}

	/**
	 * extras may be null, in which case the broadcast carries only its action.
	 */
	private static PendingIntent actionBroadcastIntent(String action, Bundle extras)
	{
		Context applicationContext = JibeApplication.getInstance();

		Intent intent = new Intent(action);

		if (extras != null)
		{
			intent.putExtras(extras);
		}

		return broadcastPendingIntent(applicationContext, intent);
	}

	private static PendingIntent openChatIntent(Bundle extras)
	{
		Context applicationContext = JibeApplication.getInstance();

		Intent intent = new Intent(applicationContext, ChatConversationActivity.class);
		intent.putExtras(extras);
		// This flag is what makes the chat screen accept the invitation on open, and not just show
		// the chat.
		intent.putExtra(ChatConversationActivity.EXTRA_ACCEPT_GROUP_CHAT_INVITATION, true);

		return activityPendingIntent(applicationContext, intent);
	}

	public static PendingIntent acceptRejectIntent(Bundle extras)
	{
		Context applicationContext = JibeApplication.getInstance();

		Intent intent = new Intent(applicationContext, AcceptRejectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// SINGLE_TOP reuses an accept/reject screen already on top instead of stacking another
		// one.
		intent.putExtras(extras);

		return activityPendingIntent(applicationContext, intent);
	}

	public static PendingIntent openChatsTabIntent()
	{
		Context applicationContext = JibeApplication.getInstance();

		Intent intent = splashIntent(SplashScreenActivity.TabType.CHATS);
		// Asks the conversations list to scroll to the top when the chats tab opens.
		intent.putExtra(ConversationsFragment.EXTRA_SCROLL_TO_TOP, true);

		return activityPendingIntent(applicationContext, intent);
	}

	public static PendingIntent openRecentsIntent()
	{
		Context applicationContext = JibeApplication.getInstance();

		return activityPendingIntent(applicationContext, splashIntent(SplashScreenActivity.TabType.RECENTS));
	}

	public static PendingIntent contactProfileIntent(CommunicationItem item)
	{
		Context applicationContext = JibeApplication.getInstance();

		// Precondition: item.getContact() is not null.
		long contactId = item.getContact().getContactId();

		Intent intent = new Intent(applicationContext, ContactProfileActivity.class);
		// The contact id is passed under the same extra key that chatActivityIntent uses.
		intent.putExtra("jibe.intent.extra.contactId", contactId);

		return activityPendingIntent(applicationContext, intent);
	}

	private static PendingIntent conversationIntent(CommunicationItem item)
	{
		Context applicationContext = JibeApplication.getInstance();

		String userId = item.getUserId();
		long contactId = item.getContact().getContactId();

		Intent intent = PhoneNumbers.buildMessageIntent(applicationContext, userId, contactId);

		return activityPendingIntent(applicationContext, intent);
	}

	private static PendingIntent contactConversationIntent(CommunicationItem item)
	{
		Context applicationContext = JibeApplication.getInstance();

		String userId = item.getUserId();
		long contactId = item.getContact().getContactId();

		Intent intent = PhoneNumbers.buildContactIntent(applicationContext, userId, contactId);

		return activityPendingIntent(applicationContext, intent);
	}

	private static PendingIntent dialIntent(CommunicationItem item)
	{
		Context applicationContext = JibeApplication.getInstance();

		// Falls back to the raw user id when the contact has no number. Like contactProfileIntent,
		// this needs the item's contact to be non-null.
		String number = item.getContact().getNumber();
		if (number == null)
		{
			number = item.getUserId();
		}

		Intent intent;

		// With the in-app dialer, the splash screen opens on its dialer tab with the number filled
		// in; without it, the system dialer opens on a tel: URI.
		if (FeatureSupport.isDialerSupported())
		{
			intent = splashIntent(SplashScreenActivity.TabType.DIALER);
			intent.putExtra(DialerFragment.EXTRA_PHONE_NUMBER, number);
		}
		else
		{
			intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + number));
		}

		return activityPendingIntent(applicationContext, intent);
	}

	private static Intent splashIntent(SplashScreenActivity.TabType tabType)
	{
		Context applicationContext = JibeApplication.getInstance();

		Intent intent = new Intent(applicationContext, SplashScreenActivity.class);
		// The tab travels as its ordinal, so the receiver maps it back by position and reordering
		// TabType changes which tab opens.
		intent.putExtra(SplashScreenActivity.EXTRA_TAB, tabType.ordinal());
		// CLEAR_TOP with SINGLE_TOP brings an existing splash screen to the front and delivers
		// this intent to it, instead of starting a second one above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

	/**
	 * Items that provide IdProvider use getGroupSessionId; all others fall back to their session id.
	 */
	private static long getItemKey(CommunicationItem item)
	{
		if (item instanceof CommunicationItem.IdProvider)
		{
			return ((CommunicationItem.IdProvider) item).getGroupSessionId();
		}

		return item.getSessionId();
	}

	public static PendingIntent getContentIntent(CommunicationItem item)
	{
		String userId = item.getUserId();
		long key = NotificationUtils.getItemKey(item);

		String number;
		// Stays 0 for every type other than SMS and MMS, which are the only ones with a thread.
		long threadId = 0;

		// SMS and MMS items take their number and thread from the native message; all other types
		// take the number from their contact, which must then be non-null.
		switch (item.getType())
		{
			case SMS_MESSAGE:
			case MMS_MESSAGE:
				number = ((NativeMessagingItem) item).getAddress();
				threadId = ((NativeMessagingItem) item).getThreadId();
				break;
			default:
				number = item.getContact().getNumber();
				break;
		}

		if (item.isGroupChatItem())
		{
			// Group-chat items open as a conference. Only MMS is flagged as not a joyn chat.
			boolean isJoynItemType = item.getType() != CommunicationItem.Type.MMS_MESSAGE;
			// For example, a group MMS opens a conference with jibe.isJoynChat false, while a rich
			// group chat opens one with it true; a non-group item opens a plain chat.
			return conferenceIntent(userId, number, key, threadId, isJoynItemType);
		}
		else
		{
			return chatIntent(userId, number, key, threadId);
		}
	}

	public static PendingIntent chatBundleIntent(Bundle extras)
	{
		Context applicationContext = JibeApplication.getInstance();

		Intent intent = new Intent(applicationContext, ChatConversationActivity.class);
		intent.putExtras(extras);

		return activityPendingIntent(applicationContext, intent);
	}

	private static PendingIntent conferenceIntent(String userId, String number, long sessionId, long threadId, boolean isJoynConfChat)
	{
		Context applicationContext = JibeApplication.getInstance();

		Intent intent = chatActivityIntent(userId, number, sessionId, threadId);
		intent.putExtra("jibe.intent.extra.isConference", true);
		intent.putExtra("jibe.isJoynChat", isJoynConfChat);

		return activityPendingIntent(applicationContext, intent);
	}

	private static PendingIntent chatIntent(String userId, String number, long sessionId, long threadId)
	{
		Context applicationContext = JibeApplication.getInstance();

		Intent intent = chatActivityIntent(userId, number, sessionId, threadId);

		return activityPendingIntent(applicationContext, intent);
	}

	private static Intent chatActivityIntent(String userId, String number, long sessionId, long threadId)
	{
		Context applicationContext = JibeApplication.getInstance();

		Intent intent = new Intent(applicationContext, ChatConversationActivity.class);

		// The contact id is looked up again from userId, not taken from the item, so it follows
		// the current state of the contact lookup.
		long contactId = ContactInfo.lookup(userId).getContactId();

		intent.putExtra("jibe.intent.extra.contactId", contactId);
		intent.putExtra("jibe.intent.extra.userId", userId);
		intent.putExtra("jibe.threadId", threadId);
		intent.putExtra("jibe.intent.extra.sessionid", sessionId);
		intent.putExtra("jibe.intent.extra.phoneNumber", number);

		return intent;
	}

	public static PendingIntent activityPendingIntent(Context context, Intent intent)
	{
		// The clock, cut to an int, serves as the request code, so intents made at different
		// milliseconds stay separate PendingIntents. Two made with an equal intent and the same
		// code resolve to one, and FLAG_UPDATE_CURRENT replaces its extras.
		return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent broadcastPendingIntent(Context context, Intent intent)
	{
		// An implicit intent is pinned to this app's package, so only receivers inside the app get
		// the broadcast. Intents that already name a component or package are left as they are.
		if (intent.getComponent() == null && intent.getPackage() == null)
		{
			intent.setPackage(context.getPackageName());
		}

		return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, 0);
	}

	public static String acceptRejectMessage(Context ctx, long sessionId)
	{
		// Fills the notification message format with the group's subject.
		String subject = AppUtils.getGroupInfo(sessionId).getSubject();
		return ctx.getString(R.string.acceptreject_notification_message, subject);
	}

	public static String blockedUsersMessage(Context ctx, long sessionId)
	{
		GroupInfo group = AppUtils.getGroupInfo(sessionId);
		Set<String> blockedSet = BlockedContactsManager.getInstance().getBlockedAddresses();

		List<String> blockedUsersNames = new ArrayList<String>();

		// Collects the display names of group members whose user id is in the blocked set; the
		// names are then joined by AppUtils.joinWithLimit with a limit of 50.
		for (int i = 0; i < group.getUsers().size(); i++)
		{
			UserInfo user = group.getUsers().get(i);
			String userId = user.getUserId();

			if (blockedSet.contains(userId))
			{
				blockedUsersNames.add(ContactInfo.lookup(userId).getDisplayName());
			}
		}

		String blocked = AppUtils.joinWithLimit(blockedUsersNames, 50);
		// The plural is chosen by the size of the whole blocked set, while the names only cover
		// this group's members.
		int blockedUsersCount = blockedSet.size();

		return ctx.getResources().getQuantityString(R.plurals.acceptreject_with_blocked_users_message_format, blockedUsersCount,
				group.getSubject(), blocked);
	}

	public static CharSequence formatLabel(String name, String route)
	{
		// With no title, the name becomes the bold label, e.g. ("Alice", "SMS") gives "Alice SMS"
		// with "Alice" in bold.
		return formatNotificationText(null, name, route);
	}

	/*
	 * Formats notification line.
	 * Builds following format: [title label: description].
	 * The [label: description] part is not placed in brackets, but parts are delimited by colon.
	 */
	public static CharSequence formatNotificationText(String title, String label, String description)
	{
		// Sanitizing first turns empty inputs into null and line breaks into spaces, so the checks
		// below see one kind of absent value.
		label = sanitize(label);
		title = sanitize(title);
		description = sanitize(description);

		StringBuilder buf = new StringBuilder("");

		int labelEnd = 0;

		// With a title, only the title is bold: ("Bob", "SMS", "hi") gives "Bob  SMS: hi", with
		// bold covering "Bob". Without a title, the label is bold and followed by a single space.
		if (!TextUtils.isEmpty(title))
		{
			buf.append(title);

			labelEnd = buf.length();

			buf.append("  ");

			if (!TextUtils.isEmpty(label))
			{
				buf.append(label).append(": ");
			}
		}
		else if (!TextUtils.isEmpty(label))
		{
			buf.append(label);

			labelEnd = buf.length();

			buf.append(" ");
		}

		if (!TextUtils.isEmpty(description))
		{
			buf.append(description);
		}

		SpannableString span = new SpannableString(buf.toString());

		// labelEnd stays 0 when both title and label are empty, so the plain description, or an
		// empty string, gets no bold span.
		if (labelEnd > 0)
		{
			span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, labelEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return span;
	}

	private static String sanitize(String original)
	{
		// Empty or null becomes null. Otherwise each newline and carriage return becomes a space,
		// e.g. "a\nb" gives "a b", which keeps the text on one line.
		return TextUtils.isEmpty(original) ? null : original.replace('\n', ' ').replace('\r', ' ');
	}
}
