/*
 * Lists the transports for SIP to the proxy. SipInterface only builds a connection for TCP and
 * TLS.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

/**
 * The transport that carries SIP to the proxy.
 */
public enum TransportProtocol {
	UDP, TCP, TLS
}
