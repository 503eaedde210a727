package st.jibe.sca.activity.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import st.jibe.sca.R;
import st.jibe.sca.activity.BrowserActivity;
import st.jibe.sca.activity.ContactToShareSelectorActivity;
import st.jibe.sca.activity.GalleryActivity;
import st.jibe.sca.activity.capture.CameraCapture;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.location.LocationHelper;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.IntentUtils;

/**
 * Utility class for handling share actions.
 */
public final class ShareActions {

    /**
     * Starts the camera application for capturing an image.
     */
    public static CameraCapture captureImage(Activity activity) {
        // Logs both the generic image event and the camera-specific one, so image totals also
        // count camera captures.
        Analytics.logEvent("sharing_file_transfer_image");
        Analytics.logEvent("sharing_file_transfer_image_from_camera");

        UserPreferences.incrementActivityPoints(2);
        // The capture object is returned so the caller can keep it until the camera result comes
        // back.
        CameraCapture capture = new CameraCapture(activity);
        capture.launchCamera(activity);
        return capture;
    }

    /**
     * Starts the video record application.
     *
     * @param activity the activity which starts the application.
     * @param extras   additional extras for the record video application.
     */
    public static void recordVideo(Activity activity, Bundle extras) {
        Intent intent = new Intent("st.jibe.sca.intent.action.RECORD_VIDEO");
        intent.putExtras(extras);
        // Request code 4 is what the caller's result handler must match for a recorded video.
        IntentUtils.startIntentForResult(activity, intent, 4);

        Analytics.logEvent("sharing_file_transfer_video");
        Analytics.logEvent("sharing_file_transfer_video_from_camera");
    }

    /**
     * Starts the audio record application.
     *
     * @param activity the activity which starts the application.
     * @param extras   additional extras for the record audio application.
     */
    public static void recordAudio(Activity activity, Bundle extras) {
        Intent intent = new Intent("st.jibe.sca.intent.action.RECORD_AUDIO");
        intent.putExtras(extras);
        // Request code 6 identifies a recorded audio result; it must stay distinct from the other
        // share request codes.
        IntentUtils.startIntentForResult(activity, intent, 6);

        Analytics.logEvent("sharing_file_transfer_audio");
    }

    /**
     * Starts the image chooser application.
     */
    public static void pickImages(Activity activity) {
        int maxItems = FeatureSupport.getGallerySelectionLimit();
        pickImagesFromGallery(activity, maxItems);
    }

    /**
     * Starts the gallery picker application for selecting images.
     */
    public static void pickImagesFromGallery(Activity activity, int maxItems) {
        // Zero or a negative limit is rejected before any intent is built, so no picker is
        // started.
        if (maxItems <= 0) {
            throw new IllegalArgumentException("Invalid max number of items " + maxItems);
        }

        Intent intent = IntentUtils.createPickIntent(activity, "image/*");
        // Request code 2 marks a multi-item pick and 1 a single-item pick, so a limit of 1 yields
        // code 1.
        int requestCode = maxItems > 1 ? 2 : 1;
        intent.putExtra(GalleryActivity.EXTRA_MAX_ITEMS_KEY, maxItems);
        IntentUtils.startIntentForResult(activity, intent, requestCode);

        Analytics.logEvent("sharing_file_transfer_image");
        Analytics.logEvent("sharing_file_transfer_image_and_video_from_gallery");

        // Points are only added once the picker has been started without throwing.
        UserPreferences.incrementActivityPoints(2);
    }

    /**
     * Starts the video chooser application.
     */
    public static void pickVideos(Activity activity) {
        int maxItems = FeatureSupport.getGallerySelectionLimit();
        pickVideosFromGallery(activity, maxItems);
    }

    /**
     * Starts the gallery picker application for selecting videos.
     */
    private static void pickVideosFromGallery(Activity activity, int maxItems) {
        if (maxItems <= 0) {
            throw new IllegalArgumentException("Invalid max number of items " + maxItems);
        }

        Intent intent = IntentUtils.createPickIntent(activity, "video/*");
        // Same request-code rule as for images: 1 for a single item, 2 when more than one may be
        // chosen.
        int requestCode = maxItems > 1 ? 2 : 1;
        intent.putExtra(GalleryActivity.EXTRA_MAX_ITEMS_KEY, maxItems);
        IntentUtils.startIntentForResult(activity, intent, requestCode);

        Analytics.logEvent("sharing_file_transfer_video");
        Analytics.logEvent("sharing_file_transfer_image_and_video_from_gallery");

        UserPreferences.incrementActivityPoints(2);
    }

    /**
     * Action for pick images and videos from gallery.
     */
    public static void pickImagesAndVideos(Activity activity) {
        Intent intent;
        // Stays 1 only when the mixed picker allows exactly one item; every other path uses 2.
        int requestCode = 1;

        if (DeviceUtils.supportsMixedMediaPicker()) {
            // images and videos are picked together
            Analytics.logEvent("sharing_file_transfer_image_and_video");
            Analytics.logEvent("sharing_file_transfer_image_and_video_from_gallery");

            intent = IntentUtils.createPickIntent(activity, "image/*", "video/*");
            int maxItems = FeatureSupport.getGallerySelectionLimit();
            // Unlike the per-type pickers, a zero or negative limit is not rejected here and still
            // selects code 2.
            if (maxItems != 1) {
                requestCode = 2;
            }
            intent.putExtra(GalleryActivity.EXTRA_MAX_ITEMS_KEY, maxItems);
        } else {
            // Without a mixed picker only images are offered, and the request is always treated as
            // multi-item with no item limit extra.
            intent = IntentUtils.createPickIntent(activity, "image/*");
            requestCode = 2;
        }

        IntentUtils.startIntentForResult(activity, intent, requestCode);
        UserPreferences.incrementActivityPoints(2);
    }

    /**
     * Starts the file chooser application for selecting a file to send.
     */
    public static void pickFile(Activity activity) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        // Request code 1 is shared with the single-item gallery pick, so the result handler cannot
        // tell them apart by code alone.
        IntentUtils.startIntentForResult(activity, intent, 1);

        Analytics.logEvent("sharing_file_transfer_file");
    }

    /**
     * Starts the location chooser application for selecting a location to send.
     */
    public static void shareLocation(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putInt("jibe.intent.extra.actionTextId", R.string.location_send);
        bundle.putBoolean("get_location_preview", true);
        LocationHelper.openLocationSelection(activity, bundle);

        Analytics.logEvent("messaging_location_push");
    }

    /**
     * Starts the contact chooser application for selecting a contact to send.
     */
    public static void shareContact(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("jibe.selectShare", true);
        bundle.putBoolean("jibe.phoneNumbers", false);
        // Request code 0 identifies the contact result; phone numbers are not requested in this
        // mode.
        bundle.putInt("jibe.listChoiceMode", 0);

        Intent intent = new Intent(activity, ContactToShareSelectorActivity.class);
        intent.putExtras(bundle);

        IntentUtils.startIntentForResult(activity, intent, 0);

        Analytics.logEvent("sharing_file_transfer_contact");
    }
}
