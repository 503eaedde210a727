/*
 * Parses SIP messages from byte streams and checks header lookup, body reading and the response
 * built by MessageFactory. It also checks that malformed start lines or headers raise
 * ParseException, while input that ends early raises EOFException. Several messages can be read in
 * turn from one stream, so the parser must consume exactly one message per call.
 */
package com.brivavex.rcs.core.sip.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavex.rcs.core.ParseException;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.MessageFactory;
import com.brivavex.rcs.core.sip.message.SipRequest;
import com.brivavex.rcs.core.sip.message.SipResponse;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MessageParserTest {

	/**
	 * The sample starts with a stray CRLF the parser has to skip, and uses compact header names
	 * (v, f, t, i, m, c, l). Its Subject is folded over two lines, and l: 5 matches the 5 bytes of
	 * hello.
	 */
	private static final String MESSAGE = "\r\nMESSAGE sip:bob@example.com SIP/2.0\r\n"
			+ "v: SIP/2.0/TCP 127.0.0.1;branch=z9hG4bK1\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "f: <sip:alice@example.com>;tag=a1\r\n"
			+ "t: <sip:bob@example.com>\r\n"
			+ "i: c1@127.0.0.1\r\n"
			+ "CSeq: 7 MESSAGE\r\n"
			+ "m: <sip:alice@127.0.0.1;transport=tcp>;+g.jibe.webrtc;+g.3gpp.icsi-ref=\"urn%3Aa\"\r\n"
			+ "Subject: two\r\n  lines\r\n"
			+ "c: text/plain\r\n"
			+ "l: 5\r\n\r\n"
			+ "hello";

	private static Message parse(String text) throws Exception {
		return MessageParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void requestAndResponseRoundTrip() throws Exception {
		// The request and a 100 response share one stream. The first parse must stop after the 5
		// body bytes, or the second would not start at the status line.
		InputStream in = new ByteArrayInputStream((MESSAGE + "SIP/2.0 100 Trying\r\nCSeq: 7 MESSAGE\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		SipRequest request = (SipRequest) MessageParser.parse(in);
		// the next message on the stream starts right after the body
		assertFalse(((SipResponse) MessageParser.parse(in)).isFinal());

		assertEquals("MESSAGE", request.getMethod());
		// Call-ID is found through the compact i header, and subject is found case-insensitively.
		// The folded value "two\r\n  lines" joins into "two lines".
		assertEquals("c1@127.0.0.1", request.getHeader("Call-ID"));
		assertEquals("two lines", request.getHeader("subject"));
		assertEquals("hello", request.getContent());
		assertTrue(request.getContact().getFeatureTags().hasTag("+g.jibe.webrtc"));
		assertFalse(request.getContact().getFeatureTags().hasTag("+g.gsma.rcs.ipcall"));
		// Writing the parsed request and parsing it again must give the same text, so asString is
		// stable across a round trip.
		assertEquals(request.asString(), parse(request.asString()).asString());

		SipResponse response = (SipResponse) parse(((Message) MessageFactory.createResponse(200, request)).asString());
		assertEquals("SIP/2.0 200 OK", response.asString().split("\r\n")[0]);
		assertTrue(response.isFinal() && response.isResponseTo("MESSAGE"));
		// The response copies the request's To header and adds a tag of word characters to it.
		assertTrue(response.getHeader("To").matches("<sip:bob@example.com>;tag=\\w+"));
		assertEquals(request.getHeader("Via"), response.getHeader("Via"));
		// the transport ends the request's transaction with this response
		assertEquals(request.getTransactionId(Message.Direction.OUTGOING),
				response.getTransactionId(Message.Direction.OUTGOING));
	}

	@Test
	public void malformedMessagesAreRejected() throws Exception {
		// Rejected in turn: an unknown start line, a status code below 100, version SIP/3.0, a
		// header line without a colon, a negative content length, and a continuation line before
		// any header.
		String[] malformed = { "HELLO\r\n\r\n", "SIP/2.0 99 Low\r\n\r\n", "INVITE sip:a@b SIP/3.0\r\n\r\n",
				"INVITE sip:a@b SIP/2.0\r\nno colon here\r\n\r\n", "INVITE sip:a@b SIP/2.0\r\nl: -1\r\n\r\n",
				"INVITE sip:a@b SIP/2.0\r\n folded first\r\n\r\n" };
		for (String text : malformed) {
			try {
				parse(text);
				fail("Parsed: " + text);
			} catch (ParseException expected) {
				// expected
			}
		}
		// An empty stream, and a body of 5 bytes where l: 10 announces 10, must raise EOFException
		// and not ParseException.
		for (String truncated : new String[] { "", "OPTIONS sip:a@b SIP/2.0\r\nl: 10\r\n\r\nshort" }) {
			try {
				parse(truncated);
				fail("Parsed a truncated message");
			} catch (EOFException expected) {
				// expected
			}
		}
	}
}
