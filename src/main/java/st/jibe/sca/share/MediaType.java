/*
 * Classifies shared content as a media type from a MIME type, a URI or a file path, and says
 * whether that type can be previewed. Only IMAGE, VIDEO and LOCATION override isPreviewable to
 * return true; every other constant uses the base method's false. fromUri checks content URIs with
 * the URI helpers, and maps file URIs through the path's MIME type and then fromMimeType.
 */
package st.jibe.sca.share;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import st.jibe.sca.util.MimeUtils;
import st.jibe.sca.util.UriUtils;

/**
 * Enum class for media types support
 */
public enum MediaType {
	TEXT,
	IMAGE {
		@Override public final boolean isPreviewable() {
			return true;
		}
	},
	VIDEO {
		@Override public final boolean isPreviewable() {
			return true;
		}
	},
	AUDIO,
	CONTACT,
	LOCATION {
		@Override public final boolean isPreviewable() {
			return true;
		}
	},
	FILE,
	UNKNOWN;

	public boolean isPreviewable() {
		return false;
	}

	/**
	 * Checks run in a fixed order, image first; a MIME type that matches none of the four checks
	 * yields UNKNOWN, never FILE, TEXT or LOCATION.
	 */
	public static MediaType fromMimeType(final String mimeType) {
		return MimeUtils.isImageMimeType(mimeType) ? IMAGE
						: (MimeUtils.isVideoMimeType(mimeType) ? VIDEO
						: (MimeUtils.isAudioMimeType(mimeType) ? AUDIO
						: (MimeUtils.isVcardMimeType(mimeType) ? CONTACT
						: UNKNOWN)));
	}

	public static MediaType fromUri(final Context context, final Uri uri) {
		MediaType type;
		// A null URI, null path, null scheme, or a scheme other than content or file all give
		// UNKNOWN.
		if (uri == null || uri.getPath() == null) {
			type = UNKNOWN;

		} else {
			final String scheme = uri.getScheme();
			if (scheme == null) {
				type = UNKNOWN;

			} else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
				// Contact is tested before image and video, so a contact URI is classed CONTACT
				// even if a later check would also match.
				if (UriUtils.isContactUri(uri)) {
					type = CONTACT;

				} else if (UriUtils.isImageUri(context, uri)) {
					type = IMAGE;

				} else if (UriUtils.isVideoUri(context, uri)) {
					type = VIDEO;

				} else if (UriUtils.isAudioUri(uri)) {
					type = AUDIO;

				} else {
					type = UNKNOWN;
				}
			} else {
				if (scheme.equals(ContentResolver.SCHEME_FILE)) {
					type = MediaType.fromMimeType(MimeUtils.getMimeTypeForPath(UriUtils.getPath(context, uri)));
					// For file URIs an unrecognised MIME type becomes FILE, so this branch never
					// returns UNKNOWN.
					if (type == UNKNOWN) {
						type = FILE;
					}
				} else {
					type = UNKNOWN;
				}
			}
		}
		return type;
	}

	/**
	 * Unlike fromMimeType, an unmatched path falls back to FILE rather than UNKNOWN.
	 */
	public static MediaType fromPath(final String fileName) {
		return MimeUtils.isImagePath(fileName) ? IMAGE
						:  MimeUtils.isVideoPath(fileName) ? VIDEO
						:  MimeUtils.isAudioPath(fileName) ? AUDIO
						:  MimeUtils.isVcardPath(fileName) ? CONTACT
						:  FILE;
	}
}
