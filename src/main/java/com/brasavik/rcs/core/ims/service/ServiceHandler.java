package com.brasavik.rcs.core.ims.service;

/**
 * Helper that a service keeps for the work it hands off; it declares nothing of its own.
 */
public interface ServiceHandler {
}
