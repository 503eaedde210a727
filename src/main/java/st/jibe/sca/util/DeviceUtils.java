/*
 * Answers feature and device questions for the rest of the app from Build.VERSION.SDK_INT,
 * Build.MANUFACTURER, the system screen configuration and the heap limit. Almost every version
 * check is a call to isAtLeast. Many methods are further names for the same level or for another
 * check, so a name states the feature asked about while the level lives in one place.
 */
package st.jibe.sca.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Platform checks: which API level the device runs and which platform features it has. Each
 * check reads the platform version or the device build, never app state.
 */
public final class DeviceUtils {

    /** A smallest screen width from this many dp on counts as a tablet. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /** A heap limit up to this many bytes marks a low-memory device. */
    private static final long LOW_RAM_HEAP_LIMIT = 64L * 1024 * 1024;

    private DeviceUtils() {
    }

    /**
     * Compares the running level with a minimum: on API 18, hasJellyBean (16) is true and
     * isKitKatOrLater (19) is false.
     */
    private static boolean isAtLeast(final int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean hasFroyo() {
        return isAtLeast(Build.VERSION_CODES.FROYO);
    }

    public static boolean hasGingerbread() {
        return isAtLeast(Build.VERSION_CODES.GINGERBREAD);
    }

    public static boolean hasHoneycomb() {
        return isAtLeast(Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Another name for hasHoneycomb, as isApi13OrLater is for isHoneycombMr2OrLater and the three
     * Ice Cream Sandwich names below are for hasIceCreamSandwich.
     */
    public static boolean isHoneycombOrLater() {
        return hasHoneycomb();
    }

    public static boolean isHoneycombMr1OrLater() {
        return isAtLeast(Build.VERSION_CODES.HONEYCOMB_MR1);
    }

    public static boolean isHoneycombMr2OrLater() {
        return isAtLeast(Build.VERSION_CODES.HONEYCOMB_MR2);
    }

    public static boolean isApi13OrLater() {
        return isHoneycombMr2OrLater();
    }

    public static boolean hasIceCreamSandwich() {
        return isAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    public static boolean isIceCreamSandwichOrLater() {
        return hasIceCreamSandwich();
    }

    public static boolean isIcsOrLater() {
        return hasIceCreamSandwich();
    }

    public static boolean isApi14OrLater() {
        return hasIceCreamSandwich();
    }

    public static boolean hasJellyBean() {
        return isAtLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isJellyBeanOrHigher() {
        return hasJellyBean();
    }

    public static boolean isJellyBeanMr1OrHigher() {
        return isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean isKitKatOrLater() {
        return isAtLeast(Build.VERSION_CODES.KITKAT);
    }

    /**
     * True only on KitKat itself (API 19 and its watch variant 20), where the default SMS app
     * first came and later releases changed how it is chosen.
     */
    public static boolean isKitKat() {
        // An exact comparison, not isAtLeast, so API 21 and later give false.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean isMarshmallowOrLater() {
        return isAtLeast(Build.VERSION_CODES.M);
    }

    public static boolean isAtLeastMarshmallow() {
        return isMarshmallowOrLater();
    }

    /** Runtime permissions came with Marshmallow. */
    public static boolean isPermissionModel() {
        // Same answer as supportsRuntimePermissions and isMarshmallowOrLater: API 23 and later.
        return isMarshmallowOrLater();
    }

    public static boolean supportsRuntimePermissions() {
        return isMarshmallowOrLater();
    }

    /** SQLiteQueryBuilder.buildQuery with a limit exists from Honeycomb on. */
    public static boolean isLegacyApi() {
        // The inverse of hasHoneycomb: true only below API 11.
        return !hasHoneycomb();
    }

    /** SQLiteOpenHelper.getDatabaseName exists from Ice Cream Sandwich on. */
    public static boolean isNamedDatabaseSupported() {
        return hasIceCreamSandwich();
    }

    /** View.setAlpha exists from Honeycomb on. */
    public static boolean supportsViewAlpha() {
        return hasHoneycomb();
    }

    /** ViewConfiguration.hasPermanentMenuKey exists from Ice Cream Sandwich on. */
    public static boolean supportsPermanentMenuKey() {
        return hasIceCreamSandwich();
    }

    /** Activity.isDestroyed exists from Jelly Bean MR1 on. */
    public static boolean supportsIsDestroyed() {
        return isJellyBeanMr1OrHigher();
    }

    /** The default SMS app came with KitKat. */
    public static boolean supportsDefaultSmsApp() {
        return isKitKatOrLater();
    }

    /** A picker that takes several MIME types at once (EXTRA_MIME_TYPES) exists from KitKat on. */
    public static boolean supportsMixedMediaPicker() {
        return isKitKatOrLater();
    }

    /** Expanded notification styles came with Jelly Bean. */
    public static boolean supportsRichNotifications() {
        return hasJellyBean();
    }

    /** Notification action buttons came with Jelly Bean. */
    public static boolean supportsActionButtons() {
        return hasJellyBean();
    }

    /** Large notification icons came with Honeycomb. */
    public static boolean supportsPhotoIcons() {
        return hasHoneycomb();
    }

    /** Intents carry ClipData, and its URI grants, from Jelly Bean on. */
    public static boolean supportsClipData() {
        return hasJellyBean();
    }

    /** Immersive full-screen mode came with KitKat. */
    public static boolean supportsImmersiveMode() {
        return isKitKatOrLater();
    }

    /** Touch exploration is reported from Ice Cream Sandwich on. */
    public static boolean hasAccessibilitySupport() {
        return hasIceCreamSandwich();
    }

    /** Layout animations of list rows need property animation, from Honeycomb on. */
    public static boolean isAnimationSupported() {
        return hasHoneycomb();
    }

    /** Hardware acceleration has to be asked for on the call window before Ice Cream Sandwich. */
    public static boolean needsScreenFlags() {
        // True only on API 11 to 13, that is, at least Honeycomb and below Ice Cream Sandwich.
        return hasHoneycomb() && !hasIceCreamSandwich();
    }

    /**
     * Before KitKat a file inserted into the media store is only indexed once the media scanner is
     * asked for it.
     */
    public static boolean isMediaScanRequired() {
        // The inverse of isKitKatOrLater: true only below API 19.
        return !isKitKatOrLater();
    }

    /**
     * Images keep loading during a fling only where there is enough memory and CPU for it.
     */
    public static boolean canLoadWhileFlinging() {
        // Needs both a heap limit above the low-memory limit and API 16 or later.
        return !isLowRamDevice() && hasJellyBean();
    }

    /**
     * The overlay hides itself after a while only on small screens, where it covers the caller's
     * screen.
     */
    public static boolean shouldAutoHideOverlay() {
        // Tablets, by the rule of isTablet, keep the overlay up.
        return !isTablet();
    }

    /** The app's own gallery, a grid of media store thumbnails, runs from Honeycomb on. */
    public static boolean isInternalGalleryEnabled() {
        return hasHoneycomb();
    }

    /** Decoding video thumbnails for a whole tab is left out on low-memory devices. */
    public static boolean isVideoGalleryDisabled() {
        // The same test as isLowRamDevice, under the gallery's name.
        return isLowRamDevice();
    }

    /** The lowest platform the app supports is Ice Cream Sandwich. */
    public static boolean isSupportedDevice() {
        return hasIceCreamSandwich();
    }

    public static boolean isTablet() {
        // Reads the system Resources, not the app's, so an activity's own configuration does not
        // change the answer; the smallest width ignores rotation, so turning the device keeps the
        // answer.
        final Configuration configuration = Resources.getSystem().getConfiguration();
        return configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    /**
     * A device whose per-app heap is 64 MB or less is treated as low on memory.
     */
    public static boolean isLowRamDevice() {
        // maxMemory is the per-app heap limit: a 64 MB limit gives true, 96 MB gives false, and no
        // limit (Long.MAX_VALUE) gives false.
        return Runtime.getRuntime().maxMemory() <= LOW_RAM_HEAP_LIMIT;
    }

    public static boolean isHtcDevice() {
        // A case-insensitive substring test in the US locale, so a manufacturer of HTC Corporation
        // matches; a null manufacturer gives false.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.US).contains("htc");
    }

    /**
     * HTC devices play front camera video upside down before Jelly Bean MR1.
     */
    public static boolean isHtcPlaybackRotationFixed() {
        // True only for an HTC device at API 17 or later.
        return isHtcDevice() && isJellyBeanMr1OrHigher();
    }
}
