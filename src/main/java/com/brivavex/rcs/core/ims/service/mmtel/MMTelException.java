/*
 * An exception for MMTel sessions, always built with code 5 and no message.
 */
package com.brivavex.rcs.core.ims.service.mmtel;

import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;

public class MMTelException extends ImsServiceSessionException {
	private static final long serialVersionUID = 1L;

	public MMTelException() {
		super(5, null);
	}
}
