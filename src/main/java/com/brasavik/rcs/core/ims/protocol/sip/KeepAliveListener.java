/*
 * Receives a notice each time the proxy gives a final answer to a keep-alive OPTIONS.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

/**
 * Told when the proxy has answered a keep-alive.
 */
public interface KeepAliveListener {

	void onKeepAliveResponse();
}
