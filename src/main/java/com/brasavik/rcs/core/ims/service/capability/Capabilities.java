/*
 * A mutable set of per-feature flags plus reachability, for one contact or for this side. The
 * capability service's parse and its offline path fill it, the cache stores it by reference, and
 * buildTags turns our own set into feature tags. Every feature flag starts false, while online and
 * knownInNetwork start true, so a freshly parsed set counts as reachable. The fields are neither
 * volatile nor synchronized; in the shown paths an instance is filled before it goes into the
 * concurrent cache.
 */
package com.brasavik.rcs.core.ims.service.capability;

/**
 * What a contact's client supports, as its OPTIONS exchange (or our own settings) tells.
 */
public class Capabilities {

	private boolean fullyIntegratedMessagingSupported;

	private boolean videoSharingSupported;

	private boolean imageSharingSupported;

	private boolean chatSupported;

	private boolean mMTelVoiceCallSupported;

	/**
	 * parse sets this only when the MMTel ICSI and the IP video call tag are both present.
	 * buildTags announces MMTel for video too, so a set with video only reads back with both voice
	 * and video true.
	 */
	private boolean mMTelVideoCallSupported;

	/**
	 * Kept apart from the two MMTel flags; nothing here derives it from them.
	 */
	private boolean onlyMMTelVideoCallSupported;

	private boolean httpFileTransferSupported;

	private boolean msrpFileTransferSupported;

	private boolean fileTransferThumbnailSupported;

	private boolean locationPushSupported;

	private boolean locationPullSupported;

	private boolean stickersSupported;

	/**
	 * True by default. Only the 404, 408 and 480 answers to an OPTIONS set it false, and an
	 * offline set removes the contact from the cache instead of being stored.
	 */
	private boolean online = true;

	/**
	 * Only a 404 answer clears this. A 408 or 480 keeps it true while marking the contact offline.
	 */
	private boolean knownInNetwork = true;

	private long lastActivityTimestamp;

	public final boolean isFullyIntegratedMessagingSupported() {
		return fullyIntegratedMessagingSupported;
	}

	public final void setFullyIntegratedMessagingSupported(boolean supported) {
		this.fullyIntegratedMessagingSupported = supported;
	}

	public final boolean isVideoSharingSupported() {
		return videoSharingSupported;
	}

	public final void setVideoSharingSupported(boolean supported) {
		this.videoSharingSupported = supported;
	}

	public final boolean isImageSharingSupported() {
		return imageSharingSupported;
	}

	public final void setImageSharingSupported(boolean supported) {
		this.imageSharingSupported = supported;
	}

	public final boolean isChatSupported() {
		return chatSupported;
	}

	public final void setChatSupported(boolean supported) {
		this.chatSupported = supported;
	}

	public final boolean isMMTelVoiceCallSupported() {
		return mMTelVoiceCallSupported;
	}

	public final void setMMTelVoiceCallSupported(boolean supported) {
		this.mMTelVoiceCallSupported = supported;
	}

	public final boolean isMMTelVideoCallSupported() {
		return mMTelVideoCallSupported;
	}

	public final void setMMTelVideoCallSupported(boolean supported) {
		this.mMTelVideoCallSupported = supported;
	}

	public final boolean isOnlyMMTelVideoCallSupported() {
		return onlyMMTelVideoCallSupported;
	}

	public final void setOnlyMMTelVideoCallSupported(boolean supported) {
		this.onlyMMTelVideoCallSupported = supported;
	}

	public final boolean isHttpFileTransferSupported() {
		return httpFileTransferSupported;
	}

	public final void setHttpFileTransferSupported(boolean supported) {
		this.httpFileTransferSupported = supported;
	}

	public final boolean isMsrpFileTransferSupported() {
		return msrpFileTransferSupported;
	}

	public final void setMsrpFileTransferSupported(boolean supported) {
		this.msrpFileTransferSupported = supported;
	}

	public final boolean isFileTransferThumbnailSupported() {
		return fileTransferThumbnailSupported;
	}

	public final void setFileTransferThumbnailSupported(boolean supported) {
		this.fileTransferThumbnailSupported = supported;
	}

	public final boolean isLocationPushSupported() {
		return locationPushSupported;
	}

	public final void setLocationPushSupported(boolean supported) {
		this.locationPushSupported = supported;
	}

	public final boolean isLocationPullSupported() {
		return locationPullSupported;
	}

	public final void setLocationPullSupported(boolean supported) {
		this.locationPullSupported = supported;
	}

	public final boolean areStickersSupported() {
		return stickersSupported;
	}

	public final void setStickersSupported(boolean supported) {
		this.stickersSupported = supported;
	}

	/**
	 * @return false when the contact could not be reached (no client registered)
	 */
	public final boolean isOnline() {
		return online;
	}

	public final void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * @return false when the network does not know the contact at all
	 */
	public final boolean isKnownInNetwork() {
		return knownInNetwork;
	}

	public final void setKnownInNetwork(boolean knownInNetwork) {
		this.knownInNetwork = knownInNetwork;
	}

	public final long getLastActivityTimestamp() {
		return lastActivityTimestamp;
	}

	public final void setLastActivityTimestamp(long timestamp) {
		this.lastActivityTimestamp = timestamp;
	}

	@Override
	public String toString() {
		// Prints only a subset of the flags, with short labels: ft is MSRP file transfer, httpFt
		// is HTTP file transfer, is is image sharing and vs is video sharing.
		return "Capabilities[chat=" + chatSupported + ", ft=" + msrpFileTransferSupported + ", httpFt="
				+ httpFileTransferSupported + ", is=" + imageSharingSupported + ", vs=" + videoSharingSupported
				+ ", voice=" + mMTelVoiceCallSupported + ", video=" + mMTelVideoCallSupported + ", online=" + online + "]";
	}
}
