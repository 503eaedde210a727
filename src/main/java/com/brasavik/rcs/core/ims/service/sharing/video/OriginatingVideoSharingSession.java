/*
 * Builds a video share this side offers, storing the offer SDP before registering with its
 * SharingService, so buildSessionContent finds it.
 */
package com.brasavik.rcs.core.ims.service.sharing.video;

import com.brasavik.rcs.core.ims.service.sharing.SharingService;

/**
 * A video sharing session this side offers.
 */
public class OriginatingVideoSharingSession extends VideoSharingSession {

	/**
	 * @param sdp the offer: the video this side will stream
	 * @param contact the contact to share with
	 */
	public OriginatingVideoSharingSession(SharingService parent, String sdp, String contact) {
		super(parent, contact);
		setMediaSdp(sdp);
		parent.addSession(this);
	}
}
