/*
 * At construction, registers a session listener on itself that passes each added
 * VideoSharingSession to every ContentSharingListener through onStreamingInvitation. ownsInvite
 * decides which INVITEs this service takes, and createSipSession turns each of them into a
 * TerminatingVideoSharingSession.
 */
package com.brasavik.rcs.core.ims.service.sharing;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;
import com.brasavik.rcs.core.ims.service.ImsSessionListener;
import com.brasavik.rcs.core.ims.service.sharing.video.TerminatingVideoSharingSession;
import com.brasavik.rcs.core.ims.service.sharing.video.VideoSharingSession;
import com.brasavik.rcs.logging.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Content sharing (RCS video share): takes the INVITEs that offer a live video, tagged
 * +g.3gpp.cs-voice or offering video alone, and tells its listeners of each.
 */
public class SharingService extends ImsService implements ImsModule.InviteOwner {

	private static final Logger LOG = Logger.forClass(SharingService.class.getCanonicalName());

	private final CopyOnWriteArrayList<ContentSharingListener> listeners = new CopyOnWriteArrayList<ContentSharingListener>();

	public SharingService(ImsModule parent) {
		super(parent);
		// Only VideoSharingSession instances are passed on; other sessions added to this service
		// are ignored here.
		addListener(new ImsSessionListener() {
			@Override
			public void onSessionAdded(ImsService service, ImsServiceSession session) {
				if (session instanceof VideoSharingSession) {
					for (ContentSharingListener listener : listeners) {
						// Each listener is guarded, so one that throws is logged and the next
						// still hears the invitation.
						try {
							listener.onStreamingInvitation((VideoSharingSession) session);
						} catch (Exception e) {
							LOG.logError("Error while notifying the video sharing invitation", e);
						}
					}
				}
			}
		});
	}

	public final void addListener(ContentSharingListener listener) {
		listeners.addIfAbsent(listener);
	}

	public final void removeListener(ContentSharingListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean ownsInvite(String featureTags, String sdp) {
		// The feature tag alone is enough, whatever the SDP holds.
		if (featureTags.contains(VideoSharingSession.FEATURE_TAG)) {
			return true;
		}
		// Lower-cased so that M=VIDEO matches; an untagged SDP with both m=video and m=audio is
		// not taken.
		String media = sdp.toLowerCase();
		return media.contains("m=video") && !media.contains("m=audio");
	}

	@Override
	protected ImsServiceSession createSipSession(SipRequest invite) {
		// Every INVITE owned here becomes a terminating video session.
		return new TerminatingVideoSharingSession(this, invite);
	}
}
