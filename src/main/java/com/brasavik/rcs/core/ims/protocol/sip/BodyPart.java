/*
 * Splits a message body into parts by its Content-Type. A non-multipart body becomes one part that
 * keeps its bytes and has its type without parameters. A multipart body is scanned as ISO-8859-1
 * text for "--boundary" lines. Each section up to the next delimiter goes to parsePart, which
 * reads the section's headers up to the first blank line and copies the bytes after them.
 * getParameter and stripParameters do the Content-Type text handling for both paths.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

import com.brivavex.rcs.core.ParseException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One part of a message body. A multipart body (RFC 2046) gives one part for each body part
 * between its boundaries; any other body is a single part.
 */
public class BodyPart {

	private final String contentType;

	private final byte[] content;

	BodyPart(String contentType, byte[] content) {
		this.contentType = contentType;
		this.content = content;
	}

	public final String getContentType() {
		return contentType;
	}

	public final byte[] getContent() {
		return content;
	}

	/**
	 * @param content the body
	 * @param contentType its Content-Type; a multipart type must carry a boundary parameter
	 * @throws ParseException when a multipart body has no boundary or none of its delimiters
	 */
	public static BodyPart[] parse(byte[] content, String contentType) throws ParseException {
		// The check ignores case and leading spaces, so " Multipart/Mixed; boundary=x" takes the
		// multipart path.
		if (!contentType.trim().toLowerCase(Locale.US).startsWith("multipart/")) {
			return new BodyPart[] { new BodyPart(stripParameters(contentType), content) };
		}
		String boundary = getParameter(contentType, "boundary");
		if (boundary == null) {
			throw new ParseException("Multipart body without boundary: " + contentType);
		}
		// ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body
		String text = new String(content, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		// The first delimiter opens the body or follows a newline, so a preamble before it is
		// skipped.
		int pos = text.startsWith(delimiter) ? 0 : text.indexOf("\n" + delimiter);
		if (pos < 0) {
			throw new ParseException("Multipart body without its boundary " + boundary);
		}
		List<BodyPart> parts = new ArrayList<BodyPart>();
		// Moves from the newline found above onto the "--" of the delimiter, since the loop
		// measures from the delimiter's own start.
		pos = text.indexOf(delimiter, pos);
		while (true) {
			int afterDelimiter = pos + delimiter.length();
			// "--" right after the delimiter marks the closing delimiter, which ends the scan.
			if (text.startsWith("--", afterDelimiter)) {
				break;
			}
			// A delimiter line with no newline after it ends the scan, and only the parts found so
			// far are returned.
			int start = text.indexOf('\n', afterDelimiter);
			if (start < 0) {
				break;
			}
			start++;
			// The search starts at the newline that ends the delimiter line, so a delimiter on the
			// very next line is found and yields an empty part.
			int next = text.indexOf("\n" + delimiter, start - 1);
			if (next < 0) {
				throw new ParseException("Multipart body without closing boundary");
			}
			// The CR of a CRLF before the next delimiter belongs to the delimiter, not the part.
			// For "--b\r\nContent-Type: text/plain\r\n\r\nhi\r\n--b--", next is 36 and end is 35,
			// so the part content is "hi".
			int end = next > 0 && text.charAt(next - 1) == '\r' ? next - 1 : next;
			// Math.max keeps end from falling below start when two delimiters sit on adjacent
			// lines.
			parts.add(parsePart(content, text, start, Math.max(start, end)));
			// Continues from the next delimiter, skipping the newline in front of it.
			pos = next + 1;
		}
		return parts.toArray(new BodyPart[parts.size()]);
	}

	private static BodyPart parsePart(byte[] content, String text, int start, int end) {
		// A part with no Content-Type header keeps this type, the multipart default.
		String type = "text/plain";
		int pos = start;
		while (pos < end) {
			int eol = text.indexOf('\n', pos);
			if (eol < 0 || eol > end) {
				eol = end;
			}
			// Trimming drops the CR of CRLF lines, so a line holding only "\r" counts as the blank
			// line that ends the headers.
			String line = text.substring(pos, eol).trim();
			pos = eol + 1;
			if (line.isEmpty()) {
				break;
			}
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Type")) {
				type = stripParameters(line.substring(colon + 1));
			}
		}
		// A part with no blank line is all headers: pos can run one past end, and clamping gives
		// an empty content.
		pos = Math.min(pos, end);
		return new BodyPart(type, Arrays.copyOfRange(content, pos, end));
	}

	private static String stripParameters(String contentType) {
		int semi = contentType.indexOf(';');
		// For example, "text/plain; charset=utf-8" gives "text/plain".
		return (semi < 0 ? contentType : contentType.substring(0, semi)).trim();
	}

	private static String getParameter(String contentType, String name) {
		// Splits at every ';'. The media type before the first ';' has no '=' and is skipped. A
		// value in double quotes loses its quotes, so boundary="ab" gives ab.
		for (String param : contentType.split(";")) {
			int eq = param.indexOf('=');
			if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String value = param.substring(eq + 1).trim();
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}
}
