/*
 * Object with an expiry in seconds that reports renewal to a listener.
 */
package com.brasavik.rcs.core.ims.service;

public interface Refreshable {

    void setListener(RefreshableListener listener);

    int getExpires();
}
