/*
 * Holds the state that every request of a dialog opened by this side reuses. Call-ID, target, the
 * From and To URIs and the route are fixed at construction. The local tag is drawn at random once
 * per path. The CSeq only moves forward through incrementCseq. The challenge, the DialogManager
 * and the INVITE are set later by callers and stay null until then.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

import com.brivavex.rcs.core.sip.header.Header;

import com.brasavik.rcs.core.ims.service.DialogManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * The state of a dialog that this side starts: Call-ID, CSeq, the parties, the route and the
 * last authentication challenge.
 */
public class SipDialogPath {

	private final SipManager sipManager;

	private final String callId;

	/**
	 * Starts at the value passed in and only grows, by one per incrementCseq call.
	 */
	private int cseq;

	private final String target;

	private final String localParty;

	private final String remoteParty;

	private final ArrayList<Header> route;

	/**
	 * Drawn once per path from SipInterface.randomId, so every request of the dialog carries the
	 * same From tag.
	 */
	private final String localTag = SipInterface.randomId();

	private Map<String, String> authenticate;

	private DialogManager dialogManager;

	private SipRequest invite;

	/**
	 * @param target the Request-URI
	 * @param localParty the From URI
	 * @param remoteParty the To URI
	 * @param route headers that every request of the dialog carries
	 */
	public SipDialogPath(SipManager sipManager, String callId, int cseq, String target, String localParty,
			String remoteParty, ArrayList<Header> route) {
		this.sipManager = sipManager;
		this.callId = callId;
		this.cseq = cseq;
		this.target = target;
		this.localParty = localParty;
		this.remoteParty = remoteParty;
		this.route = route;
	}

	public final SipManager getSipManager() {
		return sipManager;
	}

	public final String getCallId() {
		return callId;
	}

	public final int getCseq() {
		return cseq;
	}

	public final void incrementCseq() {
		cseq++;
	}

	public final String getTarget() {
		return target;
	}

	public final String getLocalParty() {
		return localParty;
	}

	public final String getRemoteParty() {
		return remoteParty;
	}

	public final String getLocalTag() {
		return localTag;
	}

	public final ArrayList<Header> getRoute() {
		// Returns the same list the constructor received, so changes through it show in the path.
		return route;
	}

	/**
	 * @param authenticate the parameters of the last challenge, see SipUtils.parseAuthenticate
	 */
	public final void setAuthenticate(Map<String, String> authenticate) {
		this.authenticate = authenticate;
	}

	public final void setDialogManager(DialogManager dialogManager) {
		this.dialogManager = dialogManager;
	}

	/**
	 * @return the tag and challenge state of the dialog, or null when none was set
	 */
	public final DialogManager getDialogManager() {
		// Null until setDialogManager is called.
		return dialogManager;
	}

	/**
	 * @param invite the INVITE that started the dialog
	 */
	public final void setInvite(SipRequest invite) {
		this.invite = invite;
	}

	public final SipRequest getInvite() {
		// Null until setInvite is called.
		return invite;
	}
}
