/*
 * Runs the audio media of an MMTel call through a DreamAudio engine. initDreamAudio(localPort)
 * must run first to create and configure the engine. SRTP keys are supplied through setLocalKey
 * and setRemoteKey, and startAudio then applies codec settings, binds the ports, starts the
 * streams and schedules a stale check. That check runs on a one-thread scheduler and terminates
 * the session when RTP stops arriving. completeSessionUpdate starts or stops the check from the
 * hold state and media direction. Static state set by updateLocalMedia and enableLiveRtp only
 * affects sessions initialized afterwards.
 */
package com.brivavex.rcs.core.ims.service.mmtel;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.brasavik.rcs.core.ims.ImsConfiguration;
import com.brasavik.rcs.core.ims.network.ImsNetworkAccess;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AmrCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AmrWbCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AudioCodec;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaAttribute;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDirection;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.SessionCompletionException;
import com.brasavik.rcs.platform.AndroidPlatform;
import com.brasavik.rcs.util.ByteUtils;
import com.brasavik.rcs.util.PhoneUtils;
import com.brasavik.rcs.logging.Logger;

import de.norraren.dreamstream.AudioProfile;
import de.norraren.dreamstream.DeviceHardwareConfiguration;
import de.norraren.dreamstream.DreamAudio;
import de.norraren.dreamstream.DreamStats;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class MmtelAudioSession extends MmtelSession {

	private static final Logger log2 = Logger.forClass(MmtelAudioSession.class.getCanonicalName());

	/**
	 * Static, so it is shared by every session; it is passed unchanged as the last argument of
	 * setEncryption in startAudio.
	 */
	private static boolean secureKeysEnabled = true;

	/**
	 * Created by initDreamAudio and released and set to null by onStarted. After that, the readers
	 * that check for null return -1, null or false instead of calling it.
	 */
	protected DreamAudio dreamAudio;

	/**
	 * Timer for checking if the session is still alive (we receive RTP packets)
	 */
	private ScheduledFuture<?> staleCheckFuture;

	/**
	 * Set through the protected setters before startAudio, which passes both keys to the engine
	 * only when isSecure() is true.
	 */
	private byte[] remoteKey;
	private byte[] localKey;

	/**
	 * Set by setAudioProfileOverride and read only in initDreamAudio, so it must be set before
	 * that call to take effect.
	 */
	private AudioProfile audioProfileOverride;

	/**
	 * Fixed at construction from the configured RTP transport; both constructors compute it the
	 * same way.
	 */
	private boolean secureRtp = false;

	/**
	 * The value last given to setMediaEnabled
	 */
	private volatile boolean liveRtpForceMonitor = false;

	/**
	 * The device's audio profile, read by updateLocalMedia before any session is built
	 */
	private static AudioProfile localAudioProfile;

	protected MmtelAudioSession(ImsService parent, SipRequest dialogPath) {
		super(parent, dialogPath);

		secureRtp = getConfiguration().getTransportRtp() == ImsConfiguration.TransportRtp.SecureRTP;
	}

	protected MmtelAudioSession(ImsService parent, String callID) {
		super(parent, callID);
		secureRtp = getConfiguration().getTransportRtp() == ImsConfiguration.TransportRtp.SecureRTP;
	}

	@Override
	public final boolean isSecure() {
		return secureRtp;
	}

	@Override
	protected final String[] getFeatureTags() {
		return new String[] { "+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\";+g.gsma.rcs.ipcall" };
	}

	/**
	 * Must run before startAudio, which calls dreamAudio without a null check. If the DreamAudio
	 * constructor throws, the error is logged and the method returns early, skipping every setting
	 * below.
	 */
	protected final void initDreamAudio(int localPort) {
		Context context = AndroidPlatform.getContext();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		try {
			dreamAudio = new DreamAudio(context, audioManager, AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			log2.logError("Could not load dream audio. Aborting session.", e);
			return;
		}

		if (PhoneUtils.isDebuggable(context)) {
			dreamAudio.setAudioCallRecording(true);
		}

		dreamAudio.setUseAndroidEchoCanceller(false);
		dreamAudio.setAndroidAgc(false);
		dreamAudio.setAndroidNoiseSupressor(false);

		// Profile priority is the explicit override first, then the profile cached by
		// updateLocalMedia, then a fresh DeviceHardwareConfiguration.selectAudioProfile() result.
		AudioProfile audioProfile = audioProfileOverride;
		if (audioProfile == null) {
			log2.debug();
			audioProfile = localAudioProfile != null ? localAudioProfile : DeviceHardwareConfiguration.selectAudioProfile();
		}
		String profileMessage = "Selected audio profile: " + audioProfile;
		log2.debug();
		DreamAudio.applyAudioProfile(audioProfile);

		dreamAudio.setJitterParameters(0, 9 * 80, 1000);

		// liveRtpSupported is static and is read only here, so enableLiveRtp affects only sessions
		// initialized after it. setMediaEnabled and the OPUS branch of startAudio reconfigure
		// Live-RTP later for this session.
		dreamAudio.setLiveRTPSupport(liveRtpSupported);
		if (liveRtpSupported) {
			dreamAudio.configureLiveRTP(0, 3, false);
		} else {
			dreamAudio.configureLiveRTP(3, 0, false);
		}

		dreamAudio.setLocalPort(localPort);

		dreamAudio.setRtpPacketSize(2);
	}

	/**
	 * The order of steps matters: codec, remote address and encryption are set first, then the
	 * ports are bound. A non-zero bindLocalPorts result throws SessionCompletionException before
	 * prepare and start, so no stale check is scheduled for a session that failed to bind.
	 */
	protected final void startAudio(String remoteHost, int remotePort, AudioCodec selectedCodec)
			throws SessionCompletionException {
		final String codecName = selectedCodec.getName();
		final int payloadType = selectedCodec.getPayloadType();

		boolean useReducedBitrate = false;

		// Reduce the bit-rate when using an EDGE network
		if (getImsService().getImsCore().getNetworkInterface() instanceof ImsNetworkAccess) {
			Context context = AndroidPlatform.getContext();
			TelephonyManager mTelephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (TelephonyManager.NETWORK_TYPE_EDGE == mTelephonyManager.getNetworkType()) {
				useReducedBitrate = true;
			}
		}

		if (codecName.equalsIgnoreCase("AMR")) { // AMR
			dreamAudio.setAudioCodec(37, payloadType);
			dreamAudio.setAudioBitrate(12200);
			dreamAudio.setInitialAudioBitrate(12200);

			AmrCodec amrCodec = (AmrCodec) selectedCodec;
			// The framing mode follows the first negotiated mode: bandwidth-efficient gives 0 for
			// both directions, otherwise 1. Without modes, no RFC 4867 mode is set here.
			if (amrCodec.getModes() != null) {
				if (amrCodec.getModes()[0].isBandwidthEfficient()) {
					dreamAudio.setAmrRFC4867ModeRx(0);
					dreamAudio.setAmrRFC4867ModeTx(0);
				} else {
					dreamAudio.setAmrRFC4867ModeRx(1);
					dreamAudio.setAmrRFC4867ModeTx(1);
				}
			}
		} else if (codecName.equalsIgnoreCase("AMR-WB")) { // AMR-WB
			dreamAudio.setAudioCodec(38, payloadType);
			dreamAudio.setAudioBitrate(useReducedBitrate ? 15850
					: 23850);
			dreamAudio.setInitialAudioBitrate(
					useReducedBitrate ? 6600 : 15850);
			AmrWbCodec amrWbCodec = (AmrWbCodec) selectedCodec;
			if (amrWbCodec.getModes() != null) {
				if (amrWbCodec.getModes()[0].isBandwidthEfficient()) {
					dreamAudio.setAmrRFC4867ModeRx(0);
					dreamAudio.setAmrRFC4867ModeTx(0);
				} else {
					dreamAudio.setAmrRFC4867ModeRx(1);
					dreamAudio.setAmrRFC4867ModeTx(1);
				}
			}
		} else if (codecName.equalsIgnoreCase("PCMU")) { // G711
			dreamAudio.setAudioCodec(0, payloadType);
		} else if (codecName.equalsIgnoreCase("PCMA")) { // ALAW
			dreamAudio.setAudioCodec(8, payloadType);
		} else if (codecName.equalsIgnoreCase("OPUS")) { // OPUS
			// This replaces the Live-RTP setting chosen in initDreamAudio, using the same
			// arguments as that method's non-Live-RTP branch.
			dreamAudio.configureLiveRTP(3, 0, false);
			dreamAudio.setAudioCodec(39, payloadType);
			dreamAudio.setAudioBitrate(24000);
			dreamAudio.setInitialAudioBitrate(24000);
		} else {
			// Codec names are matched case-insensitively. Any other name throws this unchecked
			// exception rather than SessionCompletionException.
			throw new IllegalStateException("Codec selected which is not supported by DCT lib");
		}

		String sendingMessage = "Sending packets to: " + remoteHost + " port: " + remotePort
				+ " using codec: " + codecName;
		log2.debug();

		dreamAudio.setRemoteIpAddr(remoteHost);
		dreamAudio.setRemotePort(remotePort);

		// The keys come from setLocalKey and setRemoteKey; any key that was never set is passed as
		// null.
		if (isSecure()) {
			dreamAudio.setEncryption(1, getLocalKey(), getRemoteKey(), secureKeysEnabled);
		}

		if (0 != dreamAudio.bindLocalPorts()) {
			throw new SessionCompletionException("Could not bind local ports.");
		}

		dreamAudio.prepare();

		dreamAudio.start(true, true);

		startStaleCheck();
	}

	// scheduler checking if an established session is still alive (we get audio RTP packets or not)
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	// terminate the session if we don't receive RTP packets for long time (10 sec) after session is
	// established
	private Runnable staleSessionChecker = new Runnable() {
		// Time counted without any received packet, in steps of the 2-second check period. Only
		// the scheduler's single thread touches it.
		private int idleMillis = 0;

		@Override
		public final void run() {
			if (isStale()) {
				log2.warn("Terminating stale session.");
				terminateSession();
			}
		}

		// A session is stale in two cases: the last packet is more than 10000 ms old, or the
		// elapsed time keeps coming back negative. For example, the first check runs at 10 s and
		// each negative result adds 2000. idleMillis then reaches 12000 > 10000 on the sixth
		// consecutive negative check, about 20 s after start.
		private boolean isStale() {
			boolean isStale = false;
			int rxPacketTimeElapsed = dreamAudio.getRxPacketTimeElapsed();

			// Updated before the threshold tests so that this check's result already counts toward
			// the idle limit.
			updateIdleTime(rxPacketTimeElapsed);

			if (rxPacketTimeElapsed > 10000) {
				log2.warn("No audio RTP packets received for " + rxPacketTimeElapsed + "ms.");
				isStale = true;
			} else if (idleMillis > 10000) {
				log2.warn("No audio RTP packets have been received since the start of the session.");
				isStale = true;
			}

			return isStale;
		}

		// A negative elapsed time adds one check interval to the idle time, otherwise it is reset
		private void updateIdleTime(int rxPacketTimeElapsed) {
			if (rxPacketTimeElapsed >= 0) {
				idleMillis = 0;
			} else {
				idleMillis += 2 * 1000;
			}
		}
	};

	/**
	 * A second call while a future exists does nothing. Locking on staleSessionChecker serializes
	 * this with stopStaleCheck, and the labelled break only leaves the synchronized block. After
	 * onStarted shuts the scheduler down, scheduling throws RejectedExecutionException, which is
	 * only logged.
	 */
	private void startStaleCheck() {
		se: synchronized (staleSessionChecker) {
			if (staleCheckFuture != null) {
				break se;
			}

			log2.debug();

			try {
				// initial delay 10 s, then checked every 2 s
				staleCheckFuture = scheduler.scheduleWithFixedDelay(staleSessionChecker, 10, 2,
						TimeUnit.SECONDS);
			} catch (RejectedExecutionException e) {
				log2.warn("Unable to start session stale checker.");
			}

		}
	}

	/**
	 * Cancels with interruption and clears the future, so a later startStaleCheck can schedule a
	 * new check, for example when both directions become active again.
	 */
	private void stopStaleCheck() {
		se: synchronized (staleSessionChecker) {
			if (staleCheckFuture == null) {
				break se;
			}

			log2.debug();
			staleCheckFuture.cancel(true);
			staleCheckFuture = null;
		}
	}

	private byte[] getRemoteKey() {
		return remoteKey;
	}

	protected final void setRemoteKey(byte[] remoteKey) {
		this.remoteKey = remoteKey;
	}

	private byte[] getLocalKey() {
		return localKey;
	}

	protected final void setLocalKey(byte[] localKey) {
		this.localKey = localKey;
	}

	/**
	 * The stale check runs only while both directions are on, so a held or one-way stream is not
	 * terminated for lacking incoming packets.
	 */
	private void updateStreamDirection(boolean rx, boolean tx) {
		String directionMessage = "Update stream direction - receive: " + rx + " send: " + tx;
		log2.debug();

		if (rx && tx) {
			startStaleCheck();
		} else {
			stopStaleCheck();
		}

		dreamAudio.updateDirection(rx, tx);
	}

	// Parses the SDP crypto attribute of a MediaDescription and returns the key as byte array
	protected static byte[] parseCryptoKey(MediaDescription md) {
		MediaAttribute audioAttribute = md.getAttribute("crypto");
		if (audioAttribute == null) {
			return null;
		}
		// a=crypto:1 AES_CM_128_HMAC_SHA1_32 inline:<key>|...
		String[] cryptoParts = audioAttribute.getValue().split(" ");
		if (cryptoParts.length < 3) {
			return null;
		}
		// Example: for "1 AES_CM_128_HMAC_SHA1_80 inline:KEY|2^20|1:32", part 2 is
		// "inline:KEY|2^20|1:32". The code keeps the text before the first ';' and then the text
		// before the first '|', giving "inline:KEY".
		String[] keyParams = cryptoParts[2].split(";");
		if (keyParams.length == 0) {
			return null;
		}
		// Pattern.quote is needed because split takes a regex, and a bare "|" matches the empty
		// string, which would split between every character.
		String[] keyInfo = keyParams[0].split(Pattern.quote("|"));
		if (keyInfo.length == 0) {
			return null;
		}
		String key = keyInfo[0];
		if (!key.startsWith("inline:")) {
			return null;
		}
		// Only the text after the "inline:" prefix is decoded. Each malformed case above returns
		// null rather than throwing.
		return ByteUtils.decode(key.substring("inline:".length()).getBytes());
	}

	@Override
	public final int getStreamCount() {
		// Despite the name, the result is the quality level from calculateQualityLevel, or -1 when
		// no codec is selected.
		int streamCount = -1;

		AudioCodec codec = getSelectedCodec();
		if (codec == null) {
			log2.warn("No agreed audio format, cannot calculate quality level");
		} else {
			streamCount = calculateQualityLevel(codec);
		}

		return streamCount;
	}

	/**
	 * Scales the average tx/rx level against the codec's maximum, so an average equal to the
	 * maximum maps to 6. Example: AMR-WB has maximum 8; with tx 6 and rx 7 the average is 6.5, and
	 * 6/8*6.5 = 4.875 rounds to 5. The result is -1 when the maximum is not positive or the
	 * average is negative.
	 */
	private int calculateQualityLevel(AudioCodec codec) {
		int qualityLevel = -1;

		int maxQualityLevel = getMaxQualityLevel(codec);
		if (maxQualityLevel <= 0) {
			log2.warn("Invalid max quality level");
		} else {
			float averageAudioQuality = getAverageQuality();
			if (averageAudioQuality < 0) {
				log2.warn("Unable to calculate average voice tx/rx quality");
			} else {
				float fQuality = 6.0f / maxQualityLevel * averageAudioQuality;
				String qualityMessage = "Calculated quality level: " + fQuality;
				log2.debug();
				qualityLevel = Math.round(fQuality);
			}
		}

		return qualityLevel;
	}

	private float getAverageQuality() {
		float averageAudioQuality = 0;
		// The -1 tells calculateQualityLevel the average is unavailable. A negative average from
		// the engine's own levels is treated the same way there.
		if (dreamAudio == null) {
			log2.warn("DreamAudio is null, cannot calculate tx/rx average");
			averageAudioQuality = -1;
		} else {
			int txQualityLevel = dreamAudio.getTxQualityLevel();
			int rxQualityLevel = dreamAudio.getRxQualityLevel();
			averageAudioQuality = (txQualityLevel + rxQualityLevel) / 2f;

			String averageMessage = "Current quality level - voiceTx: " + txQualityLevel + " - voiceRx: "
					+ rxQualityLevel + " - avg: " + averageAudioQuality;
			log2.debug();
		}

		return averageAudioQuality;
	}

	private static int getMaxQualityLevel(AudioCodec codec) {
		int maxQualityLevel = -1;
		if (codec == null) {
			log2.warn("Current audio format is null!");
		} else {
			String codecName = codec.getName();
			if (TextUtils.isEmpty(codecName)) {
				log2.warn("Codec is empty!");
			} else {
				// This match is case-sensitive, unlike startAudio's. PCMU, PCMA and other names
				// give -1, so getStreamCount returns -1 for them.
				if ("AMR".equals(codecName)) {
					maxQualityLevel = 7;
				} else if ("AMR-WB".equals(codecName)) {
					maxQualityLevel = 8;
				} else if ("OPUS".equals(codecName)) {
					maxQualityLevel = 4;
				} else {
					log2.warn("Unknown audio format " + codecName);
				}
			}
		}
		return maxQualityLevel;
	}

	@Override
	public final DreamStats getStats() {
		return dreamAudio == null ? null : dreamAudio.getStats();
	}

	@Override
	public final boolean isConnected() {
		return dreamAudio == null ? false : dreamAudio.isLiveRtpActive();
	}

	@Override
	public final void setMediaEnabled(boolean mediaEnabled) {
		String monitorMessage = "setLiveRtpForceMonitor(): " + mediaEnabled;
		log2.debug();
		liveRtpForceMonitor = mediaEnabled;

		if (mediaEnabled) {
			dreamAudio.configureLiveRTP(3, 3, false);
		} else {
			dreamAudio.configureLiveRTP(0, 3, false);
		}
	}

	@Override
	protected final void onStarted() {
		scheduler.shutdownNow();

		if (dreamAudio != null) {
			dreamAudio.stop();
			dreamAudio.dispose();
			dreamAudio = null;
		}
	}

	@Override
	public final boolean isMuted() {
		return liveRtpForceMonitor;
	}

	/**
	 * Reads the device's audio profile for the local media of the sessions built afterwards
	 */
	public static void updateLocalMedia() {
		// Cached statically so that each later initDreamAudio without an override reuses this
		// profile instead of querying the hardware again.
		localAudioProfile = DeviceHardwareConfiguration.selectAudioProfile();
		String profileMessage = "Local audio profile: " + localAudioProfile;
		log2.debug();
	}

	/**
	 * Static and only ever set to true here; initDreamAudio reads it.
	 */
	private static boolean liveRtpSupported = false;

	// Turns on Live-RTP support for all audio sessions initialized afterwards
	public static void enableLiveRtp() {
		log2.debug();
		liveRtpSupported = true;
	}

	@Override
	public final boolean isHoldAllowed() {
		boolean holdAllowed = true;

		// Hold needs at least two received keep-alive packets. Once the engine is released, hold
		// is never allowed.
		if (dreamAudio != null) {
			// We expect to see more than one rx keep alive packet before allowing hold
			holdAllowed = dreamAudio.getRxKeepAliveCnt() > 1;
		} else {
			// After session termination, the dream connector will be nulled.
			holdAllowed = false;
		}

		return holdAllowed;
	}

	public final void setAudioProfileOverride(AudioProfile audioProfile) {
		String overrideMessage = "Setting override audio profile to " + audioProfile;
		log2.debug();
		this.audioProfileOverride = audioProfile;
	}

	@Override
	protected final void completeSessionUpdate() throws SessionCompletionException {
		super.completeSessionUpdate();

		MediaDescription remoteMedia = getRemoteMedia();

		// Remote media is validated after super.completeSessionUpdate and before any stream
		// direction changes.
		remoteMedia.getMediaLine().validate();
		remoteMedia.validate();

		// Get the audio direction and send & rx flag
		boolean setAudioOutFlag = false;
		boolean setAudioInFlag = false;

		MediaDirection audioMediaDirection = getLocalMedia().getDirection();
		// When getHoldState() returns 2, both directions are turned off whatever the SDP says;
		// otherwise a missing direction counts as send-receive. Example: RECEIVE_ONLY gives in
		// true and out false, so updateStreamDirection(true, false) stops the stale check.
		if (getHoldState() == 2) {
			setAudioOutFlag = false;
			setAudioInFlag = false;
		} else {
			if ((audioMediaDirection == null) || (audioMediaDirection == MediaDirection.SEND_ONLY)
					|| (audioMediaDirection == MediaDirection.SEND_RECEIVE)) {
				setAudioOutFlag = true;
			}
			if ((audioMediaDirection == null) || (audioMediaDirection == MediaDirection.RECEIVE_ONLY)
					|| (audioMediaDirection == MediaDirection.SEND_RECEIVE)) {
				setAudioInFlag = true;
			}
		}

		// Get the selected codec
		getSelectedCodec();

		// Start streams
		updateStreamDirection(setAudioInFlag, setAudioOutFlag);
	}
}
