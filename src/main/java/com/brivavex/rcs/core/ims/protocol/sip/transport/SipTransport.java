/*
 * Minimal transport contract: send one SIP message, failing with SipException, and stop.
 */
package com.brivavex.rcs.core.ims.protocol.sip.transport;

import com.brivavex.rcs.core.sip.message.Message;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;

/**
 * Transport for sending SIP messages
 * 
 */
public interface SipTransport {

	void send(Message message) throws SipException;

	void stop();

}
