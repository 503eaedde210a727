/*
 * Maps long ids given by the SDK to chat sessions in a concurrent map, so code that holds an id
 * finds its session and code that holds a session finds its id. Group chats are also matched to
 * file transfers, through the transfer's chat id and the chat's contribution id. The map is
 * emptied when the service stops.
 */
package com.brasavik.rcs.core.ims.service;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.im.chat.GroupChatSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the chat sessions under the ids the SDK gives them, so that what refers to a chat by its
 * id (a file sent to a group, a transfer of a group chat) finds its session.
 */
public class MessagingService extends ImsService {

	/**
	 * Concurrent so lookups from other threads can run while sessions are added or removed. An
	 * entry under -1 could not be told apart from the -1 the lookups below return for none.
	 */
	private final Map<Long, InstantMessageSession> chats = new ConcurrentHashMap<Long, InstantMessageSession>();

	public MessagingService(ImsModule parent) {
		super(parent);
	}

	/**
	 * Keeps a chat session under an id.
	 */
	public final void addChatSession(long id, InstantMessageSession session) {
		// Replaces any session already under this id, which drops the earlier one from the map.
		chats.put(id, session);
	}

	public final void removeChatSession(long id) {
		chats.remove(id);
	}

	/**
	 * @return the id of a chat session, or -1 when it has none
	 */
	public final long getChatSessionId(InstantMessageSession session) {
		// A linear scan that compares by identity, not equals. If one session sits under two ids,
		// whichever entry the map's iteration meets first wins.
		for (Map.Entry<Long, InstantMessageSession> chat : chats.entrySet()) {
			if (chat.getValue() == session) {
				return chat.getKey();
			}
		}
		return -1;
	}

	/**
	 * @return the id of the group chat a transfer belongs to (by its chat id), or -1 when none
	 */
	public final long a(ContentSharingTransferSession transfer) {
		// Only file transfers carry a chat id, so any other transfer, or one whose chat id is
		// null, yields -1.
		if (!(transfer instanceof com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession)) {
			return -1;
		}
		String chatId = ((com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession) transfer).getChatId();
		if (chatId == null) {
			return -1;
		}
		for (Map.Entry<Long, InstantMessageSession> chat : chats.entrySet()) {
			// Only group chats are matched, by their contribution id against the transfer's chat
			// id. A one-to-one chat with the same contribution id is passed over.
			if (chat.getValue() instanceof GroupChatSession && chatId.equals(chat.getValue().getContributionId())) {
				return chat.getKey();
			}
		}
		return -1;
	}

	/**
	 * @return the group chat of that id, or null when there is none or it is not a group chat
	 */
	public final GroupChatSession e(long id) {
		InstantMessageSession chat = chats.get(id);
		return chat instanceof GroupChatSession ? (GroupChatSession) chat : null;
	}

	@Override
	protected void onStop(com.brivavex.rcs.core.TerminationReason reason) {
		super.onStop(reason);
		// Cleared after the parent has stopped, so no session of the stopped service is found by
		// id afterwards.
		chats.clear();
	}
}
