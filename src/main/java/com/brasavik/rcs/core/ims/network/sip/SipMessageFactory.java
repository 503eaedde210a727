/*
 * Builds a REFER inside an existing dialog. The target, route set, parties, local tag, Call-ID and
 * CSeq come from the SipDialogPath. Refer-To, the optional Target-Dialog and the extra headers are
 * then added. The stack request is wrapped in the service-level SipRequest.
 */
package com.brasavik.rcs.core.ims.network.sip;

import com.brasavik.rcs.core.ims.protocol.sip.SipDialogPath;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brivavex.rcs.core.sip.header.Header;

/**
 * Builds the requests that the services send within their dialogs.
 */
public final class SipMessageFactory {

	private SipMessageFactory() {
	}

	/**
	 * A REFER (RFC 3515) asking the target to refer to referTo.
	 *
	 * @param remoteId the dialog the REFER is about (Target-Dialog, RFC 4538), or null
	 * @param extraHeaders more headers, each as "Name: value", or null
	 * @throws SipException when an extra header has no name
	 */
	public static SipRequest createRefer(SipDialogPath dialog, String referTo, String remoteId, String[] extraHeaders)
			throws SipException {
		com.brivavex.rcs.core.sip.message.SipRequest refer = new com.brivavex.rcs.core.sip.message.SipRequest("REFER",
				dialog.getTarget());
		// Route headers are copied in the dialog's order, ahead of the other headers.
		for (Header route : dialog.getRoute()) {
			refer.addHeader(route);
		}
		refer.setHeader("Max-Forwards", "70");
		refer.setHeader("From", "<" + dialog.getLocalParty() + ">;tag=" + dialog.getLocalTag());
		refer.setHeader("To", "<" + dialog.getRemoteParty() + ">");
		refer.setHeader("Call-ID", dialog.getCallId());
		// The dialog's current CSeq is used as it is; it is not incremented here.
		refer.setHeader("CSeq", dialog.getCseq() + " REFER");
		// Contact is the local address of the dialog's SIP interface.
		refer.setHeader("Contact", "<sip:" + dialog.getSipManager().getSipInterface().getLocalAddress() + ">");
		refer.setHeader("Refer-To", "<" + referTo + ">");
		if (remoteId != null) {
			refer.setHeader("Target-Dialog", remoteId);
		}
		if (extraHeaders != null) {
			for (String extra : extraHeaders) {
				int colon = extra.indexOf(':');
				if (colon <= 0) {
					throw new SipException("Not a header: " + extra);
				}
				refer.addHeader(new Header(extra.substring(0, colon).trim(), extra.substring(colon + 1).trim()));
			}
		}
		return new SipRequest(refer);
	}
}
