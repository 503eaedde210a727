/*
 * Pairs an error code, MEDIA_ERROR or SIZE_EXCEEDED, with a message; the constructor accepts any
 * int, and neither value changes once built.
 */
package com.brasavik.rcs.core.ims.service.sharing;

/**
 * Why a content could not be shared.
 */
public class ContentSharingError {

	/**
	 * The content could not be read or written
	 */
	public static final int MEDIA_ERROR = 1;

	/**
	 * The content is larger than the other side takes
	 */
	public static final int SIZE_EXCEEDED = 2;

	private final int errorCode;

	private final String message;

	public ContentSharingError(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final String getMessage() {
		return message;
	}
}
