/*
 * Holds one chat message in immutable fields set once by the constructor. The session and the
 * service build it from a parsed CPIM message, from a raw pager body, or from text this side
 * sends, and listeners read it back through the getters.
 */
package com.brasavik.rcs.core.ims.service.im;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A message of a chat: received in a session or in pager mode, or sent by this side. Its content
 * is the inner content of the CPIM message that carried it.
 */
public class InstantMessage {

	private final String messageId;

	private final String sender;

	private final String contentType;

	private final byte[] content;

	private final Date date;

	private final boolean deliveryReportRequested;

	private final boolean displayReportRequested;

	public InstantMessage(String messageId, String sender, String contentType, byte[] content, Date date,
			boolean deliveryReportRequested, boolean displayReportRequested) {
		this.messageId = messageId;
		this.sender = sender;
		this.contentType = contentType;
		this.content = content;
		this.date = date;
		this.deliveryReportRequested = deliveryReportRequested;
		this.displayReportRequested = displayReportRequested;
	}

	/**
	 * @return the IMDN Message-ID
	 */
	public final String getMessageId() {
		return messageId;
	}

	/**
	 * @return the URI of the sender
	 */
	public final String getSender() {
		return sender;
	}

	public final String getContentType() {
		return contentType;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller that changes it changes this
	 * message too.
	 */
	public final byte[] getContent() {
		return content;
	}

	/**
	 * @return the content as UTF-8 text
	 */
	public final String getText() {
		// Decodes as UTF-8 whatever the content type says; null content gives null rather than an
		// empty string.
		return content == null ? null : new String(content, StandardCharsets.UTF_8);
	}

	public final Date getDate() {
		return date;
	}

	public final boolean isDeliveryReportRequested() {
		return deliveryReportRequested;
	}

	@Override
	public String toString() {
		return "InstantMessage[" + messageId + " from " + sender + ", " + contentType + "]";
	}
}
