package com.brasavik.rcs.core.ims.network;

/**
 * Marks an access to the IMS over the mobile network, where the radio technology in use limits
 * the media bit rates.
 */
public interface ImsNetworkAccess {
}
