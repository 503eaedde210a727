/*
 * Models a SIP message as a start line supplied by the subclass, a Headers block and an optional
 * body, and serialises it to wire bytes. Header changes go through Headers so the cached header
 * text stays current. The CSeq and Call-ID helpers combine into transaction ids that match a
 * request with its responses. The body and Content-Type change together through setContent, while
 * Content-Length is never stored for output but computed in getBytes.
 */
package com.brivavex.rcs.core.sip.message;

import com.brivavex.rcs.core.sip.header.ContactHeader;
import com.brivavex.rcs.core.sip.header.Header;

import java.nio.charset.StandardCharsets;

/**
 * A SIP message (RFC 3261, section 7): a start line, headers and an optional body.
 */
public abstract class Message {

	/**
	 * Which side started the transaction a message belongs to.
	 */
	public enum Direction {
		INCOMING, OUTGOING
	}

	private final Headers headers = new Headers();

	/**
	 * Either null or non-empty, because setContent turns an empty body into null.
	 */
	private byte[] content;

	public abstract boolean isRequest();

	public final boolean isResponse() {
		return !isRequest();
	}

	/**
	 * @return true for an ACK request, which never gets a response
	 */
	public boolean isAck() {
		return false;
	}

	protected abstract String getStartLine();

	public final Headers getHeaders() {
		return headers;
	}

	/**
	 * @return the value of the first header of that name (compared without regard to case), or null
	 */
	public final String getHeader(String name) {
		Header header = headers.get(name);
		return header == null ? null : header.getValue();
	}

	public final void addHeader(Header header) {
		headers.add(header);
	}

	/**
	 * Replaces every header of that name by one with the given value.
	 */
	public final void setHeader(String name, String value) {
		// Because the old header is removed first, a replaced header moves to the end of the
		// header order.
		headers.remove(name);
		headers.add(new Header(name, value));
	}

	public final void removeHeader(String name) {
		headers.remove(name);
	}

	/**
	 * @return the body, or null when the message has none
	 */
	public final byte[] getRawContent() {
		return content;
	}

	/**
	 * @return the body as UTF-8 text, or null when the message has none
	 */
	public final String getContent() {
		return content == null ? null : new String(content, StandardCharsets.UTF_8);
	}

	/**
	 * Sets the body and its Content-Type; a null or empty body removes both.
	 */
	public final void setContent(String contentType, byte[] body) {
		if (body == null || body.length == 0) {
			content = null;
			removeHeader("Content-Type");
		} else {
			content = body;
			if (contentType == null) {
				removeHeader("Content-Type");
			} else if (!contentType.equals(getHeader("Content-Type"))) {
				setHeader("Content-Type", contentType);
			}
		}
	}

	public final String getCallId() {
		return getHeader("Call-ID");
	}

	/**
	 * @return the first Contact; with no Contact header, or one that does not parse, a contact
	 *         without address or feature tags
	 */
	public final ContactHeader getContact() {
		return ContactHeader.parse(getHeader("Contact"));
	}

	/**
	 * @return the sequence number of the CSeq header, or -1 when it is missing or not a number
	 */
	public final long getCSeqNumber() {
		String cseq = getHeader("CSeq");
		if (cseq == null) {
			return -1;
		}
		// E.g. "314 INVITE" splits into [314, INVITE] and yields 314; a blank value splits into
		// [""], which fails to parse and yields -1.
		String[] parts = cseq.trim().split("\\s+");
		try {
			return Long.parseLong(parts[0]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return the method of the CSeq header, or null when it is missing
	 */
	public final String getCSeqMethod() {
		String cseq = getHeader("CSeq");
		if (cseq == null) {
			return null;
		}
		String[] parts = cseq.trim().split("\\s+");
		// A CSeq of just "314" has no method and gives null.
		return parts.length < 2 ? null : parts[1];
	}

	/**
	 * A request and every response to it share one id: the Call-ID, the CSeq number and method,
	 * and the side that started the transaction.
	 */
	public final String getTransactionId(Direction direction) {
		return getTransactionId(getCSeqMethod(), direction);
	}

	/**
	 * The id of the transaction with the same Call-ID and CSeq number but another method, e.g. the
	 * ACK that follows an INVITE.
	 */
	public final String getTransactionId(String method, Direction direction) {
		// E.g. Call-ID abc, CSeq "1 INVITE" and OUTGOING give "abc/1/INVITE/OUTGOING"; a missing
		// Call-ID or method appears as "null", and a missing number as -1.
		return getCallId() + "/" + getCSeqNumber() + "/" + method + "/" + direction;
	}

	/**
	 * @return the message as sent on the wire, with a Content-Length made from the body
	 */
	public final byte[] getBytes() {
		// Content-Length counts body bytes, not characters: a 5-byte body writes "Content-Length:
		// 5", and no body writes 0.
		int length = content == null ? 0 : content.length;
		// The blank line after Content-Length ends the headers even when no body follows.
		String head = getStartLine() + "\r\n" + headers.toText() + "Content-Length: " + length + "\r\n\r\n";
		byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
		byte[] bytes = new byte[headBytes.length + length];
		System.arraycopy(headBytes, 0, bytes, 0, headBytes.length);
		if (length > 0) {
			System.arraycopy(content, 0, bytes, headBytes.length, length);
		}
		return bytes;
	}

	public final String asString() {
		return new String(getBytes(), StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return asString();
	}
}
