/*
 * Reads call and video-share quality levels from the SDK services, combines them into one level,
 * and reports them to analytics with device-based session ids and the current network type. It
 * also formats per-call connection stats as text. Throughout, -1 means "unknown": each getter
 * starts there and keeps it when a service call throws, and the error is logged and sent to
 * analytics rather than rethrown. getVoiceQuality and getVideoQuality feed both
 * getAggregateQualityLevel and logCallQuality, while buildSessionId and addConnectionType fill in
 * the event parameters.
 */
package st.jibe.sca.util.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.Analytics;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.call.CallService;
import st.jibe.sdk.client.call.ConnectionStats;
import st.jibe.sdk.client.utils.NetworkUtil;
import st.jibe.sdk.client.videosharing.VideoSharingService;

public class CallQualityStats {

	private static final String TAG = CallQualityStats.class.getCanonicalName();

	/**
	 * Returns -1 when there is no call service or both directions are unknown; otherwise it
	 * returns the larger known level, or for a video call with both levels known, their rounded
	 * mean.
	 */
	public static int getAggregateQualityLevel(final long callId) {
		final CallService callService;
		int qualityLevel, aqlAud, aqlVid;

		qualityLevel = -1;
		callService = AppServices.getInstance().getCallService();
		if (callService != null) {
			try {
				aqlAud = getVoiceQuality(callId);
				aqlVid = getVideoQuality(callId);

				// A missing direction (-1) is left out and the known level is used alone. For a video
				// call with audio 3 and video 4, the result is round(7 / 2) = 4.
				qualityLevel = Math.max(aqlAud, aqlVid);
				// isVideoCall is the only call here that can throw into this catch, because the
				// two helpers catch their own errors; if it throws, the max already assigned stays
				// as the result.
				if (callService.isVideoCall(callId) && aqlAud >= 0 && aqlVid >= 0) {
					// An audio-only call keeps the plain voice level, because its video part is -1.
					qualityLevel = Math.round((aqlAud + aqlVid) / 2f);
				}
			} catch (JibeServiceException e) {
				Log.w(TAG, "Could not obtain aggregate quality level", e);
				Analytics.logException(e);
			}
		}

		return qualityLevel;
	}


	/**
	 * Only video calls are queried, so an audio-only call id yields -1 without a video lookup; a
	 * service error also yields -1.
	 */
	private static int getVideoQuality(final long callId) {
		final CallService callService;
		int aqlVid = -1;

		callService = AppServices.getInstance().getCallService();
		try {
			if (callService.isVideoCall(callId)) {
				aqlVid = callService.getVideoQualityLevel(callId);
			}	
		} catch (JibeServiceException e) {
			Log.w(TAG, "Could not obtain video quality level", e);
			Analytics.logException(e);
		}

		return aqlVid;
	}

	/**
	 * Returns the service's voice level, or -1 when the service throws.
	 */
	private static int getVoiceQuality(final long callId) {
		final CallService callService;
		int aqlAud = -1;

		callService = AppServices.getInstance().getCallService();
		try {
			aqlAud = callService.getVoiceCallQualityLevel(callId);	
		} catch (JibeServiceException e) {
			Log.w(TAG, "Could not obtain voice quality level", e);
			Analytics.logException(e);
		}

		return aqlAud;
	}

	/**
	 * Both levels known gives their rounded mean, e.g. 2 and 5 give round(3.5) = 4; a negative
	 * level counts as 0, so -1 and 3 give 3, and both negative give 0. Only a thrown service error
	 * leaves -1.
	 */
	public static int getVideoShareQuality(final long recvId, final long sendId) {
		final VideoSharingService vsService;
		int aqlSend, aqlRecv, qualityLevel;

		qualityLevel = -1;

		vsService = AppServices.getInstance().getVideoSharingService();
		try {
			aqlRecv = vsService.getVideoQualityLevel(recvId);
			aqlSend = vsService.getVideoQualityLevel(sendId);

			qualityLevel = Math.max(0, aqlRecv) + Math.max(0, aqlSend);

			// If any of the directions has a negative quality then this will be
			// more or less the status of the session. So will report it.
			if (aqlRecv >= 0 && aqlSend >= 0) {
				qualityLevel = Math.round(qualityLevel / 2f);
			}
		} catch (JibeServiceException e) {
			Log.w(TAG, "Could not obtain quality level", e);
			Analytics.logException(e);
		}

		return qualityLevel;
	}

	/**
	 * One event is logged only when the voice level is known (>= 0); video_quality is added only
	 * for a video call with a known level, and nothing is logged otherwise.
	 */
	public static void logCallQuality(final long callId) {
		final HashMap<String, String> params;
		final int aqlAud, aqlVid;

		params = new HashMap<String, String>();
		aqlAud = getVoiceQuality(callId);
		aqlVid = getVideoQuality(callId);

		if (aqlAud >= 0) {
			params.put("call_session_id", buildSessionId(callId));	
			params.put("voice_quality", aqlAud + "");

			if (aqlVid >= 0) {
				params.put("video_quality", aqlVid + "");
			}
			addConnectionType(params);

			Analytics.logEventWithParams("calling_quality_level", params);
		}
	}

	/**
	 * The id is the device id string with the call id appended as decimal text, so call 42 adds
	 * "42" to the end of the device id.
	 */
	private static String buildSessionId(long callId) {
		JibeApplication application;
		TelephonyManager telephonyManager;

		application = JibeApplication.getInstance();
		telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getDeviceId() + callId;
	}

	/**
	 * Uses the same event name as logCallQuality but with cs_ keys and one session id per
	 * direction; it is skipped only when the combined level is negative, which happens only when a
	 * service call threw.
	 */
	public static void logVideoShareQuality(final long callIdRcv, final long callIdSend) {
		final HashMap<String, String> params;
		final int aqlVid;

		params = new HashMap<String, String>();
		aqlVid = getVideoShareQuality(callIdRcv, callIdSend);
		if (aqlVid >= 0) {
			params.put("cs_video_share_quality", aqlVid + "");
			params.put("cs_video_share_incoming_session_id", buildSessionId(callIdRcv));
			params.put("cs_video_share_outgoing_session_id", buildSessionId(callIdSend));
			addConnectionType(params);
			Analytics.logEventWithParams("calling_quality_level", params);
		}
	}

	/**
	 * Exactly one connection_type is written: the checks run in order and the first match wins, so
	 * Wi-Fi outranks every mobile type and LTE outranks the generic 4G check.
	 */
	private static void addConnectionType(final Map<String, String> params) {
		final JibeApplication application;

		application = JibeApplication.getInstance();
		if (NetworkUtil.isWifiConnected(application)) {
			final String key, value;

			params.put("connection_type", "WIFI");

			key = "LINK_SPEED";
			value = NetworkUtil.getWifiLinkSpeed(application);
			// LINK_SPEED is added only when the helper returns a non-empty value.
			if (!android.text.TextUtils.isEmpty(value)) {
				params.put(key, value);
			}
		} else if (NetworkUtil.isLteConnected(application)) {
			params.put("connection_type", "4G_LTE");
		} else if (NetworkUtil.is4GConnected(application)) {
			params.put("connection_type", "4G");
		} else if (NetworkUtil.is3_5GConnected(application)) {
			params.put("connection_type", "3.5G");
		} else if (NetworkUtil.is3GConnected(application)) {
			params.put("connection_type", "3G");
		} else if (NetworkUtil.is2_5GConnected(application)) {
			params.put("connection_type", "2.5G");
		} else if (NetworkUtil.isWimaxConnected(application)) {
			params.put("connection_type", "WIMAX");
		} else {
			params.put("connection_type", "UNKNOWN");
		}
	}

	/**
	 * Builds a report with audio stats, followed by video stats for video calls after a blank
	 * line; bitrates are divided by 1000 to print as kbps. If a service call throws, the text
	 * built so far is returned, which may be only the header.
	 */
	public static String describeCallStats(final long callId) {
		final CallService callService;
		ConnectionStats stats;
		final StringBuilder sb;

		callService = AppServices.getInstance().getCallService();
		sb = new StringBuilder();
		try {
			sb.append("AUDIO session stats:\n");
			stats = callService.getVoiceCallStats(callId);
			// A null stats object means no sample is available yet, so a placeholder line is
			// written instead.
			if (stats != null) {
				sb.append("Total packets - sent:" + stats.packetsSentTotal + " - recvd:" +
						stats.packetsReceivedTotal + "\n");
				sb.append("Packets/sec - sent: " + stats.packetsSent + " - recvd:" +
						stats.packetsReceived + "\n");
				sb.append("Total packets lost - original:" + stats.packetsLostBefCorrTotal +
						" - after correction:" + stats.packetsLostAftCorrTotal + "\n");
				sb.append("Configured encoder bitrate: " + stats.bitrateTxConf / 1000 + "kbps\n");
				sb.append("Measured incoming bitrate: " + stats.bitrateRxMeas / 1000 + "kbps\n");
				sb.append("Roundtrip time: " + stats.roundTripTime + "ms");
			} else {
				sb.append("No voice stats available yet");
			}

			if (callService.isVideoCall(callId)) {
				sb.append("\n\n");
				sb.append("VIDEO session stats:\n");
				stats = callService.getVideoStats(callId);
				if (stats != null) {
					sb.append("Total packets - sent:" + stats.packetsSentTotal + " - recvd:" +
							stats.packetsReceivedTotal + "\n");
					sb.append("Packets/sec - sent: " + stats.packetsSent + " - recvd:" +
							stats.packetsReceived + "\n");
					sb.append("Total packets lost - original:" + stats.packetsLostBefCorrTotal +
							" - after correction:" + stats.packetsLostAftCorrTotal + "\n");
					sb.append("Configured encoder bitrate: " + stats.bitrateTxConf / 1000 + "kbps\n");
					sb.append("Measured incoming bitrate: " + stats.bitrateRxMeas / 1000 + "kbps\n");
					sb.append("Roundtrip time: " + stats.roundTripTime + "ms");
				} else {
					sb.append("No video stats available yet");
				}
			}

		} catch (JibeServiceException e) {
			Log.w(TAG, "Could not obtain connection stats", e);
			Analytics.logException(e);
		}

		return sb.toString();
	}
}
