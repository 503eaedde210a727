/*
 * Checks that BodyPart.parse splits a multipart/related body by the boundary from its
 * Content-Type, returns a single part for a non-multipart type, and throws ParseException when the
 * boundary is missing or wrong.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivavex.rcs.core.ParseException;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class BodyPartTest {

	@Test
	public void multipartNotifyIsSplitIntoItsParts() throws Exception {
		// The preamble before the first delimiter is dropped. The CRLF before each delimiter
		// belongs to the delimiter, so "<list/>" has no trailing line break. The CRLF inside the
		// second part is kept.
		String body = "preamble\r\n--b1\r\nContent-Type: application/rlmi+xml;charset=UTF-8\r\n\r\n<list/>\r\n"
				+ "--b1\r\nContent-Type: application/pidf+xml\r\nContent-ID: <x>\r\n\r\n<presence>\r\n</presence>\r\n"
				+ "--b1--\r\n";
		BodyPart[] parts = BodyPart.parse(body.getBytes(StandardCharsets.UTF_8),
				"multipart/related;type=\"application/rlmi+xml\";boundary=\"b1\"");
		assertEquals(2, parts.length);
		// The charset parameter is stripped, leaving only the media type.
		assertEquals("application/rlmi+xml", parts[0].getContentType());
		assertEquals("<list/>", new String(parts[0].getContent(), StandardCharsets.UTF_8));
		assertEquals("application/pidf+xml", parts[1].getContentType());
		assertEquals("<presence>\r\n</presence>", new String(parts[1].getContent(), StandardCharsets.UTF_8));

		BodyPart[] single = BodyPart.parse("<presence/>".getBytes(StandardCharsets.UTF_8), "application/pidf+xml");
		assertEquals(1, single.length);
		assertEquals("application/pidf+xml", single[0].getContentType());

		// The first type has no boundary. The second names a boundary that never occurs in the
		// body.
		for (String type : new String[] { "multipart/related", "multipart/related;boundary=zz" }) {
			try {
				BodyPart.parse(body.getBytes(StandardCharsets.UTF_8), type);
				fail("Parsed with " + type);
			} catch (ParseException expected) {
				// expected
			}
		}
	}
}
