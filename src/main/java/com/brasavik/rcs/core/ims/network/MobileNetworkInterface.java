/*
 * The mobile-data network interface, named "mobile". Its network id is the operator code of the
 * network the phone is registered on, read from the telephony service.
 */
package com.brasavik.rcs.core.ims.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.protocol.sip.SipInterface;
import com.brasavik.rcs.platform.AndroidPlatform;

/**
 * The IMS reached over the mobile data network.
 */
public class MobileNetworkInterface extends ImsNetworkInterface implements ImsNetworkAccess {

	public MobileNetworkInterface(ImsModule imsModule, SipInterface sipInterface) {
		super(imsModule, "mobile", sipInterface);
	}

	/**
	 * @return the MCC+MNC of the network the device is registered on
	 */
	@Override
	public final String getNetworkId() {
		// Needs the platform context, so AndroidPlatform must be initialised first; see checkState
		// in the base class.
		TelephonyManager tm = (TelephonyManager) AndroidPlatform.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperator();
	}
}
