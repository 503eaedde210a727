package com.brasavik.rcs.core.ims.service;

/**
 * Listens to a SIP service; it declares nothing of its own.
 */
public interface ServiceListener {
}
