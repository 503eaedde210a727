/*
 * Holds the network's acknowledgement of an answer, read once from the field map that
 * ConfirmationService.parse builds from the MESSAGE body and only read afterwards.
 */
package com.brivavex.rcs.core.ims.service.confirmation;

import java.util.Map;

/**
 * The network's acknowledgement of the user's answer to a confirmation request.
 */
public class ConfirmationAcknowledgement {

	private final String requestId;

	private final String status;

	private final String subject;

	private final String text;

	/**
	 * Keys match root attributes or child element names as parse stores them; a key the document
	 * lacks leaves its field null.
	 */
	ConfirmationAcknowledgement(Map<String, String> fields) {
		this.requestId = fields.get("id");
		this.status = fields.get("status");
		this.subject = fields.get("Subject");
		this.text = fields.get("Text");
	}

	public final String getRequestId() {
		return requestId;
	}

	/**
	 * @return "ok" when the answer was taken, else the reason it was not
	 */
	public final String getStatus() {
		return status;
	}

	public final String getSubject() {
		return subject;
	}

	public final String getText() {
		return text;
	}
}
