/*
 * Summary entry for a group conversation. It is either a conference, identified by a positive
 * conferenceId, or an ad hoc group identified only by its contact list. The display name is
 * computed lazily, from the conference or from the joined contact names, and is recomputed
 * whenever a group state change becomes the latest item. Equality and hashing use conferenceId
 * when either side has one and fall back to the contacts otherwise. populateIntent and
 * getDescriptionText render the entry for the conversation screen and the list.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.util.chat.GroupChatUtils;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;

public final class GroupChatItem extends ConversationSummary {
	private ContactList contacts;
	private long conferenceId;
	private String displayName;
	private boolean showGroupEvents;
	private boolean readOnly = false;

	/**
	 * A name passed here is used as given; refreshName runs only later, on a state change or when
	 * the name is still null.
	 */
	public GroupChatItem(ContactList recipients, long conferenceId, String displayName) {
		this(recipients);
		this.conferenceId = conferenceId;
		this.displayName = displayName;
	}

	/**
	 * The name is computed immediately from the conference id, or from the contacts if the id is
	 * not positive.
	 */
	public GroupChatItem(ContactList recipients, long conferenceId) {
		this(recipients);
		setConferenceId(conferenceId);
		refreshName();
	}

	/**
	 * conferenceId stays 0, so this item is not a conference, and its name is built on the first
	 * getDisplayName call.
	 */
	public GroupChatItem(ContactList recipients) {
		contacts = recipients;
	}

	public final String getDisplayName() {
		if (displayName == null) {
			refreshName();
		}
		return displayName;
	}

	private void refreshName() {
		if (isConference()) {
			nameFromConference();
		} else {
			nameFromContacts();
		}
	}

	private void nameFromConference() {
		JibeApplication.getInstance();
		displayName = AppUtils.getGroupDisplayName(conferenceId);
	}

	private void nameFromContacts() {
		JibeApplication application = JibeApplication.getInstance();
		displayName = AppUtils.joinContactNames(application, contacts);
	}

	public final boolean isConference() {
		// Only an item with a conference id counts as a conference.
		return conferenceId > 0;
	}

	/**
	 * Set the read only property of this item: a group chat the user has left is read only.
	 */
	public final void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Group events are shown only for conferences, whatever showGroupEvents holds.
	 */
	public final boolean isShowingEvents() {
		return isConference() && showGroupEvents;
	}

	public final void setShowGroupEvents(boolean showGroupEvents) {
		this.showGroupEvents = showGroupEvents;
	}

	@Override
	public final void setLatestItem(CommunicationItem item) {
		super.setLatestItem(item);
		// A group state change as the latest item recomputes the cached name.
		if (item != null && item.getType() == CommunicationItem.Type.GROUP_STATE_CHANGE) {
			refreshName();
		}
	}

	@Override
	public final String getDescriptionText(Context context) {
		String lastMessage = "";
		CommunicationItem lastItem = getLatestItem();
		if (lastItem.getType() == CommunicationItem.Type.GROUP_STATE_CHANGE) {
			GroupStateChangeItem2 latest = (GroupStateChangeItem2) lastItem;
			Resources res = context.getResources();

			String name = null;
			String baseMessage = null;
			// States 1 to 3 name the users listed in the change, while 4 and 5 use the abbreviated
			// subject. Any other state leaves the text empty. Example: state 2 gives the users'
			// display string, a space, then the user-left text.
			switch (latest.getState()) {
				case 1:
					name = AppUtils.getUsersDisplayString(AppUtils.splitToList(latest.getUserId()));
					baseMessage = res.getString(R.string.user_joined);
					break;
				case 2:
					name = AppUtils.getUsersDisplayString(AppUtils.splitToList(latest.getUserId()));
					baseMessage = res.getString(R.string.user_left);
					break;
				case 3:
					List<String> userIds = AppUtils.splitToList(latest.getUserId());
					int numberOfRecipients = userIds.size();
					name = AppUtils.getUsersDisplayString(userIds);
					baseMessage = GroupChatUtils.getInviteFailedMessage(res, latest, numberOfRecipients);
					break;
				case 4:
					name = AppUtils.abbreviate(latest.getSubject());
					baseMessage = res.getString(R.string.user_connected);
					break;
				case 5:
					name = AppUtils.abbreviate(latest.getSubject());
					baseMessage = res.getString(R.string.user_disconnected);
					break;
			}

			if (baseMessage != null && name != null) {
				lastMessage = name + ' ' + baseMessage;
			}
		} else {
			lastMessage = super.getDescriptionText(context);
		}

		return lastMessage;
	}

	public final long getConferenceId() {
		return conferenceId;
	}

	private void setConferenceId(long id) {
		conferenceId = id;
	}

	@Override
	public final boolean matchesSearch(String search) {
		boolean found = false;
		// Only contact names are searched, not displayName; an empty contact list never matches.
		for (ContactInfo contact : contacts) {
			if (matchesText(contact.getName(), search)) {
				// Match found.
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public final boolean matchesItem(CommunicationItem item) {
		// An ad hoc group has conferenceId 0, so it matches only items whose session id value is
		// 0.
		return super.matchesItem(item) && this.conferenceId == item.getSessionIdValue();
	}

	@Override
	public final boolean equals(Object other) {
		boolean result = super.equals(other);
		if (result) {
			if (getClass() != other.getClass()) {
				result = false;
			} else {
				GroupChatItem that = (GroupChatItem) other;
				// If conference has gotten id, use that for equality check. Otherwise compare contacts.
				if (this.conferenceId == 0 && that.conferenceId == 0) {
					result = (this.contacts.equals(that.contacts));
				} else {
					result = (this.conferenceId == that.conferenceId);
				}
			}
		}
		return result;
	}

	@Override
	public final int hashCode() {
		int result = super.hashCode();
		// conferenceId is always hashed, and contacts only when it is 0. Equal items therefore
		// hash alike: both sides share the same id, and when the id is 0 the contacts are equal
		// too.
		result = 31 * result + (int) (conferenceId ^ (conferenceId >>> 32));
		if (conferenceId == 0) {
			result = 31 * result + contacts.hashCode();
		}
		return result;
	}

	@Override
	public final boolean isGroupChat() {
		return true;
	}

	@Override
	public final void populateIntent(Intent intent) {
		intent.putExtra("jibe.intent.extra.isConference", true);
		// The session id extra is set even when conferenceId is 0.
		intent.putExtra("jibe.intent.extra.sessionid", conferenceId);

		if (isConference()) {
			// User ids are passed as phone numbers too.
			String userIds = AppUtils.getGroupUserNames(conferenceId);
			intent.putExtra("jibe.intent.extra.userId", userIds);
			intent.putExtra("jibe.intent.extra.phoneNumber", userIds);
		} else {
			// A non-conference group passes its history thread id instead of user names.
			intent.putExtra("jibe.threadId", getHistory().getThreadId());
		}
		intent.putExtra("jibe.isJoynChat", isConference());
	}

	@Override
	protected final String getLastMessageText(boolean inCurrentThread) {
		CommunicationItem item = getLatestItem(inCurrentThread);
		String text;
		// Session and group-state items, or no item at all, give an empty sender prefix; other
		// items give the display name of their sender group.
		if (item == null || item.getType() == CommunicationItem.Type.SESSION || item.getType() == CommunicationItem.Type.GROUP_STATE_CHANGE) {
			text = "";
		} else {
			text = item.getContactGroup().getDisplayName();
		}
		return text;
	}
}
