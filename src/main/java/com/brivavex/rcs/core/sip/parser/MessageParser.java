/*
 * Parses one SIP message at a time from a byte stream. It reads lines up to LF, builds a request
 * or response from the start line and gathers header lines into Header objects. It then reads
 * exactly Content-Length body bytes, leaving the stream at the start of the next message. Headers
 * are added in the order read, with compact names expanded, so lookups by full name work for
 * either form. Format errors raise ParseException, while a stream that ends early raises
 * EOFException.
 */
package com.brivavex.rcs.core.sip.parser;

import com.brivavex.rcs.core.ParseException;
import com.brivavex.rcs.core.sip.header.Header;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.SipRequest;
import com.brivavex.rcs.core.sip.message.SipResponse;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads SIP messages from a stream transport (RFC 3261, sections 7 and 18.3): the start line,
 * the headers (folded lines joined, compact names expanded) and a body of Content-Length bytes.
 */
public final class MessageParser {

	/**
	 * Single-letter compact header names and their full forms, matched without regard to case in
	 * parseHeader.
	 */
	private static final String[][] COMPACT_NAMES = {
		{ "i", "Call-ID" }, { "m", "Contact" }, { "e", "Content-Encoding" }, { "l", "Content-Length" },
		{ "c", "Content-Type" }, { "f", "From" }, { "s", "Subject" }, { "k", "Supported" },
		{ "t", "To" }, { "v", "Via" }, { "o", "Event" }, { "r", "Refer-To" }, { "b", "Referred-By" },
		{ "u", "Allow-Events" } };

	private MessageParser() {
	}

	/**
	 * Reads one message. Empty lines before the start line (CRLF keep-alives) are skipped.
	 *
	 * @throws EOFException when the stream ends before a whole message was read
	 * @throws ParseException when the text is not a SIP message
	 */
	public static Message parse(InputStream in) throws IOException, ParseException {
		String startLine;
		do {
			startLine = readLine(in);
		} while (startLine.isEmpty());

		Message message = parseStartLine(startLine);

		// Holds the header being built; it is only added once the next unfolded line or the blank
		// line shows that it is complete.
		String previous = null;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
				if (previous == null) {
					throw new ParseException("Continuation line without header: " + line);
				}
				// A folded line is joined with one space: "Subject: a" followed by "  b" gives
				// "Subject: a b".
				previous = previous + " " + line.trim();
			} else {
				if (previous != null) {
					message.addHeader(parseHeader(previous));
				}
				previous = line;
			}
		}
		if (previous != null) {
			message.addHeader(parseHeader(previous));
		}

		// Without a Content-Length header the body is taken as empty and the content stays null.
		int length = 0;
		String contentLength = message.getHeader("Content-Length");
		if (contentLength != null) {
			try {
				length = Integer.parseInt(contentLength.trim());
			} catch (NumberFormatException e) {
				throw new ParseException("Bad Content-Length: " + contentLength);
			}
			if (length < 0) {
				throw new ParseException("Bad Content-Length: " + contentLength);
			}
		}
		if (length > 0) {
			// The buffer is capped at 8192 bytes, so a large declared length is not allocated all
			// at once. Each read asks for at most the bytes still missing, so no bytes of the next
			// message are consumed.
			ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, 8192));
			byte[] chunk = new byte[Math.min(length, 8192)];
			int read = 0;
			while (read < length) {
				int n = in.read(chunk, 0, Math.min(chunk.length, length - read));
				if (n < 0) {
					throw new EOFException("Stream ended inside a message body");
				}
				body.write(chunk, 0, n);
				read += n;
			}
			// The Content-Type read from the headers is passed back in, so setContent leaves it
			// unchanged; when there is none, it stays absent.
			message.setContent(message.getHeader("Content-Type"), body.toByteArray());
		}
		return message;
	}

	private static Message parseStartLine(String line) throws ParseException {
		// The limit of 3 keeps spaces in a reason phrase: "SIP/2.0 404 Not Found" gives [SIP/2.0,
		// 404, Not Found]. A response line without a reason phrase has only two parts and is
		// rejected.
		String[] parts = line.split(" ", 3);
		if (parts.length == 3 && parts[0].equals("SIP/2.0")) {
			try {
				int code = Integer.parseInt(parts[1]);
				// A status code outside 100 to 699 falls through to the ParseException.
				if (code >= 100 && code <= 699) {
					return new SipResponse(code, parts[2]);
				}
			} catch (NumberFormatException e) {
				// falls through to the error below
			}
		} else if (parts.length == 3 && parts[2].equals("SIP/2.0") && isToken(parts[0]) && !parts[1].isEmpty()) {
			return new SipRequest(parts[0], parts[1]);
		}
		throw new ParseException("Not a SIP start line: " + line);
	}

	private static boolean isToken(String s) {
		if (s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Allows letters, digits and the listed marks; anything else ends the check with
			// false.
			if (!Character.isLetterOrDigit(c) && "-.!%*_+`'~".indexOf(c) < 0) {
				return false;
			}
		}
		return true;
	}

	private static Header parseHeader(String line) throws ParseException {
		int colon = line.indexOf(':');
		// A colon at 0 means an empty name, and -1 means there is no colon at all.
		if (colon <= 0) {
			throw new ParseException("Not a header: " + line);
		}
		String name = line.substring(0, colon).trim();
		if (!isToken(name)) {
			throw new ParseException("Not a header: " + line);
		}
		for (String[] compact : COMPACT_NAMES) {
			if (compact[0].equalsIgnoreCase(name)) {
				name = compact[1];
				break;
			}
		}
		return new Header(name, line.substring(colon + 1).trim());
	}

	/**
	 * Reads up to CRLF (or a bare LF), without the line end.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		while (true) {
			int b = in.read();
			if (b < 0) {
				throw new EOFException("Stream ended");
			}
			if (b == '\n') {
				break;
			}
			line.write(b);
		}
		// Bytes are decoded only after the whole line has been read, so multi-byte UTF-8
		// characters are never split; only one trailing CR is dropped.
		byte[] bytes = line.toByteArray();
		int length = bytes.length;
		if (length > 0 && bytes[length - 1] == '\r') {
			length--;
		}
		return new String(bytes, 0, length, StandardCharsets.UTF_8);
	}
}
