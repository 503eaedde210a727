package com.brivavex.rcs.core.ims.service.mmtel;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;

public class MmtelService extends ImsService {
	public MmtelService(ImsModule parent) {
		super(parent);
	}

	/**
	 * Creates a MMTel audio session for an outgoing call
	 * 
	 * @param contact Remote contact
	 * @return MMTel audio session
	 */
	public final MmtelSession createAudioSession(String contact) {
		// Outgoing calls start from a contact; incoming ones come through createSipSession with a
		// SIP dialog.
		MmtelSession session = new OriginatingMmtelSession(this, contact);
		// Counted and found by the requests of its dialog, as incoming sessions are
		addSession(session);
		return session;
	}

	@Override
	protected final ImsServiceSession createSipSession(SipRequest dialog) {
		// Every incoming dialog passed to this service becomes a terminating MMTel session.
		return new TerminatingMmtelSession(this, dialog);
	}
}
