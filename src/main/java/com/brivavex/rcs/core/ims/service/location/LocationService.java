/*
 * Registers with the module as an ImsService and overrides nothing, so all its behaviour is the
 * base class's.
 */
package com.brivavex.rcs.core.ims.service.location;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.ImsService;

/**
 * Location sharing: the service the location sharing provider listens to for the sessions that
 * carry a location; it runs with the module and owns no request of its own.
 */
public class LocationService extends ImsService {

	public LocationService(ImsModule parent) {
		super(parent);
	}
}
