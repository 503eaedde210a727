/*
 * Built by ConfirmationService for each incoming confirmation request and kept in its pending map
 * by id until the user answers through acceptRequest or declineRequest, which send the answer to
 * the sender held here.
 */
package com.brivavex.rcs.core.ims.service.confirmation;

import java.util.Map;

/**
 * An end user confirmation request: the user accepts or declines, with a PIN when asked for one,
 * before the timeout.
 */
public class ConfirmationRequest {

	private final String requestId;

	private final String sender;

	private final String subject;

	private final String text;

	private final String buttonPositive;

	private final String buttonNegative;

	private final boolean pinRequired;

	private final int timeout;

	ConfirmationRequest(String sender, Map<String, String> fields) {
		this.sender = sender;
		this.requestId = fields.get("id");
		this.subject = fields.get("Subject");
		this.text = fields.get("Text");
		this.buttonPositive = fields.get("ButtonAccept");
		this.buttonNegative = fields.get("ButtonReject");
		// Only the text true, in any case, requires a PIN; a missing or other value leaves it
		// false.
		this.pinRequired = "true".equalsIgnoreCase(fields.get("pin"));
		// A missing or non-numeric timeout becomes 0, so abc gives 0 while " 30 " gives 30.
		this.timeout = ConfirmationService.parseInt(fields.get("timeout"));
	}

	public final String getRequestId() {
		return requestId;
	}

	/**
	 * @return the URI the answer goes to
	 */
	final String getSender() {
		return sender;
	}

	public final String getSubject() {
		return subject;
	}

	public final String getText() {
		return text;
	}

	public final String getButtonPositive() {
		return buttonPositive;
	}

	public final String getButtonNegative() {
		return buttonNegative;
	}

	public final boolean isPinRequired() {
		return pinRequired;
	}

	/**
	 * @return seconds the user has to answer, 0 for no limit
	 */
	public final int getTimeout() {
		return timeout;
	}
}
