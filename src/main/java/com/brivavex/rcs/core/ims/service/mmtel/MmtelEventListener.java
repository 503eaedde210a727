package com.brivavex.rcs.core.ims.service.mmtel;

import com.brasavik.rcs.core.ims.service.ImsSessionListener;

/**
 * This is a marker type for MMTEL session listeners; it adds no callbacks.
 */
public interface MmtelEventListener extends ImsSessionListener {

}
