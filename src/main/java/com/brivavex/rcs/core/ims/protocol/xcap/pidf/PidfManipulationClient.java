package com.brivavex.rcs.core.ims.protocol.xcap.pidf;

import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequest;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequestBuilder;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapResponse;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapUri;
import com.brivavex.rcs.core.ims.protocol.xcap.xcaperror.XcapError;
import com.brivavex.rcs.core.ims.xml.presence.pidf.PidfCodec;
import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.util.StringUtils;

import java.io.IOException;

public final class PidfManipulationClient extends XcapRequestBuilder {

	/**
	 * Last fetched/published presence value cached locally to the device
	 */
	private XcapResponse<PidfCodec> lastResponse;

	/**
	 * Fixed to "perm-presence"; both fetching and publishing use this document.
	 */
	private String documentName;

	/**
	 * Constructor
	 *
	 * @param config RCS configuration
	 */
	public PidfManipulationClient(RcsConfiguration config) {
		super(config, "pidf-manipulation");
		documentName = "perm-presence";
	}

	/**
	 * Fetch its presence from the presence list server.
	 * <p>If the last fetch or publish returned 200 or 201, its ETag is sent
	 * with the request. If the server returns an empty document, the status
	 * code is set to '404' and the body to null.
	 *</p>
	 * @return the presence fetched
	 * @throws IOException if the request fails
	 */
	public final XcapResponse<PidfCodec> fetchPresence() throws IOException {
		// The ETag is reused only after a 200 or 201, so a failed or empty fetch never sends a
		// stale tag.
		String etag = null;
		if (lastResponse != null) {
			if (lastResponse.getStatusCode() == 200 || lastResponse.getStatusCode() == 201) {
				etag = lastResponse.getEtag();
			}
		}

		XcapUri uri = newRequest(getIdentity(), getUsername(), documentName);
		XcapRequest request = new XcapRequest(getUsername(), uri, etag);
		XcapResponse result = getClient().get(request);
		// Only a 200 carries a body to decode; a 304 returns the cached value and any other
		// status is cached and returned as received.
		if (result.getStatusCode() == 200) {
			// Modified
			if (StringUtils.isEmpty(result.getContent())) {
				// Empty document
				result.setStatusCode(404);
				result.setBody(null);
			} else {
				result.setBody(PidfCodec.decode(result.getContent().getBytes()));
			}
		}

		// Every fetch result other than not-modified replaces the cache, including failures, which
		// turns off ETag reuse on the next fetch.
		if (result.getStatusCode() != 304 || etag == null) {
			lastResponse = result;
		}
		return lastResponse;
	}

	/**
	 * Publish its presence back to the server
	 * 
	 * @param xml PIDF representation
	 * @return the publish response
	 * @throws IOException if the request fails
	 */
	public final XcapResponse<XcapError> publishPresence(PidfCodec xml) throws IOException {
		XcapUri uri = newRequest(getIdentity(), getUsername(), documentName);
		// No ETag required
		XcapRequest request = new XcapRequest(getUsername(), uri, null, "application/pidf+xml", new String(PidfCodec.encode(xml)));
		XcapResponse<XcapError> response = getClient().put(request);
		// Cache the published document with the response status
		lastResponse = new XcapResponse<PidfCodec>(response.getStatusCode(), "application/pidf+xml", response.getEtag(), xml);

		return response;
	}

}
