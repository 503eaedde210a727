package com.brasavik.rcs.core.ims.service.im;

import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

/**
 * Told what the instant messaging service receives: messages in pager mode, and the invitations
 * to chats and transfers.
 */
public interface InstantMessageListener {

	/**
	 * A message came outside a session (SIP MESSAGE); notifications and isComposing come this way
	 * too, under their own content types
	 */
	void onMessageReceived(InstantMessage message);

	/**
	 * A contact invites this side to a one-to-one chat
	 */
	void onSessionInvitation(InstantMessageSession session);

	/**
	 * A contact offers a file
	 */
	void onFileTransferInvitation(ContentSharingTransferSession session);

	/**
	 * A contact offers an image during a call
	 */
	void onImageSharingInvitation(ContentSharingTransferSession session);

	/**
	 * A conference focus invites this side to a group chat
	 */
	void onGroupSessionInvitation(InstantMessageSession session);
}
