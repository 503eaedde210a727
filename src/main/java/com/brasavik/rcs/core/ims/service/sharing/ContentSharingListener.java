package com.brasavik.rcs.core.ims.service.sharing;

import com.brasavik.rcs.core.ims.service.sharing.video.VideoSharingSession;

/**
 * Told of the content sharing sessions that other users offer.
 */
public interface ContentSharingListener {

	/**
	 * A live video (streaming) sharing session is offered; it rings until accepted or rejected
	 */
	void onStreamingInvitation(VideoSharingSession session);
}
