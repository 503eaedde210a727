/*
 * Callback told when an ImsService gains a new service session.
 */
package com.brasavik.rcs.core.ims.service;

public interface ImsSessionListener {

    void onSessionAdded(ImsService service, ImsServiceSession session);
}
