/*
 * Callbacks a transport uses to report received messages, errors, transaction timeouts and ended
 * transactions.
 */
package com.brivavex.rcs.core.ims.protocol.sip.transport;

import com.brivavex.rcs.core.sip.message.Message;

public interface SipTransportListener {

	void onMessage(Message message);

	void onError(Exception exception);

	void onTimeout(String transactionId);

	void onTransactionEnd(String transactionId);

}
