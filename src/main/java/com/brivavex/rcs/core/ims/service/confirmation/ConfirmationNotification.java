/*
 * Carries one end user notification out of the field map that ConfirmationService.parse builds;
 * the service hands it to listeners and keeps no record of it, since nothing is answered.
 */
package com.brivavex.rcs.core.ims.service.confirmation;

import java.util.Map;

/**
 * An end user notification: a subject and text shown with one button.
 */
public class ConfirmationNotification {

	private final String requestId;

	private final String subject;

	private final String text;

	private final String buttonPositive;

	ConfirmationNotification(Map<String, String> fields) {
		this.requestId = fields.get("id");
		this.subject = fields.get("Subject");
		this.text = fields.get("Text");
		// ButtonOK is the label of the single button; when the document has none the getter
		// returns null.
		this.buttonPositive = fields.get("ButtonOK");
	}

	public final String getRequestId() {
		return requestId;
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
}
