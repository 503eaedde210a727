/*
 * Decides whether an image or video may be sent at its original size, a reduced size, either, or
 * neither. The decision uses the file-transfer warning and maximum sizes reported by the RCS
 * profile service. getImageSendOptions and getVideoSendOptions measure the original and reduced
 * sizes; for video, the reduced size is estimated from a TranscodeRequest when both the frame and
 * bitrate limits are exceeded. getSizeOptions then adds the limits and any remembered size choice,
 * and resolveSizeOptions classifies the sizes as OK, OVER_WARN or OVER_MAX. The FileSizeResult it
 * returns carries the allowed sizes, a title and a message for the caller's prompt. A limit of 0
 * means no limit.
 */
package st.jibe.sca.sharing;

import android.content.Context;
import android.util.Log;

import java.io.File;

import st.jibe.sca.R;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.MediaUtils;
import st.jibe.sca.util.scale.TranscodeRequest;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.profile.RcsProfileService;
import st.jibe.sdk.client.utils.DataVolume;

public class FileSizeUtils {
    private static final String TAG = FileSizeUtils.class.getCanonicalName();

    /**
     * Both this and VIDEO_BITRATE_MAX must be exceeded before a video counts as too large (see
     * isVideoTooLarge).
     */
    private static final int VIDEO_DIMENSION_MAX = 480;
    private static final int VIDEO_BITRATE_MAX = 1200000;

    public enum SelectedFileSize {
        ORIGINAL, REDUCED, NONE
    }

    public enum AllowedSize {
        NONE, REDUCED, ORIGINAL, BOTH
    }

    /**
     * Carries the decision. hasDetails is true whenever a title or message form is used, and
     * confirmRequired marks results that need the user's confirmation.
     */
    public static final class FileSizeResult {
        public final long originalSize;
        public final long reducedSize;
        public final AllowedSize allowedSize;
        public final String title;
        public final String message;

        final boolean hasDetails;
        final boolean confirmRequired;

        /**
         * Create a result model.
         *
         * @param size the allowed size
         * @param title the title of this result
         * @param details the details
         */
        public FileSizeResult(AllowedSize size, String title, String details) {
            // Message form: sizes are 0, and both the details flag and the confirmation flag are
            // set.
            this.originalSize = 0;
            this.reducedSize = 0;
            this.allowedSize = size;
            this.message = details;
            this.title = title;
            this.hasDetails = true;
            this.confirmRequired = true;
        }

        /**
         * Create a result model.
         *
         * @param size the allowed size
         */
        public FileSizeResult(AllowedSize size) {
            // Bare form: no title, message or sizes, and no confirmation needed, meaning the
            // choice can proceed without a prompt.
            this.originalSize = 0;
            this.reducedSize = 0;
            this.allowedSize = size;
            this.message = null;
            this.title = null;
            this.hasDetails = false;
            this.confirmRequired = false;
        }

        /**
         * Create a result model.
         *
         * @param size the allowed size
         * @param originalSize the original size
         * @param reducedSize the reduced size
         * @param title the title of this result
         */
        public FileSizeResult(AllowedSize size, long originalSize, long reducedSize, String title) {
            // Same as the five-argument form with confirmation off.
            this(size, originalSize, reducedSize, title, false);
        }

        /**
         * Create a result model.
         *
         * @param size the allowed size
         * @param originalSize the original size
         * @param reducedSize the reduced size
         * @param title the title of this result
         * @param confirm true if confirm is required
         */
        public FileSizeResult(AllowedSize size, long originalSize, long reducedSize, String title, boolean confirm) {
            this.originalSize = originalSize;
            this.reducedSize = reducedSize;
            this.allowedSize = size;
            this.message = null;
            this.title = title;
            this.hasDetails = true;
            this.confirmRequired = confirm;
        }

        public boolean isConfirmRequired() {
            return confirmRequired;
        }

        public boolean hasDetailsFlag() {
            return hasDetails;
        }
    }

    public static TranscodeRequest parseMediaInfo(String filePath) {
        return TranscodeRequest.create(filePath);
    }

    /**
     * Estimates bitrate based on the file size and the video duration.
     *
     * @param context the context
     * @param filePath the file path
     * @return the estimated bitrate
     */
    private static int estimateBitrate(Context context, String filePath) {
        final int duration = MediaUtils.getVideoDuration(context, filePath);
        // Treats the duration as milliseconds. Example: a 6,000,000-byte file lasting 40,000 ms
        // gives 150,000 bytes per second, so the method returns 1,200,000 bits per second. That
        // equals VIDEO_BITRATE_MAX, which does not count as exceeding it.
        final long bytesPerSecond = new File(filePath).length() * 1000 / duration;

        return ((int) bytesPerSecond) * 8;
    }

    /**
     * Predicts the effective size of the file depending on whether the video reduction is needed.
     *
     * @param context the application context
     * @param filePath the path to the file
     * @return the current file size, or the estimated size after reduction
     */
    private static long effectiveFileSize(Context context, String filePath) {
        // Returns the current file size unless needsVideoReduction holds. In that case it returns
        // the TranscodeRequest estimate for the video's duration.
        long reducedFileSize;

        if (!needsVideoReduction(context, filePath)) {
            reducedFileSize = FileUtils.getFileSize(filePath);
        } else {
            int duration = MediaUtils.getVideoDuration(context, filePath);
            final TranscodeRequest info = parseMediaInfo(filePath);
            reducedFileSize = info.estimateSize(duration);
        }

        return reducedFileSize;
    }

    public static boolean isReductionSignificant(long originalFileSize, long reducedFileSize) {
        // Returns true when the reduced file is at least 10% smaller. Example: 1,000,000 bytes
        // reduced to 900,000 gives exactly 0.1 and counts; reduced to 950,000 gives 0.05 and does
        // not. A reduced file larger than the original gives a negative ratio, so the result is
        // false.
        final double reductionBy = (double) (originalFileSize - reducedFileSize) / (double) originalFileSize;
        return reductionBy >= 0.1;
    }

    /**
     * Reads the frame size and bitrate from the file itself, the same inputs getVideoSendOptions
     * computes separately for resolveSizeOptions.
     */
    private static boolean needsVideoReduction(Context context, String srcFilePath) {
        final int videoFrameMinSize = getMinVideoDimension(srcFilePath);
        final int bitrate = estimateBitrate(context, srcFilePath);
        return isVideoTooLarge(videoFrameMinSize, bitrate);
    }

    private static boolean needsImageReduction(long originalFileSize, long reducedFileSize) {
        return isReductionSignificant(originalFileSize, reducedFileSize);
    }

    /**
     * Checks, whether the video has greater frame dimension than the recommended one, what means
     * it requires resizing
     *
     * @param videoFrameMinSize min dimension of video frame
     * @param bitrate estimated bitrate of the video
     * @return true, if current frame dimension exceeds the recommended one
     */
    private static boolean isVideoTooLarge(int videoFrameMinSize, int bitrate) {
        // Example: a 720 px short side at 2,000,000 bit/s needs reduction. A 1080x1920 video at
        // 1,000,000 bit/s does not, because the bitrate is within the limit.
        return videoFrameMinSize > VIDEO_DIMENSION_MAX && bitrate > VIDEO_BITRATE_MAX;
    }

    /**
     * Determines the minimal dimension of the video frame
     *
     * @param filePath file path used to determine frame dimension
     * @return minimal dimension of video in pixels
     */
    private static int getMinVideoDimension(String filePath) {
        final int[] videoSize = MediaUtils.getVideoSize(filePath);
        // Returns -1 when the size cannot be read. Since -1 never exceeds 480, such a video is
        // treated as not too large.
        return videoSize != null ? Math.min(videoSize[0], videoSize[1]) : -1;
    }

    public enum CheckSizeResult {
        OVER_MAX, OVER_WARN, OK
    }

    /**
     * The maximum is tested first, so a size over both limits reports OVER_MAX.
     */
    private static CheckSizeResult checkSize(long size, long warnSize, long maxSize) {
        if (exceedsMaximum(size, maxSize)) {
            return CheckSizeResult.OVER_MAX;
        } else if (exceedsWarning(size, warnSize)) {
            return CheckSizeResult.OVER_WARN;
        } else {
            return CheckSizeResult.OK;
        }
    }

    /**
     * Checks the maximum file size.
     *
     * @param fileSize the size of the transferred file
     * @return boolean indicating whether the file is larger than the maximum
     */
    public static boolean exceedsMaxSize(long fileSize) {
        return exceedsMaximum(fileSize, getMaxSizeLimit());
    }

    private static boolean exceedsMaximum(long fileSize, long dataLimitMax) {
        // A limit of 0 disables the check. The comparison is strict, so a file exactly at the
        // limit passes.
        return (dataLimitMax != 0) && (fileSize > dataLimitMax);
    }

    /**
     * Checks whether the transferred file is larger than warning size.
     *
     * @param fileSize the size of the transferred file
     * @return boolean indicating whether the file is larger than the warning size
     */
    public static boolean exceedsWarnSize(long fileSize) {
        return exceedsWarning(fileSize, getWarnSizeLimit());
    }

    private static boolean exceedsWarning(long fileSize, long dataLimitWarn) {
        // Same rule as exceedsMaximum: 0 disables the check, and a file exactly at the limit is
        // not over.
        return (dataLimitWarn != 0) && (fileSize > dataLimitWarn);
    }

    /**
     * Queried from the profile service on every call. If the service throws, the 0 default stays
     * and the warning check is effectively off.
     */
    private static int getWarnSizeLimit() {
        int dataLimitWarn = 0;
        RcsProfileService service = AppServices.getInstance().getProfileService();

        try {
            dataLimitWarn = service.getFileTransferWarnSize();
        } catch (JibeServiceException e) {
            // Automatically handle risk to continue with unlimited file size
            Log.w(TAG, "Couldn't retrieve warning file size, using unlimited size as a fallback.", e);
            Analytics.logException(e);
        }
        return dataLimitWarn;
    }

    public static int getMaxSizeLimit() {
        // Starts at 0 so that a service failure leaves the maximum unlimited, per exceedsMaximum.
        int dataLimitMax = 0;
        RcsProfileService service = AppServices.getInstance().getProfileService();

        try {
            dataLimitMax = service.getFileTransferMaximumSize();
        } catch (JibeServiceException e) {
            // Automatically handle risk to continue with unlimited file size
            Log.w(TAG, "Couldn't retrieve maximum file size, using unlimited size as a fallback.", e);
            Analytics.logException(e);
        }
        return dataLimitMax;
    }

    /**
     * IMAGE and VIDEO have their own titles; any other type falls back to the generic file title.
     */
    private static String getExceedsWarningTitle(MediaType type) {
        switch (type) {
            case IMAGE:
                return JibeApplication.getInstance().getString(R.string.image_exceeds_warning_title);
            case VIDEO:
                return JibeApplication.getInstance().getString(R.string.video_exceeds_warning_title);
            default:
                return JibeApplication.getInstance().getString(R.string.file_exceeds_warning_title);
        }
    }

    /**
     * Only IMAGE and VIDEO have a resize title; any other type throws IllegalArgumentException.
     */
    private static String getResizeTitle(MediaType type) {
        switch (type) {
            case IMAGE:
                return JibeApplication.getInstance().getString(R.string.image_resize_title);
            case VIDEO:
                return JibeApplication.getInstance().getString(R.string.video_resize_title);
            default:
                throw new IllegalArgumentException("Unexpected file type: " + type);
        }
    }

    private static String getOverMaxReduceMessage(MediaType type, long originalFileSize, long reducedFileSize, long maxSize) {
        // The strings are passed to the resource in the order original, maximum, reduced.
        final String max = DataVolume.a(maxSize);
        final String originalSize = DataVolume.a(originalFileSize);
        final String size = DataVolume.a(reducedFileSize);

        switch (type) {
            case IMAGE:
                return JibeApplication.getInstance().getString(
                    R.string.image_over_max_size_reduce, originalSize, max, size);
            case VIDEO:
                return JibeApplication.getInstance().getString(
                    R.string.video_over_max_size_reduce, originalSize, max, size);
            default:
                throw new IllegalArgumentException("Unexpected file type: " + type);
        }
    }
    /**
     * Builds the message used when a reduced size was already chosen but still exceeds the warning
     * size. Any type other than IMAGE or VIDEO throws.
     */
    private static String getMustReduceMessage(MediaType type, long originalFileSize, long reducedFileSize) {
        final String originalSize = DataVolume.a(originalFileSize);
        final String size = DataVolume.a(reducedFileSize);
        switch (type) {
            case IMAGE:
                return JibeApplication.getInstance().getString(R.string.image_must_reduce, originalSize, size);
            case VIDEO:
                return JibeApplication.getInstance().getString(R.string.video_must_reduce, originalSize, size);
            default:
                throw new IllegalArgumentException("Unexpected file type: " + type);
        }
    }

    /**
     * Used both when no reduction is possible and when even the reduced size exceeds the maximum;
     * in both cases only the original size and the limit are shown.
     */
    private static String getOverMaxMessage(MediaType type, long originalFileSize, long maxSize) {
        final String max = DataVolume.a(maxSize);
        final String originalSize = DataVolume.a(originalFileSize);

        switch (type) {
            case IMAGE:
                return JibeApplication.getInstance().getString(R.string.image_over_max_size, originalSize, max);
            case VIDEO:
                return JibeApplication.getInstance().getString(R.string.video_over_max_size, originalSize, max);
            default:
                throw new IllegalArgumentException("Unexpected file type: " + type);
        }
    }

    /**
     * effectiveFileSize returns the estimated reduced size only if the video needs reduction;
     * otherwise it returns the original size. The frame size and bitrate are read again here so
     * that resolveSizeOptions can repeat the too-large test.
     */
    public static FileSizeResult getVideoSendOptions(Context context, String filePath) {
        final long originalFileSize = FileUtils.getFileSize(filePath);
        final long reducedFileSize = effectiveFileSize(context, filePath);

        final int videoFrameMinSize = getMinVideoDimension(filePath);
        final int bitrate = estimateBitrate(context, filePath);

        return getSizeOptions(originalFileSize, reducedFileSize, videoFrameMinSize, bitrate, MediaType.VIDEO);
    }

    public static FileSizeResult getImageSendOptions(String originalFilePath, String reducedFilePath) {
        final long originalFileSize = FileUtils.getFileSize(originalFilePath);
        final long reducedFileSize = FileUtils.getFileSize(reducedFilePath);
        // The reduced image must already exist at reducedFilePath. The 0, 0 frame and bitrate
        // values are not used for IMAGE.
        return getSizeOptions(originalFileSize, reducedFileSize, 0, 0, MediaType.IMAGE);
    }

    /**
     * A stored size is used only while the matching prompt-shown preference is false. Otherwise,
     * and for types other than IMAGE and VIDEO, the result is NONE.
     */
    private static SelectedFileSize getSelectedSize(MediaType type) {
        SelectedFileSize size = SelectedFileSize.NONE;

        switch (type) {
            case IMAGE:
                if (!UserPreferences.isImageResizingPromptShown()) {
                    size = UserPreferences.getSelectedImageSize();
                }
                break;
            case VIDEO:
                if (!UserPreferences.isVideoResizingPromptShown()) {
                    size = UserPreferences.getSelectedVideoSize();
                }
                break;
        }

        return size;
    }

    private static FileSizeResult getSizeOptions(long originalFileSize, long reducedFileSize,
        int videoFrameMinSize, int bitrate, MediaType type) {
        // Limits are fetched fresh on each call, so profile changes take effect on the next send.
        final long warnSize = getWarnSizeLimit();
        final long maxSize = getMaxSizeLimit();

        return resolveSizeOptions(originalFileSize, reducedFileSize, videoFrameMinSize, bitrate, getSelectedSize(type), type, warnSize, maxSize);
    }

    /**
     * Worked example with a 10 MB warning and 20 MB maximum: a 25 MB image reduced to 4 MB needs
     * reduction. The reduced size is OK and the original is OVER_MAX, so unless REDUCED was
     * preselected the result is REDUCED under the must-reduce title. An 8 MB image reduced to 7.5
     * MB is under 10% smaller, so the original is checked alone. Being OK, it yields a bare
     * ORIGINAL result.
     */
    private static FileSizeResult resolveSizeOptions(long originalFileSize, long reducedFileSize,
        int videoFrameMinSize, int bitrate, SelectedFileSize selectedSize,
        MediaType type, long warnSize, long maxSize) {
        FileSizeResult result;

        final CheckSizeResult original = checkSize(originalFileSize, warnSize, maxSize);

        boolean reductionNeeded = false;

        switch (type) {
            case IMAGE:
                reductionNeeded = needsImageReduction(originalFileSize, reducedFileSize);
                break;
            case VIDEO:
                // Video uses the frame and bitrate test rather than comparing sizes, so a video
                // that is not too large goes to the original-only branch.
                reductionNeeded = isVideoTooLarge(videoFrameMinSize, bitrate);
                break;
        }

        if (!reductionNeeded) {
            switch (original) {
                case OVER_MAX:
                    final String title = JibeApplication.getInstance().getString(R.string.file_exceeds_max_title);
                    final String message =  getOverMaxMessage(type, originalFileSize, maxSize);
                    result = new FileSizeResult(AllowedSize.NONE, title, message);
                    break;

                case OVER_WARN:
                    final String warnTitle = getExceedsWarningTitle(type);
                    final String originalSize = DataVolume.a(originalFileSize);
                    final String warnMessage = JibeApplication.getInstance().getString(
                            R.string.file_cannot_be_reduced_below_warning_size, originalSize);
                    // The original is the only option here, sent after confirmation because it is
                    // over the warning size.
                    result = new FileSizeResult(AllowedSize.ORIGINAL, warnTitle, warnMessage);
                    break;

                default:
                    // reduction is not significant and the original does not exceed warning
                    result = new FileSizeResult(AllowedSize.ORIGINAL);
                    break;
            }
        } else {
            // When reduction is needed, the outcome depends first on the reduced size. A reduced
            // size over the maximum rejects the file. A reduced size over the warning with REDUCED
            // preselected returns a confirmed REDUCED result. Otherwise the original size and the
            // user's preselected choice decide below.
            final CheckSizeResult reduced = checkSize(reducedFileSize, warnSize, maxSize);

            switch (reduced) {
                case OVER_MAX:
                    // Adjusted size exceeds maximum - reject
                    return new FileSizeResult(AllowedSize.NONE,
                        JibeApplication.getInstance().getString(R.string.file_exceeds_max_title),
                        getOverMaxMessage(type, originalFileSize, maxSize));

                case OVER_WARN:
                    // Reached only when the reduced size is over the warning limit but under the
                    // maximum.
                    if (selectedSize == SelectedFileSize.REDUCED) {
                        return new FileSizeResult(AllowedSize.REDUCED,
                            getExceedsWarningTitle(type),
                            getMustReduceMessage(type, originalFileSize, reducedFileSize));
                    }

                    switch (original) {
                        case OVER_MAX:
                            result = new FileSizeResult(AllowedSize.REDUCED,
                                getExceedsWarningTitle(type),
                                getOverMaxReduceMessage(type, originalFileSize, reducedFileSize, maxSize));
                            break;
                        case OVER_WARN:
                        case OK:
                            result = new FileSizeResult(AllowedSize.BOTH, originalFileSize, reducedFileSize,
                                getExceedsWarningTitle(type), true);
                            break;
                        default:
                            result = null;
                            break;
                    }
                    break;
                default:
                    result = null;
                    break;
            }

            // Reduced file size was already chosen by the user
            if (selectedSize == SelectedFileSize.REDUCED) {
                return new FileSizeResult(AllowedSize.REDUCED);
            }

            switch (original) {
                case OVER_MAX:
                    // Only the reduced size is allowed; the three-argument constructor marks it as
                    // needing confirmation.
                    result = new FileSizeResult(AllowedSize.REDUCED,
                        JibeApplication.getInstance().getString(R.string.file_must_reduce_title),
                        getOverMaxReduceMessage(type, originalFileSize, reducedFileSize, maxSize));
                    break;

                case OVER_WARN:
                    // Both sizes are offered with the byte counts, and confirmation is required
                    // because the original is over the warning size.
                    result = new FileSizeResult(AllowedSize.BOTH, originalFileSize, reducedFileSize,
                        getExceedsWarningTitle(type), true);
                    break;

                case OK:
                    // Original is within limits, so no new info is required
                    switch (selectedSize) {
                        case ORIGINAL:
                            result = new FileSizeResult(AllowedSize.ORIGINAL);
                            break;
                        default:
                            result = new FileSizeResult(AllowedSize.BOTH, originalFileSize,
                                reducedFileSize, getResizeTitle(type));
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        return result;
    }
}
