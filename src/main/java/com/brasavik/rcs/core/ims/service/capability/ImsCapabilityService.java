/*
 * Runs the RCS capability exchange over SIP OPTIONS. requestCapabilities builds an OPTIONS whose
 * Contact carries our feature tags from buildTags, blocks until the transaction answers or times
 * out, and turns the reply into a Capabilities, either through parse or as an offline set.
 * onRequest does the reverse for an incoming OPTIONS: it answers 200 with our tags and records the
 * sender's. Both routes end in notifyReceived, which updates the cache before any listener sees
 * the result. No tags are announced until a provider is set.
 */
package com.brasavik.rcs.core.ims.service.capability;

import com.brasavik.rcs.core.ims.ImsCore;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.protocol.sip.SipTransaction;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.sip.header.FeatureTags;
import com.brivavex.rcs.core.sip.message.MessageFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The capability exchange (RCS): an OPTIONS to a contact, whose answer's Contact feature tags
 * say what its client supports; an OPTIONS from a contact is answered with our own.
 */
public class ImsCapabilityService extends ImsService {

	private static final Logger LOG = Logger.forClass(ImsCapabilityService.class.getCanonicalName());

	/**
	 * The shared prefix of the IARI feature tags. It is kept percent-encoded, as it appears inside
	 * the quoted tag value, so parse can match it by substring against a received value.
	 */
	private static final String IARI = "urn%3Aurn-7%3A3gpp-application.ims.iari.";

	static final String TAG_CHAT = IARI + "rcse.im";

	static final String TAG_FT = IARI + "rcse.ft";

	static final String TAG_FT_THUMB = IARI + "rcs.ftthumb";

	static final String TAG_FT_HTTP = IARI + "rcs.fthttp";

	static final String TAG_IMAGE_SHARE = IARI + "gsma-is";

	static final String TAG_GEO_PUSH = IARI + "rcs.geopush";

	static final String TAG_GEO_PULL = IARI + "rcs.geopull";

	static final String TAG_STICKERS = IARI + "rcs.stickers";

	static final String TAG_FIM = "urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg";

	/**
	 * Unlike the IARI parts above, this is a complete tag with its name and quoted ICSI, because
	 * it is added to the Contact as a tag of its own.
	 */
	static final String TAG_MMTEL = "+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"";

	static final String TAG_VIDEO_SHARE = "+g.3gpp.cs-voice";

	static final String TAG_IP_VIDEO = "+g.gsma.rcs.ipvideocall";

	/**
	 * Copy-on-write so the notify loops can iterate while another thread adds or removes
	 * listeners. addIfAbsent keeps a listener from being called twice.
	 */
	private final CopyOnWriteArrayList<CapabilityListener> listeners = new CopyOnWriteArrayList<CapabilityListener>();

	/**
	 * Volatile so a provider set on one thread is seen by the thread that builds tags. buildTags
	 * reads it once into a local.
	 */
	private volatile d provider;

	private final CapabilityCache cache = new CapabilityCache();

	public ImsCapabilityService(ImsModule parent) {
		super(parent);
	}

	public final void addListener(CapabilityListener listener) {
		listeners.addIfAbsent(listener);
	}

	public final void removeListener(CapabilityListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return the capabilities last received from each contact
	 */
	public final CapabilityCache getCapabilityCache() {
		return cache;
	}

	/**
	 * @param provider what this side announces
	 */
	public final void setProvider(d provider) {
		this.provider = provider;
	}

	/**
	 * Sends an OPTIONS to the contact and waits for its answer, which goes to the listeners: 2xx
	 * gives the capabilities of its Contact, 404 a contact the network does not know, 408 and
	 * 480 one that is offline.
	 *
	 * @param sessionId the session the request is made for, or null
	 * @throws SipException when the OPTIONS cannot be sent
	 */
	public final void requestCapabilities(String sessionId, long transactionId, String contact) throws SipException {
		ImsCore core = getImsCore();
		// Without a SIP manager nothing can be sent, so the call fails before building anything.
		if (core.getSipManager() == null) {
			throw new SipException("Not connected");
		}
		String uri = SipUtils.buildUri(contact, core.getUserProfile().getHomeDomain());
		com.brivavex.rcs.core.sip.message.SipRequest options = new com.brivavex.rcs.core.sip.message.SipRequest("OPTIONS", uri);
		for (com.brivavex.rcs.core.sip.header.Header route : core.getSipManager().getDefaultHeaders()) {
			options.addHeader(route);
		}
		options.setHeader("Max-Forwards", "70");
		options.setHeader("From", "<" + core.getUserProfile().getPublicUri() + ">;tag=" + Long.toHexString(System.nanoTime()));
		options.setHeader("To", "<" + uri + ">");
		options.setHeader("Call-ID", core.getSipManager().generateCallId());
		options.setHeader("CSeq", "1 OPTIONS");
		options.setHeader("Contact", core.getContact(buildTags(contact)));
		options.setHeader("Accept", "application/sdp");
		options.setHeader("User-Agent", core.getUserAgent());
		// Blocks the calling thread for up to the core's transaction timeout. If no response has
		// arrived by then, listeners get an error, not an offline set.
		SipTransaction transaction = core.getSipManager().sendRequest(new SipRequest(options));
		transaction.waitResponse(core.getTransactionTimeout());
		SipResponse response = transaction.getResponse();
		if (!transaction.hasResponse()) {
			notifyError(transactionId, contact);
			return;
		}
		int code = response.getStatusCode();
		// Any status under 300 counts as success, and the feature tags of the answer's Contact
		// become the capabilities.
		if (code < 300) {
			notifyReceived(transactionId, contact, parse(response.getStackMessage().getContact().getFeatureTags()));
		} else if (code == 404 || code == 408 || code == 480) {
			Capabilities capabilities = new Capabilities();
			capabilities.setOnline(false);
			capabilities.setKnownInNetwork(code != 404);
			notifyReceived(transactionId, contact, capabilities);
		} else {
			// Other codes, such as 403 or 500, are reported as errors and leave the cache as it
			// was.
			notifyError(transactionId, contact);
		}
	}

	@Override
	protected final boolean onRequest(SipRequest request) {
		// Returning false leaves requests other than OPTIONS to whatever else handles them.
		if (!"OPTIONS".equals(request.getMethod())) {
			return false;
		}
		// The sender's user part is used both to choose what we announce to it and as its cache
		// key.
		String from = SipUtils.extractUsername(request.getHeader("From"));
		com.brivavex.rcs.core.sip.message.SipResponse response = (com.brivavex.rcs.core.sip.message.SipResponse) MessageFactory
				.createResponse(200, request.getStackMessage());
		response.setHeader("Contact", getImsCore().getContact(buildTags(from)));
		try {
			// A failed send is only logged; the sender's capabilities are still recorded below.
			getImsCore().getSipManager().sendResponse(new SipResponse(response));
		} catch (SipException e) {
			LOG.logError("Unable to answer OPTIONS", e);
		}
		// The OPTIONS of a contact tells its capabilities too
		notifyReceived(-1, from, parse(request.getStackMessage().getContact().getFeatureTags()));
		return true;
	}

	/**
	 * @return the feature tags of what this side supports towards the contact
	 */
	private String[] buildTags(String contact) {
		// Read once so a concurrent setProvider cannot swap the provider between the null check
		// and the call. With no provider, no tags are built and null is returned.
		d current = provider;
		if (current == null) {
			return null;
		}
		Capabilities own = current.a(contact);
		List<String> iari = new ArrayList<String>();
		if (own.isChatSupported()) {
			iari.add(TAG_CHAT);
		}
		if (own.isMsrpFileTransferSupported()) {
			iari.add(TAG_FT);
		}
		if (own.isFileTransferThumbnailSupported()) {
			iari.add(TAG_FT_THUMB);
		}
		if (own.isHttpFileTransferSupported()) {
			iari.add(TAG_FT_HTTP);
		}
		if (own.isImageSharingSupported()) {
			iari.add(TAG_IMAGE_SHARE);
		}
		if (own.isLocationPushSupported()) {
			iari.add(TAG_GEO_PUSH);
		}
		if (own.isLocationPullSupported()) {
			iari.add(TAG_GEO_PULL);
		}
		if (own.areStickersSupported()) {
			iari.add(TAG_STICKERS);
		}
		List<String> tags = new ArrayList<String>();
		// All IARI tags share one +g.3gpp.iari-ref parameter as a comma-separated list. Example:
		// chat plus MSRP file transfer gives +g.3gpp.iari-ref="<IARI>rcse.im,<IARI>rcse.ft". With
		// none of them, the parameter is left out.
		if (!iari.isEmpty()) {
			StringBuilder sb = new StringBuilder("+g.3gpp.iari-ref=\"");
			for (int i = 0; i < iari.size(); i++) {
				sb.append(i == 0 ? "" : ",").append(iari.get(i));
			}
			tags.add(sb.append('"').toString());
		}
		if (own.isFullyIntegratedMessagingSupported()) {
			tags.add("+g.3gpp.icsi-ref=\"" + TAG_FIM + "\"");
		}
		// The MMTel ICSI goes out for voice or video, so video alone still announces it, with the
		// IP video tag added next to it.
		if (own.isMMTelVoiceCallSupported() || own.isMMTelVideoCallSupported()) {
			tags.add(TAG_MMTEL);
		}
		if (own.isMMTelVideoCallSupported()) {
			tags.add(TAG_IP_VIDEO);
		}
		if (own.isVideoSharingSupported()) {
			tags.add(TAG_VIDEO_SHARE);
		}
		return tags.toArray(new String[tags.size()]);
	}

	/**
	 * @return the capabilities that the feature tags of a Contact announce
	 */
	static Capabilities parse(FeatureTags tags) {
		Capabilities capabilities = new Capabilities();
		String iari = tags.getValue("+g.3gpp.iari-ref");
		String icsi = tags.getValue("+g.3gpp.icsi-ref");
		// A missing tag becomes an empty string, so every contains check below is false instead of
		// throwing.
		iari = iari == null ? "" : iari;
		icsi = icsi == null ? "" : icsi;
		capabilities.setChatSupported(iari.contains(TAG_CHAT));
		capabilities.setMsrpFileTransferSupported(iari.contains(TAG_FT));
		capabilities.setFileTransferThumbnailSupported(iari.contains(TAG_FT_THUMB));
		capabilities.setHttpFileTransferSupported(iari.contains(TAG_FT_HTTP));
		capabilities.setImageSharingSupported(iari.contains(TAG_IMAGE_SHARE));
		capabilities.setLocationPushSupported(iari.contains(TAG_GEO_PUSH));
		capabilities.setLocationPullSupported(iari.contains(TAG_GEO_PULL));
		capabilities.setStickersSupported(iari.contains(TAG_STICKERS));
		capabilities.setFullyIntegratedMessagingSupported(icsi.contains(TAG_FIM));
		// Matched on the bare service name rather than TAG_MMTEL, because the received value lacks
		// the tag name and the quotes. Voice follows MMTel alone, while video also needs the IP
		// video tag.
		boolean mmtel = icsi.contains("3gpp-service.ims.icsi.mmtel");
		capabilities.setMMTelVideoCallSupported(mmtel && tags.hasTag(TAG_IP_VIDEO));
		capabilities.setMMTelVoiceCallSupported(mmtel);
		capabilities.setVideoSharingSupported(tags.hasTag(TAG_VIDEO_SHARE));
		return capabilities;
	}

	private void notifyReceived(long transactionId, String contact, Capabilities capabilities) {
		// The cache is updated first and the listeners called after, so a listener that reads the
		// cache sees this result.
		cache.put(contact, capabilities);
		for (CapabilityListener listener : listeners) {
			listener.onCapabilitiesReceived(transactionId, contact, capabilities);
		}
	}

	private void notifyError(long transactionId, String contact) {
		for (CapabilityListener listener : listeners) {
			listener.onCapabilityError(transactionId, contact);
		}
	}
}
