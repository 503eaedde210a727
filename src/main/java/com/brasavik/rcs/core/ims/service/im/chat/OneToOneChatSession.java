/*
 * A one-to-one chat session that adds nothing to InstantMessageSession: each constructor hands its
 * arguments to the matching superclass constructor, one for a chat this side opens and one for a
 * received INVITE.
 */
package com.brasavik.rcs.core.ims.service.im.chat;

import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.im.InstantMessagingService;

/**
 * A chat with one contact.
 */
public class OneToOneChatSession extends InstantMessageSession {

	/**
	 * A chat this side starts
	 *
	 * @param firstMessage sent with the INVITE, or null
	 */
	public OneToOneChatSession(InstantMessagingService parent, String contact, InstantMessage firstMessage) {
		super(parent, contact, firstMessage);
	}

	/**
	 * A chat the contact starts
	 */
	public OneToOneChatSession(InstantMessagingService parent, SipRequest invite) {
		super(parent, invite);
	}
}
