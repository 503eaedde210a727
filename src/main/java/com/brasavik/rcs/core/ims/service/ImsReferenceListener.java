/*
 * Callbacks through which an ImsReference reports acceptance, failure, errors, NOTIFYs and
 * termination.
 */
package com.brasavik.rcs.core.ims.service;

public interface ImsReferenceListener {

    void onStarted();

    void onFailure(int statusCode, String reasonPhrase);

    void onError(ImsReferenceException error);

    void onTerminated();

    void onNotifyReceived();
}
