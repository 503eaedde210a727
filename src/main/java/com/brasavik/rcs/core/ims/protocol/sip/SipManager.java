/*
 * Gives the services a single entry point to the SIP interface. It forwards sends to the interface
 * and builds the values that new dialogs start with: a Call-ID and the Route through the outbound
 * proxy.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

import com.brivavex.rcs.core.sip.header.Header;

import java.util.ArrayList;

/**
 * The SIP stack that the services use, over the SIP interface of the network in use.
 */
public class SipManager {

	private final SipInterface sipInterface;

	public SipManager(SipInterface sipInterface) {
		this.sipInterface = sipInterface;
	}

	public final SipInterface getSipInterface() {
		return sipInterface;
	}

	public final SipTransaction sendRequest(SipRequest request) throws SipException {
		return sipInterface.sendRequest(request);
	}

	public final void sendResponse(SipResponse response) throws SipException {
		sipInterface.sendResponse(response);
	}

	/**
	 * @return a new Call-ID, unique to this side
	 */
	public final String generateCallId() {
		// Two random ids of up to 16 hex digits each, joined before "@" and the local address.
		return SipInterface.randomId() + SipInterface.randomId() + "@" + sipInterface.getLocalAddress();
	}

	/**
	 * @return the headers every new dialog starts with: the route through the outbound proxy
	 */
	public final ArrayList<Header> getDefaultHeaders() {
		// A new list on every call, so a caller can add to it without touching other dialogs.
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new Header("Route", sipInterface.getOutboundProxyRoute()));
		return headers;
	}
}
