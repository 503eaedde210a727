/*
 * Builds and negotiates RTP media descriptions on top of Media's parameter store. Codecs live in
 * "rtpmap" and "fmtp" parameters keyed by a numeric payload type, and the formats list holds those
 * payload numbers; getCodec and getPayload translate between the two. createCreatePreferredMedia
 * builds the local codec list from CodecManager, and matchUp compares an offer against it to
 * produce an answer narrowed to one codec. Header extensions are kept as "extmap" parameters, and
 * an answer keeps only those whose URI is in the static supported list.
 */
package st.jibe.sdk.client.session.rtp;

import android.text.TextUtils;

import com.brasavik.rcs.core.ims.protocol.rtp.CodecManager;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.MediaCodec;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDirection;

import de.norraren.dreamstream.DreamVideo;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sdk.client.session.Format;
import st.jibe.sdk.client.session.Media;

public class RtpMedia extends Media {

    /**
     * Built once from DreamVideo's parallel arrays: entry i pairs extensionTypes[i] as the id with
     * extensionUris[i], so extensionTypes needs at least as many entries as extensionUris.
     */
    private static final List<RtpExtension> supportedExtensions;
    /**
     * Payload type of the chosen format; set by the payload and copy constructors and by
     * selectFormat, and left at 0 by the type-only constructor.
     */
    private int payload;

    static {
        supportedExtensions = new ArrayList<RtpExtension>();
        for (int i = 0; i < DreamVideo.extensionUris.length; i++) {
            supportedExtensions.add(new RtpExtension(DreamVideo.extensionTypes[i], DreamVideo.extensionUris[i]));
        }
    }

    public RtpMedia(MediaDescription.MediaType type) {
        setType(type);
        setProtocol("RTP/AVP");
        setDirection(MediaDirection.SEND_RECEIVE);
    }

    public RtpMedia(MediaDescription.MediaType type, int payload) {
        this(type);
        this.setFormats(new Format[]{new Format(String.valueOf(payload))});
        this.payload = payload;
    }

    /**
     * Copies another Media and takes its first format as the payload, so that format must be a
     * decimal number or parseInt throws.
     */
    public RtpMedia(Media other) {
        super(other);
        payload = Integer.parseInt(getFormats()[0].getFormat());
    }

    public int getPayload() {
        return payload;
    }

    public void addSupportedExtensions() {
        addExtensions(supportedExtensions);
    }

    public void addExtensions(List<RtpExtension> extensions) {
        for (RtpExtension extension : extensions) {
            addExtension(extension);
        }
    }

    /**
     * Adds each given extension, keeping its own id, once for every supported entry with the same
     * URI; extensions with unknown URIs are dropped.
     */
    private void addExtensionsIfSupported(List<RtpExtension> extensions) {
        for (RtpExtension extension : extensions) {
            for (RtpExtension supportedExt : supportedExtensions) {
                if (extension.getUri().equals(supportedExt.getUri())) {
                    addExtension(extension);
                }
            }
        }
    }

    private void addExtension(RtpExtension extension) {
        addParameter("extmap", extension.toAttributeValue());
    }

    private void removeExtensions() {
        removeParameter("extmap");
    }

    /**
     * Entries that RtpExtension.parse rejects are left out, so the list can be shorter than the
     * number of extmap values.
     */
    public List<RtpExtension> getExtensions() {
        List<RtpExtension> result = new ArrayList<RtpExtension>();
        String[] values = getParameterValues("extmap");
        if (values != null) {
            for (String value : values) {
                RtpExtension extension = RtpExtension.parse(value);
                if (extension != null) {
                    result.add(extension);
                }
            }
        }
        return result;
    }

    public String getSelectedFormat() {
        return getCodec(Integer.valueOf(getFormats()[0].getFormat()));
    }

    /**
     * With formats 96 and 97 and the codec mapped at 97, the rtpmap, fmtp and framesize values for
     * 96 are removed and the formats list becomes just 97. Callers pass a codec that getPayload
     * can find, as matchUp does.
     */
    public void selectFormat(String codec) {
        int selectedPayload = getPayload(codec);
        Format[] formats = getFormats();
        for (Format format : formats) {
            // Remove not selected rtpmap, fmtp and framesize parameters
            String f = format.getFormat();
            if (!f.equals(String.valueOf(selectedPayload))) {
                // The payload number followed by a space is the same prefix that rtpmap values
                // start with, as getCodec relies on.
                String suffix = f + " ";
                removeParameter("fmtp", suffix);
                removeParameter("rtpmap", suffix);
                removeParameter("framesize", suffix);
            }
        }
        payload = selectedPayload;
        setFormats(new Format[]{new Format(String.valueOf(this.payload))});
    }

    /**
     * For "96 H264/90000" with payload 96 this returns "H264"; returns null when no rtpmap entry
     * matches.
     */
    public String getCodec(int payload) {
        String prefix = payload + " ";
        String codec = null;
        String[] rtpmapParameters = getParameterValues("rtpmap");
        if (rtpmapParameters == null) {
            return null;
        }
        for (int i = 0; i < rtpmapParameters.length; i++) {
            // Requiring the space after the number keeps payload 9 from matching a value that
            // starts with "96 ".
            if (rtpmapParameters[i].startsWith(payload + " ")) {
                int index = rtpmapParameters[i].indexOf('/');
                // Without a slash, the whole remainder after the prefix is taken as the codec
                // name.
                if (index < 0) {
                    codec = rtpmapParameters[i].substring(prefix.length());
                } else {
                    codec = rtpmapParameters[i].substring(prefix.length(), index);
                }
                break;
            }
        }
        return codec;
    }

    /**
     * The name is matched case-sensitively against every rtpmap value, whatever its payload
     * number.
     */
    public boolean supportsCodec(String codec) {
        boolean supported = false;
        String[] rtpmapParameters = getParameterValues("rtpmap");
        for (int i = 0; i < rtpmapParameters.length; i++) {
            // The whole encoding name must match, not just part of a longer one.
            if (rtpmapParameters[i].contains(" " + codec + "/") || rtpmapParameters[i].endsWith(" " + codec)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * Returns the first format, in formats order, whose rtpmap codec equals the name exactly, or
     * -1 when none does or there are no formats.
     */
    public int getPayload(String codec) {
        Format[] formats = getFormats();
        if (formats == null || formats.length == 0) {
            return -1;
        }
        for (Format format : formats) {
            int selPayload = Integer.parseInt(format.getFormat());
            String codec1 = getCodec(selPayload);
            // A format with no rtpmap entry gives a null codec1 and is skipped.
            if (codec1 != null && codec1.equals(codec)) {
                return selPayload;
            }
        }
        return -1;
    }

    public void makeSecure() {
        setProtocol("RTP/SAVP");
    }

    @Override
    public void setDirection(MediaDirection direction) {
        // Every direction attribute is removed first, so a previous direction is not left beside
        // the new one.
        removeParameter(MediaDirection.SEND_RECEIVE.getName());
        removeParameter(MediaDirection.RECEIVE_ONLY.getName());
        removeParameter(MediaDirection.SEND_ONLY.getName());
        removeParameter(MediaDirection.INACTIVE.getName());
        removeParameter(MediaDirection.UNKNOWN.getName());

        super.setDirection(direction);
    }

    /**
     * Lists each codec from CodecManager in order and numbers payloads from 96: two video codecs
     * give rtpmap "96 E1/C1" and "97 E2/C2" and formats 96 and 97. Types other than video and
     * audio, or a null codec list, give null.
     */
    public static RtpMedia createCreatePreferredMedia(MediaDescription.MediaType type) {
        RtpMedia preferredMedia;
        List<? extends MediaCodec> list;
        switch (type) {
            case VIDEO:
                list = CodecManager.getSupportedVideoCodecs();
                break;
            case AUDIO:
                list = CodecManager.getSupportedAudioCodecs();
                break;
            default:
                list = null;
        }
        if (list == null) {
            preferredMedia = null;
        } else {
            Format[] fmts = new Format[list.size()];
            preferredMedia = new RtpMedia(type);
            int i = 0;
            int pt = 96;
            while (i < list.size()) {
                MediaCodec codec = list.get(i);
                preferredMedia.addParameter("rtpmap", pt + " " + codec.getEncoding() + "/" + codec.getClockRate());
                String fmtp = buildFmtp(pt, codec.getFormatParameters());
                if (!TextUtils.isEmpty(fmtp)) {
                    preferredMedia.addParameter("fmtp", fmtp);
                }
                fmts[i] = new Format(String.valueOf(pt));
                pt++;
                i++;
            }
            preferredMedia.setFormats(fmts);
        }
        return preferredMedia;
    }

    /**
     * Payload 96 with params a=1 and b=2 gives "96 a=1; b=2"; null or empty params give null, so
     * the caller adds no fmtp.
     */
    private static String buildFmtp(int payload, String[] params) {
        String fmtp = null;
        if (params != null && params.length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(payload);
            sb.append(" ");
            sb.append(params[0]);
            for (int i = 1; i < params.length; i++) {
                sb.append(";").append(" ").append(params[i]);
            }
            fmtp = sb.toString();
        }
        return fmtp;
    }

    public static RtpMedia matchUp(RtpMedia offeredMedia) {
        RtpMedia negMedia;
        MediaDescription.MediaType type = offeredMedia.getType();
        // The fallback answer keeps the offer's type and payload, with local port
        // Integer.MIN_VALUE, and is returned unchanged when this type has no local codec list.
        negMedia = new RtpMedia(type, offeredMedia.getPayload());
        negMedia.setLocalPort(Integer.MIN_VALUE);
        RtpMedia preferredMedia = createCreatePreferredMedia(type);
        if (preferredMedia == null) {
            return negMedia;
        }
        // Offered formats are tried in offer order; the first whose codec is also supported
        // locally wins, and the answer starts as a full copy of the offer narrowed to that codec.
        for (Format format : offeredMedia.getFormats()) {
            String offeredCodec = offeredMedia.getCodec(Integer.valueOf(format.getFormat()));
            if (offeredCodec != null && preferredMedia.supportsCodec(offeredCodec)) {
                negMedia = new RtpMedia(offeredMedia);
                negMedia.selectFormat(offeredCodec);
                negMedia.resetAndCopyExtensions(offeredMedia);
                return negMedia;
            }
        }
        // Reached only when no offered codec is supported locally.
        negMedia.setLocalPortReject();      // reject
        return negMedia;
    }

    /**
     * Strips offer-specific state from the copied media: local interface and port, direction back
     * to send-receive, crypto and the other listed attributes, and all extmap values. Clearing the
     * extmaps before re-adding avoids duplicating the copied ones; only offered extensions with a
     * supported URI are put back, each with the offer's id.
     */
    private void resetAndCopyExtensions(RtpMedia offerMedia) {
        setLocalInterface(null);
        setLocalPort(Integer.MIN_VALUE);
        setDirection(MediaDirection.SEND_RECEIVE);
        removeParameter("crypto");
        removeParameter("X-Jibe-HD-Video");
        removeParameter("nortpproxy");
        removeParameter("nortpproxydt");
        removeParameter("nortpproxyorange");
        removeExtensions();
        addExtensionsIfSupported(offerMedia.getExtensions());
    }

}
