/*
 * Converts a Media object to an SDP description with SessionUtil, parses the text back with
 * SdpParser and converts the result to Media again. It checks that type, port, interface, formats,
 * direction and parameters survive the round trip. The direction comes back as the direction and
 * not as a parameter. A second test checks that appending media to a description built from media
 * alone throws SdpFormatException.
 */
package st.jibe.sdk.session.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDirection;
import com.brasavik.rcs.core.ims.protocol.sdp.SdpParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sdk.client.session.Format;
import st.jibe.sdk.client.session.Media;

@RunWith(RobolectricTestRunner.class)
public class SessionUtilTest {

    @Test
    public void mediaSurvivesTheSdpRoundTripWithTheDirectionTakenOutOfTheParameters() throws Exception {
        Media media = new Media();
        media.setType(MediaDescription.MediaType.VIDEO);
        media.setLocalPort(40000);
        media.setProtocol("RTP/AVP");
        media.setLocalInterface("127.0.0.1");
        media.setFormats(new Format[] { new Format("96"), new Format("97") });
        media.setDirection(MediaDirection.SEND_ONLY);
        // rtpmap is the only parameter added, so the direction set above must not turn up as a
        // parameter on the way back.
        media.addParameter("rtpmap", "96 H264/90000");

        String sdp = SessionUtil.toSessionDescription(media).toSdp();
        // toSdp yields the SDP text, so the round trip passes through the parser rather than
        // reusing the description in memory.
        Media[] back = SessionUtil.toMedia(SdpParser.parse(sdp));

        assertEquals(1, back.length);
        assertEquals(MediaDescription.MediaType.VIDEO, back[0].getType());
        assertEquals(40000, back[0].getLocalPort());
        assertEquals("127.0.0.1", back[0].getLocalInterface());
        // Formats keep their order: 96, then 97.
        assertEquals("96", back[0].getFormats()[0].getFormat());
        assertEquals("97", back[0].getFormats()[1].getFormat());
        assertEquals(MediaDirection.SEND_ONLY, back[0].getDirection());
        assertArrayEquals(new String[] { "96 H264/90000" }, back[0].getParameterValues("rtpmap"));
        // Asking for parameters under the direction's name gives an empty array, so the direction
        // attribute is taken out of the parameters when read back.
        assertEquals(0, back[0].getParameterValues(MediaDirection.SEND_ONLY.getName()).length);
    }

    @Test(expected = com.brasavik.rcs.core.ims.protocol.sdp.SdpFormatException.class)
    public void appendingToADescriptionWithoutOriginFails() throws Exception {
        Media media = new Media();
        media.setType(MediaDescription.MediaType.AUDIO);
        media.setLocalPort(40002);
        media.setProtocol("RTP/AVP");
        media.setFormats(new Format[] { new Format("0") });
        // The description built by toSessionDescription from media alone has no origin, and
        // appendMedia requires one, so this call throws SdpFormatException.
        SessionUtil.appendMedia(SessionUtil.toSessionDescription(media), media);
    }
}
