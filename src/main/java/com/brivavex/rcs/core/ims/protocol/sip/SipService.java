/*
 * Lifecycle contract for a SIP service: start, stop, reset, and registration of ServiceListener
 * instances, on top of Refreshable.
 */
package com.brivavex.rcs.core.ims.protocol.sip;

import com.brasavik.rcs.core.ims.service.Refreshable;
import com.brasavik.rcs.core.ims.service.ServiceListener;

public interface SipService extends Refreshable {

	void start();

	void addListener(ServiceListener listener);

	void stop();

	void removeListener(ServiceListener listener);

	void reset();

}
