/*
 * Lists the share portal entries, with each constant supplying its own title string resource and
 * icon drawable resource through the two abstract getters. Because both getters are abstract,
 * every new constant must override both or it will not compile. ShareTabs looks the constants up
 * by name with valueOf from a string array resource, so renaming a constant also means changing
 * that array.
 */
package st.jibe.sca.share;

import st.jibe.sca.R;

/**
 * The share icons available in the Share Portal screen, with their title and icon
 */
public enum ShareCategory {
	IMAGE_CAPTURE {
		@Override public final int getTitleRes() {
			return R.string.share_dialog_image_capture;
		}

		@Override public final int getIconRes() {
			return R.drawable.ic_share_tab_camera_capture_selector;
		}
	},
	VIDEO_CAPTURE {
		@Override public final int getTitleRes() {
			return R.string.share_dialog_video_capture;
		}

		@Override public final int getIconRes() {
			return R.drawable.ic_share_tab_video_capture_selector;
		}
	},
	IMAGE_GALLERY {
		@Override public final int getTitleRes() {
			return R.string.share_dialog_image_gallery;
		}

		@Override public final int getIconRes() {
			return R.drawable.ic_share_tab_gallery_selector;
		}
	},
	VIDEO_GALLERY {
		@Override public final int getTitleRes() {
			return R.string.share_dialog_video_gallery;
		}

		@Override public final int getIconRes() {
			return R.drawable.ic_share_tab_video_gallery_selector;
		}
	},
	/**
	 * STICKER takes its title from the stickers tab string rather than from a share dialog string
	 * like the other constants.
	 */
	STICKER {
		@Override public final int getTitleRes() {
			return R.string.stickers_tab;
		}
		@Override public final int getIconRes() {
			return R.drawable.ic_share_tab_stickers_selector;
		}
	},
	AUDIO_CAPTURE {
		@Override public final int getTitleRes() {
			return R.string.share_dialog_audio_capture;
		}

		@Override public final int getIconRes() {
			return R.drawable.ic_share_tab_audio_selector;
		}
	},
	/**
	 * The location entry pushes a location and has no gallery or capture counterpart.
	 */
	LOCATION_PUSH {
		@Override public final int getTitleRes() {
			return R.string.share_dialog_location;
		}

		@Override public final int getIconRes() {
			return R.drawable.ic_share_tab_location_selector;
		}
	},
	FILE {
		@Override public final int getTitleRes() {
			return R.string.share_dialog_file;
		}

		@Override public final int getIconRes() {
			return R.drawable.ic_share_tab_files_share_selector;
		}
	},
	CONTACT {
		@Override public final int getTitleRes() {
			return R.string.share_dialog_contact;
		}

		@Override public final int getIconRes() {
			return R.drawable.ic_share_tab_contact_selector;
		}
	};

	/**
	 * Returns the string resource id used as this category's label.
	 */
	public abstract int getTitleRes();

	/**
	 * Returns the drawable resource id used as this category's icon.
	 */
	public abstract int getIconRes();
}
