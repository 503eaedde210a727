/*
 * Empty interface with no methods, usable only as a type marker.
 */
package com.brivavex.rcs.core.ims.protocol.sip;

public interface SipMarker {
}
