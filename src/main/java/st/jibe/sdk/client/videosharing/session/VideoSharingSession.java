package st.jibe.sdk.client.videosharing.session;

import android.content.Context;
import android.hardware.Camera;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDirection;

import de.norraren.dreamstream.DreamVideo;
import de.norraren.dreamstream.EncoderTables;
import de.norraren.dreamstream.QualityMonitorParams;

import java.io.IOException;
import java.security.SecureRandom;

import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.session.CryptoAttribute;
import st.jibe.sdk.client.session.EncryptionSuite;
import st.jibe.sdk.client.session.Media;
import st.jibe.sdk.client.session.MediaBandwithScope;
import st.jibe.sdk.client.session.rtp.RtpExtension;
import st.jibe.sdk.client.session.rtp.RtpMedia;
import st.jibe.sdk.client.video.CameraMediaSource;
import st.jibe.sdk.client.video.CameraPreview;
import st.jibe.sdk.client.videosharing.IVideoSharing;

/**
 * One session drives one DreamVideo engine for one direction only: the originating side sends
 * camera video, the terminating side renders received video. Which constructor is used fixes the
 * side for the session's life.
 */
public class VideoSharingSession {
	
	/** Log tag */
	private static final String logTag = VideoSharingSession.class.getCanonicalName();
	/**
	 * Starts false and only disableDebugMode changes it, so applyDebugMode passes false unless
	 * some other code sets it. It is read only when a session is constructed, so later changes do
	 * not affect existing sessions.
	 */
	private static boolean debugMode;
	
	/**
	 * Handed unchanged to the engine in applyPerformanceParameters; every session shares this one
	 * instance.
	 */
	private static final QualityMonitorParams qualityMonitorParams = new QualityMonitorParams(1, 500, 3, 15000);

	/** Session ID */
	private long sessionId = 0;
	
	/** true for terminating sessions, false for originating ones */
	private boolean terminating; 
	
	/** Surface callback of the video renderer */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		
		@Override
		public final void surfaceDestroyed(final SurfaceHolder holder) {
			return;
		}
		
		@Override
		public final void surfaceCreated(final SurfaceHolder holder) {
			// Attaches the surface each time it is created or resized, so the engine keeps a valid
			// surface after the view is recreated.
			dreamVideo.setSurface(holder);
		}
		
		@Override
		public final void surfaceChanged(final SurfaceHolder holder,
									final int format,
									final int width,
									final int height) {
			dreamVideo.setSurface(holder);			
		}
	};
	
	/** Local media definition */
	private RtpMedia primaryMedia;
	
	/** Remote media definition */
	private RtpMedia remoteMedia;
	
	/** Encryption flag and current encryption key */
	private boolean encrypted;
	/**
	 * Holds 30 random bytes on the originating side or the key from the peer's first crypto
	 * attribute on the terminating side; stays null when unencrypted, which is what startSending
	 * and startReceiving test.
	 */
	private byte[] encryptionKey;
	
	/** Current local port */
	private int localPort = -1;
	
	/** Listener */
	private VideoSharingListener listener;
	
	/** Sharing service instance */
	private IVideoSharing videoSharingService;
	
	/** Camera source (only used on the originating side) */
	private CameraMediaSource cameraSource;
	
	/** Video source (Camera to control) */
	private Camera camera;
	
	/**
	 * Every camera change is passed to applyCamera, which detaches the old camera first; callbacks
	 * that carry no camera hand it null, so the engine is left with no camera until a later
	 * callback supplies one.
	 */
	private CameraMediaSource.CameraListener cameraSourceListener = new CameraMediaSource.CameraListener() {
		@Override
		public void onCameraSwitched(final CameraMediaSource source, final Camera camera) {
			Log.d(logTag, "Camera switched, trying to update source");
			applyCamera(source, camera);
		}

		@Override
		public void onPreviewStopping(final CameraMediaSource source) {
			applyCamera(source, null);
		}
		
		@Override
		public void onPreviewStarted(final CameraMediaSource source, final Camera camera) {
			Log.d(logTag, "Camera started... updating camera to: " + camera);
			applyCamera(source, camera);
		}
		
		@Override
		public void onSwitchingCamera(final CameraMediaSource source) {
			Log.d(logTag, "Camera switched...");
			applyCamera(source, null);
		}
		
		@Override
		public void onCameraOpening() {
			Log.d(logTag, "Camera will open...");
		}
		
		@Override
		public void onCameraClosed() {
			Log.d(logTag, "Camera will close...");
		}
	};
			
	/** DreamVideo handle */
	private DreamVideo dreamVideo;
	
	/** Video sink (Render to control) */
	private CameraPreview videoRenderer;
	
	public static void disableDebugMode() {
		debugMode = false;
	}
	
	/**
	 * Constructor
	 * @param context the context of the application
	 * @param sharingService the sharing service
	 * @param listener the event listener
	 * @param cameraSource the camera to control
	 * @param encrypt true to enable ecnryption, false otherwise
	 * @throws IOException thrown on initialization error
	 */
	public VideoSharingSession(final Context context,
								final IVideoSharing sharingService,
								final VideoSharingListener listener,
								final CameraMediaSource cameraSource,
								final boolean encrypt) throws IOException {
		/**
		 * Originating side
		 */
		terminating = false;
		videoSharingService = sharingService;
		this.listener = listener;
		this.encrypted = encrypt;
		try {
			dreamVideo = new DreamVideo(context);
			applyDebugMode();
		} catch (final Exception e) {
			Log.e(logTag, "Error while creating dreamvideo instance: " + e.getMessage(), e);
			throw new IOException("Error while creating dreamvideo instance: " + e.getMessage());
		}
		// Must run after the engine is created: starting the source can fire onPreviewStarted,
		// which calls into dreamVideo.
		setCameraSource(cameraSource);
	}
	
	/**
	 * Constructor
	 * @param context the context of the application
	 * @param sharingService the sharing service
	 * @param listener the event listener
	 * @param videoRenderer the video renderer to use
	 * @throws IOException thrown on initialization error
	 */
	public VideoSharingSession(final Context context,
								final IVideoSharing sharingService,
								final VideoSharingListener listener,
								final CameraPreview videoRenderer) throws IOException {
		/**
		 * Terminating side
		 */
		terminating = true;
		videoSharingService = sharingService;
		this.listener  = listener;
		try {
			dreamVideo = new DreamVideo(context);
			applyDebugMode();
		} catch (final Exception e) {
			Log.e(logTag, "Error while creating dreamvideo instance: " + e.getMessage());
			throw new IOException("Error while creating dreamvideo instance: " + e.getMessage());
		}
		// Must run after the engine is created, since attaching the surface calls into dreamVideo.
		setVideoRenderer(videoRenderer);
	}

	/**
	 * Applies the debug mode to the dreamvideo instance
	 */
	private void applyDebugMode() {
		dreamVideo.setLiveRtpSupport(debugMode);
		if (debugMode) {
			dreamVideo.configureLiveRtp(-4, 1);
		}
	}
	
	/**
	 * Returns the session ID
	 * @return the session ID
	 */
	public final long getSessionId() {
		return sessionId;
	}
	
	/**
	 * Sets the session ID
	 * @param id the new session ID
	 */
	public final void setSessionId(final long id) {
		sessionId = id;
	}
	
	/**
	 * Returns the local media
	 * @return the local media
	 */
	public final Media getPrimaryMedia() {
		return primaryMedia;
	}
	
	/**
	 * Sets the primary media
	 * @param primary the new primary media
	 */
	private void setPrimaryMedia(final RtpMedia primary) {
		primaryMedia = primary;
	}

	public final void releaseDreamVideo() {
		if (dreamVideo != null) {
			dreamVideo.stop();
			dreamVideo.dispose();
			dreamVideo = null;
		}
	} 
	
	/**
	 * Sets the remote media
	 * @param remote the new remote media
	 */
	private void setRemoteMedia(final RtpMedia remote) {
		remoteMedia = remote;
	}
	
	/**
	 * Sets the video renderer to use
	 * @param renderer the renderer to use
	 */
	private void setVideoRenderer(final CameraPreview renderer) {
		// The renderer exists only on the terminating side; the originating side uses a camera
		// source instead.
		if (!terminating) throw new IllegalStateException("Setting video source is not allowed for originating side!");
		
		/** Already set? */
		if (videoRenderer == renderer) return;
		
		videoRenderer = renderer;
		if (videoRenderer == null) {
			dreamVideo.setSurface((SurfaceHolder) null);
		} else {
			final SurfaceHolder holder = renderer.getSurfaceView().getHolder();
			holder.addCallback(surfaceCallback);
			if (!videoRenderer.isActive()) {
				videoRenderer.activate();
			}
			
			/** Attach immediatly? */
			if (holder.getSurface().isValid()) {
				dreamVideo.setRemoteVideoSurface(holder);
			}
		}
	}
	
	/**
	 * Sets the video source
	 * @param source the camera source to use
	 */
	private void setCameraSource(final CameraMediaSource source) {
		if (terminating) throw new IllegalStateException("Setting video source is not allowed for terminating side!");

		Log.d(logTag, "Updating camera source from: " + cameraSource + " to: " + source);
		// Passing the current source again does nothing, so it is not restarted.
		if (cameraSource != source) {
			if (cameraSource != null) {
				if (cameraSource.isRunning()) {
					cameraSource.stop();
				}
				cameraSource.setListener(null);
			}
			if (source != null) {
				/** Start source to know the camera instance */
				source.setListener(cameraSourceListener);
				source.start();
			}
			cameraSource = source;
		}
	}
	
	/**
	 * Prepares the outgoing media setup
	 */
	public final void prepareOutgoingMedia() {
		final RtpMedia local = RtpMedia.createCreatePreferredMedia(MediaDescription.MediaType.VIDEO);
		local.setDirection(MediaDirection.SEND_ONLY);
		
		/** Add supported rtp extensions */
		addSupportedExtensions(local);
		
		/** Encrypted? */
		if (encrypted) {
			// A fresh key is made on every call, so calling again replaces the key already
			// offered.
			encryptionKey = generateEncryptionKey();
			secureMedia(local, encryptionKey);
		}
		setPrimaryMedia(local);
		applyPerformanceParameters();
		localPort = bindLocalPorts();
		local.setLocalPort(localPort);
	}
	
	/**
	 * Accepts an incoming media setup
	 * @param remote the remote media
	 */
	public final void acceptIncomingMedia(final RtpMedia remote) {
		setRemoteMedia(remote);
		
		/** Encrypted? */
		final CryptoAttribute[] crypto = CryptoAttribute.fromMedia(remote);
		if (crypto != null && crypto.length > 0) {
			encrypted = true;
			encryptionKey = crypto[0].getKey();
		}
		
		final RtpMedia local = RtpMedia.matchUp(remote);
		// Bandwidth is set only on the answering side, with the application-specific scope.
		local.setBandwith(MediaBandwithScope.APPLICATION_SPECIFIC, 160);
		local.setDirection(MediaDirection.RECEIVE_ONLY);
		
		setPrimaryMedia(local);
		applyPerformanceParameters();
		// The sprop is applied after tuning and before ports are bound; a failure here is only
		// logged and setup goes on.
		applySpropParameter(local);
		localPort = bindLocalPorts();
		local.setLocalPort(localPort);
	}
	
	/**
	 * Apply sprop parameter to decoder
	 * @param local local media
	 */
	private void applySpropParameter(final Media local) {
		final String sprop = local.getSpropParameter();
		if (TextUtils.isEmpty(sprop)) {
			Log.d(logTag, "Sprop parameter set contains no data");
			return;
		}
		Log.d(logTag, "Setting H264 sprop to " + sprop);
		final int spropResult = dreamVideo.setH264Sprops(sprop);
		if (spropResult != 0) {
			Log.w(logTag, "Unable to set sprop parameter set: " + sprop);
		}
	}
	
	/**
	 * Returns the current quality level
	 * @return the current quality level
	 */
	public final int getQualityLevel() {
		// Returns -1 if the engine cannot be queried, for example after it has been released.
		// Otherwise it scales the reading by 6/8, rounded; for example a reading of 8 gives 6, 5
		// gives 4 (3.75 rounded), and 1 gives 1 (0.75 rounded).
		int qualityLevel = -1;
		try {
			final int videoTx = dreamVideo.getTxQualityLevel(); 
			final int videoRx = dreamVideo.getRxQualityLevel();
			Log.d(logTag, "Current quality level - videoTx: " + videoTx + " - videoRx:" + videoRx);
			qualityLevel = terminating ? Math.round ((videoRx * 6)/8.0f) : Math.round ((videoTx * 6)/8.0f);
		} catch (final Exception e) {
			Log.e(logTag, "Error getting call quality level: " + e.getMessage(), e);
		}
		return qualityLevel;
	}
	
	/**
	 * Completes a session on the terminating side
	 */
	private void completeTerminatingSession() {
		try {
			if (remoteMedia != null) {
				/** Start receiving video */
				startReceiving();
			}
		} catch (final Exception e) {
			Log.e(logTag, "Error while complete session on terminating side: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Completes a session on the originating side
	 * @param remote the remote media
	 */
	private void completeOriginatingSession(final RtpMedia remote) {		
		setRemoteMedia(remote);
		
		try {			
			if (remoteMedia != null) {
				startSending();
			}
		} catch (final Exception e) {
			Log.e(logTag, "Error while complete session on originating side: " + e.getMessage(), e);
		}   
	}

	/**
	 * Applies performance parameters
	 */
	private void applyPerformanceParameters() {
		// Does nothing until a primary media exists; any call that does not return 0 throws
		// IllegalStateException through checkResult.
		if (primaryMedia != null) {
			checkResult("setPerformanceTuningParameters", dreamVideo.setDefaultPerformanceTuning());
			checkResult("setRtpPayloadSize", dreamVideo.setDefaultRtpPayloadSize());
			checkResult("setJitterParameters", dreamVideo.setDefaultJitterParameters());
			checkResult("setQualityMonitorParameters", dreamVideo.setQualityMonitorParameters(qualityMonitorParams));
			checkResult("setSendBufferSize", dreamVideo.setSendBufferSize(16384));
			checkResult("setRenderParameters", dreamVideo.setDefaultRenderParameters());
			checkResult("setLocalPort", dreamVideo.setLocalPort());
			checkResult("setLocalRTCPPort", dreamVideo.setLocalRtcpPort());
			checkResult("setProcessOwnSSRC", dreamVideo.setProcessOwnSsrcPackets());			
		}
	}
	
	/**
	 * Binds local ports
	 * @return the bound local RTP port
	 * @throws IllegalStateException if binding the ports fails
	 */
	private int bindLocalPorts() {
		checkResult("bindLocalPorts", dreamVideo.bindLocalPorts());
		// Returns the RTP port the engine actually bound, which is then advertised in the local
		// media.
		return dreamVideo.getBoundLocalRtpPort();
	}
	
	/**
	 * Starts sending
	 */
	private void startSending() {
		try {
			// These fields of the remote media describe the peer, so they give the destination
			// address and port.
			final String remoteHost = remoteMedia.getLocalInterface();
			final int port = remoteMedia.getLocalPort();
			
			Log.i(logTag, "Start sending video to: " + remoteHost + "/" + port);
			
			/** Obtain payload */
			final String mediaName = remoteMedia.getSelectedFormat();
			final int payload = remoteMedia.getPayload();
			final int codec = getCodecId(mediaName);
			
			applyEncoderParams(codec);
			applyCodecQualityMapping(codec);	
			
			/** Set codec */
			checkResult("setVideoFormat", dreamVideo.setVideoFormat(codec));
			
			/** Do the actual intitialization */
			checkResult("setRtpPayloadType", dreamVideo.setRtpPayloadType(payload));
			checkResult("setRemotePort", dreamVideo.setRemotePort(port));
			// RTCP uses the RTP port plus one, for example 5004 gives 5005.
			checkResult("setRemoteRTCPPort", dreamVideo.setRemoteRtcpPort(port + 1));
			checkResult("setRemoteHost", dreamVideo.setRemoteIpAddress(remoteHost));
			applyRtpExtensions();
			/** Encrypted? */
			if (encryptionKey != null) {
				// The same key is passed as both arguments, so both directions use one key.
				checkResult("setEncryption", dreamVideo.setEncryption(encryptionKey, encryptionKey));
			}
			// A camera id of 2 selects originator 0 and any other id selects 1; the camera set
			// here can be replaced later through applyCamera.
			final int originator = (cameraSource.getCameraId() == 2) ? 0 : 1;
			final int videoOrientation = cameraSource.getVideoOrientationIndex();
			final int extensionId = DreamVideo.extensionIds[0],
					extensionParameter = 0;
			checkResult("setCamera", dreamVideo.setCamera(cameraSource.getCamera(), videoOrientation, originator, extensionId, extensionParameter));

			checkResult("prepare", dreamVideo.prepare());
			checkResult("start", dreamVideo.start(true, true));
		} catch (final Exception e) {
			Log.e(logTag, "Error while starting outgoing video sharing: " + e.getMessage(), e);
			notifySessionFailed();			
		}
	}

	/**
	 * Codec IDs come from getCodecId, where 0 is H264 and 1 is VP8; anything else, including -1
	 * for an unknown format, throws.
	 */
	private void applyCodecQualityMapping(final int codec) {
		switch (codec) {
		case 0:
			checkResult("setQualityMapping", dreamVideo.setQualityMapping(0, EncoderTables.bitrates5, EncoderTables.fiveRates, EncoderTables.lowSizes));
			break;
		
		case 1:
			checkResult("setQualityMapping", dreamVideo.setQualityMapping(0, EncoderTables.bitrates13, EncoderTables.getRatesForProfile(), null));
			break;
		
			default:
			 	throw new IllegalStateException("Codec selected which is not supported by DCT lib");
		}

	}

	private void applyEncoderParams(final int codec) {
		switch (codec) {
		case 0:
			checkResult("setEncoderParams", dreamVideo.setEncoderParameters(5, 2, false));
			break;
		
		case 1:
			checkResult("setEncoderParams", dreamVideo.setEncoderParameters(9, 2, true));
			break;
		
		default:
			throw new IllegalStateException("Codec selected which is not supported by DCT lib");
		}
	}

	/**
	 * Starts receiving
	 */
	private void startReceiving() {
		try {
			final String remoteHost = remoteMedia.getLocalInterface();
			final int port = remoteMedia.getLocalPort();
			
			Log.i(logTag, "Start receiving from: " + remoteHost + "/" + port);
			
			/** Obtain payload */
			final String mediaName = primaryMedia.getSelectedFormat();
			final int payload = primaryMedia.getPayload();
			final int codec = getCodecId(mediaName);
			
			applyEncoderParams(codec);
			applyCodecQualityMapping(codec);
			
			/** Set selected codec */
			checkResult("setVideoFormat", dreamVideo.setVideoFormat(codec));
			
			/** Do the actual intitialization */
			checkResult("setRtpPayloadType", dreamVideo.setRtpPayloadType(payload));
			checkResult("setRemotePort", dreamVideo.setRemotePort(port));
			checkResult("setRemoteRTCPPort", dreamVideo.setRemoteRtcpPort(port + 1));
			checkResult("setRemoteHost", dreamVideo.setRemoteIpAddress(remoteHost));
			applyRtpExtensions();
			
			if (encryptionKey != null) {
				checkResult("setEncryption", dreamVideo.setEncryption(encryptionKey, encryptionKey));
			}
			
			checkResult("prepare", dreamVideo.prepare());
			checkResult("start", dreamVideo.start(true, true));
		} catch (final Exception e) {
			Log.e(logTag, "Error while starting incoming video sharing: " + e.getMessage(), e);
			notifySessionFailed();
		}
	}
	
	/**
	 * Notifies on failed session
	 */
	private void notifySessionFailed() {
		if (listener != null) {
			listener.onSessionError(this);
		}
	}
	
	/**
	 * Generates as enryption key
	 * @return the new encryption key as byte array
	 */
	private static byte[] generateEncryptionKey() {
		final SecureRandom random = new SecureRandom();
		final byte[] key = new byte[30];
		random.nextBytes(key);
		return key;
	}
	
	/**
	 * Secures the given media
	 * @param media the media to secure
	 * @param key the encryption key to use
	 */
	private static void secureMedia(final RtpMedia media,
									final byte[] key) {
		final CryptoAttribute attribute = new CryptoAttribute(EncryptionSuite.AES_128_SHA1_80, key);
		attribute.addToMedia(media);
		media.makeSecure();					
	}
	
	/**
	 * Adds supported rtp extensions
	 * @param media the media to set the inventory
	 */
	private static void addSupportedExtensions(final RtpMedia media) {
		media.addSupportedExtensions();
	}
	
	/**
	 * Applies RTP extensions
	 */
	private void applyRtpExtensions() {
		// Only the peer's known extensions are mapped to the engine's ids, using the peer's
		// extension id; unknown URIs are skipped.
		for (final RtpExtension extension : remoteMedia.getExtensions()) {
			final int id = getVideoExtensionId(extension.getUri());
			if (id < 0) {
				Log.w(logTag, "Skipping unexpected extension " + extension);
				continue;
			}
			
			Log.d(logTag, "Extension supported by peer: " + extension);
			checkResult("setExtensionId", dreamVideo.setExtensionId(id, extension.getId()));
		}
	}
	
	/**
	 * Returns -1 for an unknown URI so that applyRtpExtensions skips it.
	 */
	private static int getVideoExtensionId(final String uri) {
		if ("urn:3gpp:video-orientation".equals(uri)) {
			return 1;
		} else if ("urn:jibe:video-quality-level".equals(uri)) {
			return 2;
		}
		return -1;
	}
	
	/**
	 * Returns the dct lib codec ID corresponding to the IMS codec
	 * @param media the IMS codec 
	 * @return the dct lib codec ID 
	 */
	private static int getCodecId(final String media) {
		// Returns -1 for any other or null format, which the encoder and quality-mapping setup
		// then reject.
		if ("VP8".equals(media)) return 1;
		else if ("H264".equals(media)) return 0;
		return -1;
	}
	
	/**
	 * Close session
	 */
	private void closeSession() {
		Log.i(logTag, "Closing video sharing session: " + sessionId);

		/** Dispose DCT */
		releaseDreamVideo();

		// Each teardown step catches its own errors, so a failing camera source cannot stop the
		// renderer from being released.
		try {
			Log.d(logTag, "Closing video call and source (if any)");
			if (cameraSource != null) {
				cameraSource.setListener(null);
				cameraSource.stop();
				cameraSource = null;
			}
		} catch (final Exception e) {
			Log.e(logTag, "Error while closing video source: " + e.getMessage(), e);
		} finally {
			cameraSource = null;
		}

		try {
			Log.d(logTag, "Closing video renderer");
			if (videoRenderer != null) {
				videoRenderer.setListener(null);
				videoRenderer.getSurfaceView().getHolder().removeCallback(surfaceCallback);
				videoRenderer.deactivate();
				videoRenderer = null;
			}
		} catch (final Exception e) {
			Log.e(logTag, "Error while closing video sink: " + e.getMessage(), e);
		} finally {
			videoRenderer = null;
		}

		// The listener hears onSessionEnded here; the 30003/30005 path in onSessionEvent calls it
		// only if this method throws before reaching this point.
		if (listener != null) {
			listener.onSessionEnded(this);
		}
	}
	
	/**
	 * Apply active camera on dreamvideo
	 * @param cameraSource the camera source providing the camera
	 * @param activeCamera the currently active camera
	 */
	private void applyCamera(final CameraMediaSource cameraSource, final Camera activeCamera) {
		/** Already set? */
		if (activeCamera == camera) return;
		
		camera = activeCamera;
		try {
			dreamVideo.setCamera(null, 0, 0, 0, 0);
		} catch (final Exception e) {
			Log.e(logTag, "Error while setting camera: " + e.getMessage());
		}

		if (activeCamera != null) {
			final int originator = (cameraSource.getCameraId() == 2) ? 0 : 1;
			final int videoOrientation = cameraSource.getVideoOrientationIndex();
			final int extensionId = DreamVideo.extensionIds[0],
					extensionParameter = 0;
			Log.d(logTag, "setCamera " + originator + " with rotation " + videoOrientation + ", extension ID " + extensionId);
			dreamVideo.setCamera(activeCamera, videoOrientation, originator, extensionId, extensionParameter);
		}
	}
	
	private static void checkResult(final String what, final int result) {
		if (result != 0) {
			throw new IllegalStateException("Error while doing: " + what + " result: " + result);
		}
	}
	
	/**
	 * Handle session event
	 * @param event the fired session event
	 * @return always true
	 */
	public final boolean onSessionEvent(final Event event) {
		// Events for other sessions are ignored, and every event returns true.
		Log.i(logTag, "Got event source: " + event.getSource() + " event " + event.getEventCode());
		/** Correct session ID? */
		if (event.getSource() != sessionId) return true;
		
		/** What logic to apply? */
		switch (event.getEventCode()) {
			case 30002:
			{
				// The session tells its side apart by remoteMedia: the terminating side has it
				// from acceptIncomingMedia, while the originating side still has to fetch the
				// answer and uses only its first entry.
				if (remoteMedia == null) {
					try {
						final Media[] remote = videoSharingService.getRemoteMedia(sessionId);
						completeOriginatingSession(new RtpMedia(remote[0]));
					} catch (final RemoteException e) {
						Log.e(logTag, "Error while retrieving remote media: " + e.getMessage(), e);
					}
				} else {
					completeTerminatingSession();
				}
				break;
			}	
			
			case 30003:
			case 30005:
			{
				boolean closed = false;
				try {
					closeSession();
					closed = true;
				} finally {
					// Tells the listener if closeSession threw before doing so itself.
					if (!closed && listener != null) {
						listener.onSessionEnded(this);
					}
				}
				break;
			}
		}
		
		/** Continue */
		return true;
	}
	
	@Override
	public String toString() {
		return "VideoSharingSession: ID = " + sessionId + ", local port = " + localPort + ", local media = " + primaryMedia + ", remote media = " + remoteMedia;
	}
}
