/*
 * Callback interface, extending ImsEventListener, that receives a SIP Response as a message.
 */
package com.brasavik.rcs.core.ims.service;

import com.brivavex.rcs.core.sip.message.Response;

public interface ImsMessageListener extends ImsEventListener {

    void onMessage(Response sipMessage);
}
