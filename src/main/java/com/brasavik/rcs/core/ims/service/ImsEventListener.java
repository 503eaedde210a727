package com.brasavik.rcs.core.ims.service;

/**
 * Receives events of the IMS core; the events themselves are declared by the listeners that
 * extend it.
 */
public interface ImsEventListener {
}
