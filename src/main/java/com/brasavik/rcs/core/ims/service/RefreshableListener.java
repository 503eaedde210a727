/*
 * Callbacks a Refreshable uses for renewal or expiry; RefreshManager re-queues on both.
 */
package com.brasavik.rcs.core.ims.service;

public interface RefreshableListener {

    void onRefresh(Refreshable refreshable);

    void onExpired(Refreshable refreshable);
}
