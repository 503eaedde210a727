/*
 * Builds and reads the CPIM envelope of chat messages, plus the XML bodies of IMDN and
 * isComposing. parse splits a byte array into CPIM headers, inner MIME headers and body through
 * readHeaders, sharing a one-element cursor array between the two passes. toInstantMessage then
 * maps those headers to an InstantMessage. The XML bodies are built by string concatenation and
 * read back with regular expressions, each taking its first match.
 */
package com.brasavik.rcs.core.ims.service.im;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The CPIM wrapper of chat messages (RFC 3862) with the IMDN headers (RFC 5438), and the bodies
 * of delivery/display notifications and of isComposing (RFC 3994).
 */
public final class CpimMessage {

	public static final String MIME_TYPE = "message/cpim";

	public static final String IMDN_TYPE = "message/imdn+xml";

	public static final String IS_COMPOSING_TYPE = "application/im-iscomposing+xml";

	public static final String STATUS_DELIVERED = "delivered";

	public static final String STATUS_DISPLAYED = "displayed";

	public static final String STATUS_FAILED = "failed";

	/**
	 * Captures the id as a run of characters without spaces or '<', skipping the spaces around it
	 * inside the element.
	 */
	private static final Pattern MESSAGE_ID = Pattern.compile("<message-id>\\s*([^<\\s]+)\\s*</message-id>");

	/**
	 * Captures the element name inside status; for example, <status><delivered/></status> gives
	 * delivered.
	 */
	private static final Pattern STATUS = Pattern.compile("<status>\\s*<(\\w+)\\s*/>");

	private static final Pattern STATE = Pattern.compile("<state>\\s*(\\w+)\\s*</state>");

	/**
	 * Finds a numeric offset after the time part. A trailing Z has no sign and does not match, so
	 * such a time stays UTC.
	 */
	private static final Pattern ZONE = Pattern.compile("T[^+-]*([+-])(\\d{2}):?(\\d{2})\\s*$");

	/**
	 * Names are lowercased on parse, so getHeader finds a header whatever case the caller uses.
	 */
	private final Map<String, String> headers;

	private final String contentType;

	private final byte[] content;

	private CpimMessage(Map<String, String> headers, String contentType, byte[] content) {
		this.headers = headers;
		this.contentType = contentType;
		this.content = content;
	}

	public String getHeader(String name) {
		return headers.get(name.toLowerCase(Locale.US));
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * @return the message of this CPIM wrapper, as the given sender sent it
	 */
	public InstantMessage toInstantMessage(String sender) {
		String from = getHeader("From");
		// Takes the URI between the first '<' and the first '>' of From. If both are not there in
		// that order, or the address is anonymous.invalid, the given sender is used instead.
		String uri = from != null && from.indexOf('<') >= 0 && from.indexOf('>') > from.indexOf('<')
				? from.substring(from.indexOf('<') + 1, from.indexOf('>'))
				: sender;
		if (uri == null || uri.contains("anonymous.invalid")) {
			uri = sender;
		}
		String disposition = getHeader("imdn.Disposition-Notification");
		// The delivery and display flags come from substring checks on the disposition header;
		// when the header is missing, neither is asked for.
		disposition = disposition == null ? "" : disposition;
		return new InstantMessage(getHeader("imdn.Message-ID"), uri, contentType, content, parseDate(getHeader("DateTime")),
				disposition.contains("positive-delivery"), disposition.contains("display"));
	}

	/**
	 * @param disposition the IMDN notifications asked for ("positive-delivery, display"), or null
	 */
	public static byte[] build(String from, String to, String messageId, String disposition, String contentType, byte[] content) {
		StringBuilder head = new StringBuilder();
		head.append("From: <").append(from).append(">\r\n");
		head.append("To: <").append(to).append(">\r\n");
		head.append("NS: imdn <urn:ietf:params:imdn>\r\n");
		head.append("imdn.Message-ID: ").append(messageId).append("\r\n");
		head.append("DateTime: ").append(formatDate(new Date())).append("\r\n");
		if (disposition != null) {
			head.append("imdn.Disposition-Notification: ").append(disposition).append("\r\n");
		}
		// One empty line ends the CPIM headers and a second ends the inner MIME headers; parse
		// relies on both to find the body.
		head.append("\r\n");
		head.append("Content-Type: ").append(contentType).append("\r\n");
		// Counts the content bytes, not its characters.
		head.append("Content-Length: ").append(content.length).append("\r\n");
		head.append("\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = head.toString().getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	/**
	 * @return the CPIM message, or null when it is not one
	 */
	public static CpimMessage parse(byte[] data) {
		if (data == null) {
			return null;
		}
		Map<String, String> headers = new LinkedHashMap<String, String>();
		int[] position = { 0 };
		// The first pass reads the CPIM headers and moves the cursor past their empty line; the
		// second reads the inner headers from there. If either block lacks its empty line, the
		// data is not treated as CPIM.
		if (!readHeaders(data, position, headers)) {
			return null;
		}
		Map<String, String> inner = new LinkedHashMap<String, String>();
		if (!readHeaders(data, position, inner)) {
			return null;
		}
		// Everything after the inner headers is the body. Content-Length is not consulted, and a
		// missing inner Content-Type means text/plain.
		byte[] body = new byte[data.length - position[0]];
		System.arraycopy(data, position[0], body, 0, body.length);
		String type = inner.get("content-type");
		return new CpimMessage(headers, type == null ? "text/plain" : type, body);
	}

	/**
	 * Reads header lines up to an empty line.
	 */
	private static boolean readHeaders(byte[] data, int[] position, Map<String, String> headers) {
		int p = position[0];
		while (p < data.length) {
			// Lines end at LF, with a trailing CR dropped, so both CRLF and bare LF work.
			int end = p;
			while (end < data.length && data[end] != '\n') {
				end++;
			}
			String line = new String(data, p, end - p, StandardCharsets.UTF_8);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			p = end + 1;
			if (line.isEmpty()) {
				// Clamped for a last line of just CR with no LF. Example: for "A: 1\r\n\r" the
				// cursor lands at data.length and the body is empty.
				position[0] = Math.min(p, data.length);
				return true;
			}
			int colon = line.indexOf(':');
			// A line with no colon, or one that starts with a colon, fails the parse. A repeated
			// header name keeps its last value.
			if (colon <= 0) {
				return false;
			}
			headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
		}
		// Running out of data before an empty line counts as failure.
		return false;
	}

	/**
	 * @return the body of a delivery or display notification
	 */
	public static String buildImdn(String messageId, String status) {
		// Only displayed makes a display notification; delivered, failed or any other status goes
		// into a delivery notification.
		String kind = STATUS_DISPLAYED.equals(status) ? "display-notification" : "delivery-notification";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<imdn xmlns=\"urn:ietf:params:xml:ns:imdn\"><message-id>"
				+ messageId + "</message-id><datetime>" + formatDate(new Date()) + "</datetime><" + kind + "><status><"
				+ status + "/></status></" + kind + "></imdn>";
	}

	/**
	 * @return message id and status of a notification body, or null
	 */
	public static String[] parseImdn(byte[] body) {
		String xml = new String(body, StandardCharsets.UTF_8);
		Matcher id = MESSAGE_ID.matcher(xml);
		Matcher status = STATUS.matcher(xml);
		// Both patterns must match. The first id and the first status in the body are taken.
		if (id.find() && status.find()) {
			return new String[] { id.group(1), status.group(1) };
		}
		return null;
	}

	public static String buildIsComposing(boolean active) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>"
				+ (active ? "active" : "idle") + "</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>";
	}

	/**
	 * @return true when an isComposing body says "active"
	 */
	public static boolean parseIsComposing(byte[] body) {
		Matcher state = STATE.matcher(new String(body, StandardCharsets.UTF_8));
		// Only an exact active state counts; idle, any other word, or no state element gives
		// false.
		return state.find() && "active".equals(state.group(1));
	}

	private static String formatDate(Date date) {
		// A fresh formatter is made on each call, since these methods are static and
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static Date parseDate(String value) {
		if (value != null) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				// parse reads the leading date and time as UTC and ignores any text after them, so
				// the offset is applied next.
				Date date = format.parse(value);
				Matcher zone = ZONE.matcher(value);
				if (zone.find()) {
					// Example: +02:00 gives (2*60+0)*60000 = 7200000 ms, which is subtracted to
					// turn local time into UTC; a minus sign adds it instead.
					long offset = (Integer.parseInt(zone.group(2)) * 60 + Integer.parseInt(zone.group(3))) * 60000L;
					date = new Date(date.getTime() - ("+".equals(zone.group(1)) ? offset : -offset));
				}
				return date;
			} catch (ParseException e) {
				// the time of reception is used
			}
		}
		return new Date();
	}
}
