/*
 * Adds the conference parts to a chat session. When this side starts the chat, the INVITE goes to
 * the factory with a Subject header and a resource list of the invitees, and the focus URI is
 * learnt from the Contact of the 2xx answer; when invited, that URI comes from the Contact of the
 * INVITE. completeSession uses the focus URI to create a subscriber, joins MSRP through the
 * parent, then subscribes, and addParticipant sends its REFER to the same URI.
 */
package com.brasavik.rcs.core.ims.service.im.chat;

import com.brasavik.rcs.core.ims.protocol.sip.SipContent;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.service.ImsReference;
import com.brasavik.rcs.core.ims.service.SessionCompletionException;
import com.brasavik.rcs.core.ims.service.SessionPreparationException;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.im.InstantMessagingService;
import com.brivavex.rcs.core.ims.events.conference.ConferenceEventSubscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat of several contacts through a conference focus: this side invites the conference factory
 * with the list of participants, or is invited by the focus. The participants are followed with a
 * subscription to the conference event package once the session is set up; more contacts are
 * referred to the focus.
 */
public class GroupChatSession extends InstantMessageSession {

	private final List<String> participants;

	private final String subject;

	private volatile String conferenceUri;

	private volatile ConferenceEventSubscriber conferenceEventSubscriber;

	/**
	 * A group chat this side starts
	 *
	 * @param conferenceFactoryUri the URI of the conference factory
	 * @param participants the URIs or numbers of the contacts invited
	 * @param subject the subject of the chat, or null
	 */
	public GroupChatSession(InstantMessagingService parent, String conferenceFactoryUri, List<String> participants, String subject) {
		super(parent, conferenceFactoryUri, null);
		// The list is copied, so later changes to the caller's list do not alter who is invited.
		this.participants = new ArrayList<String>(participants);
		this.subject = subject;
	}

	/**
	 * A group chat the focus invites this side to
	 */
	public GroupChatSession(InstantMessagingService parent, SipRequest invite) {
		super(parent, invite);
		this.participants = new ArrayList<String>();
		this.subject = invite.getHeader("Subject");
		com.brivavex.rcs.core.sip.header.ContactHeader contact = invite.getStackMessage().getContact();
		// Falls back to the remote contact when the INVITE has no usable Contact address.
		this.conferenceUri = contact != null && contact.getAddress() != null ? contact.getAddress().getUri() : getRemoteContact();
	}

	public final String getSubject() {
		return subject;
	}

	/**
	 * @return the subscription that follows the participants, or null before the session is set up
	 */
	public final ConferenceEventSubscriber c() {
		return conferenceEventSubscriber;
	}

	/**
	 * @return the chat id (the Contribution-ID)
	 */
	public final String d() {
		return getContributionId();
	}

	/**
	 * Invites the contact into the running conference: a REFER to the focus, on its own dialog
	 */
	public final void addParticipant(String contact) {
		String domain = getImsService().getImsCore().getUserProfile().getHomeDomain();
		// The REFER goes to conferenceUri, which an invited session sets in its constructor and a
		// started one only sets after the 2xx answer.
		ImsReference reference = new ImsReference(getImsService(), conferenceUri,
				com.brasavik.rcs.core.ims.network.sip.SipUtils.buildUri(contact, domain), null, null);
		reference.setContributionId(getContributionId());
		reference.refer();
	}

	@Override
	protected void prepareInvite(SipRequest invite) {
		super.prepareInvite(invite);
		if (subject != null) {
			invite.setHeader("Subject", subject);
		}
	}

	@Override
	protected SipContent[] buildSessionContent() throws SessionPreparationException {
		SipContent[] content = super.buildSessionContent();
		// Invited sessions, and started ones with no invitees, send only the parent's content.
		if (isIncoming() || participants.isEmpty()) {
			return content;
		}
		// Builds e.g. <list><entry uri="sip:x@home"/></list>, with each invitee run through
		// SipUtils.buildUri, and appends it after the parent's parts as one more body part.
		StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		list.append("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\"><list>");
		String domain = getImsService().getImsCore().getUserProfile().getHomeDomain();
		for (String participant : participants) {
			list.append("<entry uri=\"").append(com.brasavik.rcs.core.ims.network.sip.SipUtils.buildUri(participant, domain))
					.append("\"/>");
		}
		list.append("</list></resource-lists>");
		SipContent[] all = new SipContent[content.length + 1];
		System.arraycopy(content, 0, all, 0, content.length);
		all[content.length] = new SipContent("application/resource-lists+xml", list.toString());
		return all;
	}

	@Override
	protected void onSipMessage(SipResponse response) {
		// Only a success answer sets the focus URI; provisional and failed answers leave it as it
		// was.
		if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
			com.brivavex.rcs.core.sip.header.ContactHeader contact = response.getStackMessage().getContact();
			if (contact != null && contact.getAddress() != null) {
				conferenceUri = contact.getAddress().getUri();
			}
		}
	}

	@Override
	protected void completeSession() throws SessionCompletionException {
		// The subscriber is created and exposed through c() before MSRP is joined, but subscribe
		// is only sent once super.completeSession returns; if that throws, no subscription goes
		// out. With no focus URI known there is no subscriber at all.
		ConferenceEventSubscriber subscriber = conferenceUri == null ? null : new ConferenceEventSubscriber(getImsService(), conferenceUri);
		conferenceEventSubscriber = subscriber;
		super.completeSession();
		if (subscriber != null) {
			subscriber.subscribe();
		}
	}
}
