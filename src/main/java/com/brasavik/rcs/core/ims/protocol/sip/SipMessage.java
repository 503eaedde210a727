/*
 * Wraps a message of the underlying SIP stack so the services can read and change its headers.
 * Each subclass supplies the stack message, and every header method here works on that object
 * directly, so changes go straight into the message that will be sent.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

import com.brivavex.rcs.core.sip.header.Header;
import com.brivavex.rcs.core.sip.message.Message;

/**
 * A SIP message as the services handle it, over the message of the SIP stack.
 */
public abstract class SipMessage {

	public abstract Message getStackMessage();

	/**
	 * @return the value of the first header of that name, or null
	 */
	public final String getHeader(String name) {
		return getStackMessage().getHeader(name);
	}

	public final void addHeader(Header header) {
		getStackMessage().addHeader(header);
	}

	public final void setHeader(String name, String value) {
		getStackMessage().setHeader(name, value);
	}

	/**
	 * @return the Content-Type, or null when the message has no body
	 */
	public final String getContentType() {
		return getHeader("Content-Type");
	}

	@Override
	public final String toString() {
		// Gives the full message text as the stack formats it.
		return getStackMessage().asString();
	}
}
