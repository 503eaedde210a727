/*
 * Parses a two-stream SDP offer, builds an audio answer from the common codec, and checks the text
 * serialization and the hold/resume direction changes. It also checks that malformed descriptions
 * throw SdpFormatException, IllegalStateException or IllegalArgumentException.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brasavik.rcs.core.ims.protocol.rtp.CodecManager;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.MediaCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AmrCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AudioCodec;

import org.junit.Test;

import java.util.Collections;

public class SdpParserTest {

	/**
	 * Audio offers dynamic type 98 (AMR) and static 8, and video offers 99 (H264). The connection
	 * line is at session level only.
	 */
	private static final String OFFER = "v=0\r\n"
			+ "o=- 100 1 IN IP4 127.0.0.1\r\n"
			+ "s=-\r\n"
			+ "c=IN IP4 127.0.0.1\r\n"
			+ "t=0 0\r\n"
			+ "m=audio 40000 RTP/AVP 98 8\r\n"
			+ "a=rtpmap:98 AMR/8000/1\r\n"
			+ "a=fmtp:98 octet-align=1; mode-change-capability=2\r\n"
			+ "a=sendrecv\r\n"
			+ "m=video 40002 RTP/AVP 99\r\n"
			+ "a=rtpmap:99 H264/90000\r\n";

	@Test
	public void offerAndAnswer() throws Exception {
		SessionDescription offer = SdpParser.parse(OFFER);
		MediaDescription audio = offer.getMediaDescriptions().get(0);
		assertTrue(audio.isAudio() && offer.getMediaDescriptions().get(1).isVideo());
		assertEquals("98 8", audio.getFormats());
		// The audio stream has no c= line of its own. The address is found on the session.
		assertNull(audio.getConnection());
		assertEquals("127.0.0.1", offer.getConnection().getAddress());

		// The callee takes the first of its codecs that the offer has, with the offered payload type
		String settings = audio.getFormatAttribute("fmtp", "98").getValue().substring(3);
		MediaCodec offered = CodecManager.createCodec("AMR", 98, settings);
		offered.setClockRate(8000);
		MediaCodec common = null;
		for (AudioCodec supported : CodecManager.getSupportedAudioCodecs()) {
			if (common == null) {
				// The first supported codec that matches the offered one wins. Later codecs are
				// skipped once `common` is set.
				common = supported.match(offered);
			}
		}
		assertTrue(common instanceof AmrCodec);
		// octet-align=1 selects octet-aligned AMR, so the mode is not bandwidth-efficient.
		assertTrue(!((AmrCodec) common).getModes()[0].isBandwidthEfficient());

		MediaDescription answerAudio = new MediaDescription(MediaDescription.MediaType.AUDIO, 50000, "RTP/AVP",
				Collections.singletonList(common), audio.getAttributes());
		answerAudio.setConnection(new ConnectionInfo(NetworkType.INTERNET, AddressType.IP4, "127.0.0.2"));
		SessionDescription answer = new SessionDescription();
		// nextVersion keeps the session id 100 and raises the version from 1 to 2, as the expected
		// o= line shows.
		answer.setOrigin(offer.getOrigin().nextVersion());
		answer.addMedia(answerAudio);
		String sdp = answer.toSdp();
		// The answer has no session-level c= line, only the media-level one. rtpmap drops the "/1"
		// channel count, and fmtp is rewritten without the space after the semicolon.
		assertEquals("v=0\r\no=- 100 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
				+ "m=audio 50000 RTP/AVP 98\r\nc=IN IP4 127.0.0.2\r\n"
				+ "a=rtpmap:98 AMR/8000\r\na=fmtp:98 octet-align=1;mode-change-capability=2\r\na=sendrecv\r\n", sdp);
		SdpParser.parse(sdp).getMediaDescriptions().get(0).validate();

		// hold is sendonly, answered recvonly; resume goes back to sendrecv
		answer.hold();
		assertEquals(MediaDirection.SEND_ONLY, answerAudio.getDirection());
		// Copies the offered audio and then applies the held answer, so its direction becomes the
		// mirror of SEND_ONLY.
		MediaDescription heldAnswer = new MediaDescription(audio);
		heldAnswer.update(answerAudio);
		assertEquals(MediaDirection.RECEIVE_ONLY, heldAnswer.getDirection());
		answer.resume();
		assertEquals(MediaDirection.SEND_RECEIVE, answerAudio.getDirection());
	}

	@Test
	public void malformedDescriptionsAreRejected() {
		// In order: null, empty, version other than 0, a line without '=', an m= line with no
		// fields, a non-numeric port, an unknown media type, an IP5 address type, and an o= line
		// one field short.
		String[] malformed = { null, "", "v=1\r\n", "v=0\r\nno equals\r\n", "v=0\r\nm=audio\r\n",
				"v=0\r\nm=audio port RTP/AVP 0\r\n", "v=0\r\nm=fax 1 RTP/AVP 0\r\n", "v=0\r\nc=IN IP5 1.2.3.4\r\n",
				"v=0\r\no=- 1 IN IP4 1.2.3.4\r\n" };
		for (String sdp : malformed) {
			try {
				SdpParser.parse(sdp);
				fail("Parsed: " + sdp);
			} catch (SdpFormatException expected) {
				// expected
			}
		}
		// Payload type 96 is in the dynamic range, so it is invalid without an rtpmap line.
		MediaDescription noRtpmap = SdpParser.parseMedia("m=audio 5000 RTP/AVP 96\r\nc=IN IP4 127.0.0.1\r\n");
		try {
			noRtpmap.validate();
			fail("A dynamic payload type without rtpmap passed");
		} catch (IllegalStateException expected) {
			// expected
		}
		try {
			SdpParser.parseMedia("v=0\r\n");
			fail("Parsed a media description without media line");
		} catch (IllegalArgumentException expected) {
			// expected
		}
	}
}
