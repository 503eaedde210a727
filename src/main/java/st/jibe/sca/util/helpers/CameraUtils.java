/*
 * Static helpers for the legacy android.hardware.Camera API and media recording. They open the
 * front or back camera, turn the display rotation into preview and playback angles, pick preview
 * sizes, and name timestamped files in the shared DCIM/Camera and Music directories. They also
 * measure free space, format durations and lock or unlock the screen orientation.
 * getRotationDegrees feeds getCameraDisplayOrientation, getPlaybackOrientation and
 * isPortraitOrientation, and getFileExtension feeds both file builders. The only mutable state is
 * htcLauncherCache, which isHtcLauncher fills once and both isProfileBlacklisted and
 * getPlaybackOrientation reuse.
 */
package st.jibe.sca.util.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import st.jibe.sca.util.DeviceUtils;

public class CameraUtils {
  private static final String TAG = CameraUtils.class.getCanonicalName();

  /**
   * Both paths are resolved once when the class is initialized; getCameraDir and getMusicDir wrap
   * these same strings in new File objects on each call.
   */
  private static final String dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
  private static final String cameraDir = dcimDir + "/Camera";
  private static final String musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();

  /**
   * Null means not yet computed; isHtcLauncher fills it on its first call, and every later call
   * returns the stored answer for the life of the process without querying the package manager
   * again.
   */
  private static Boolean htcLauncherCache;

  /**
   * Tries to open the front facing camera if there is one on the device.
   * 
   * @return a pair with the opened front facing camera and its id, or null if open failed.
   */
  public static Pair<Camera, Integer> openFrontCamera() {
    // Stays null when no camera reports front facing or when the lookup or Camera.open throws,
    // since the exception is caught and only logged.
    Pair<Camera, Integer> frontCameraOnCameraId = null;
    try {
      // Looks up the id of the first front facing camera and opens that camera.
      int cameraCount = Camera.getNumberOfCameras();
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      for (int i = 0; i < cameraCount; i++) {
        Camera.getCameraInfo(i, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          // Only the first front-facing id is used; the loop index is the camera id that
          // getCameraInfo and Camera.open take.
          frontCameraOnCameraId = new Pair<Camera, Integer>(Camera.open(i), i);
          break;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Can not get facing camera instance.", e);
    }

    return frontCameraOnCameraId;
  }

  /**
   * Tries to open the back facing camera.
   * 
   * @return a pair with the opened back facing camera and its id, or null if open failed.
   */
  public static Pair<Camera, Integer> openBackCamera() {
    Pair<Camera, Integer> cameraOnCameraId = null;
    try {
      // The CAMERA_FACING_BACK constant itself is passed to Camera.open as the id and returned as
      // the pair's second value; any exception from open leaves the result null.
      cameraOnCameraId = new Pair<Camera, Integer>(Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK), Camera.CameraInfo.CAMERA_FACING_BACK);
    } catch (Exception e) {
      Log.e(TAG, "Can not get back camera instance.", e);
    }

    return cameraOnCameraId;
  }

  /**
   * Combines the sensor orientation with the display rotation. Front: orientation 270 and rotation
   * 90 give (270+90)%360 = 0, then (360-0)%360 = 0; subtracting from 360 reverses the direction
   * because the front preview is mirrored. Back: orientation 90 and rotation 90 give
   * (90-90+360)%360 = 0; adding 360 keeps the left operand non-negative, so orientation 0 and
   * rotation 270 give 90 rather than Java's -270.
   */
  public static int getCameraDisplayOrientation(Activity activity, Camera.CameraInfo cameraInfo) {
    int rotation = getRotationDegrees(activity);

    int orientation;
    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      orientation = (cameraInfo.orientation + rotation) % 360;
      orientation = (360 - orientation) % 360;
    } else {
      orientation = (cameraInfo.orientation - rotation + 360) % 360;
    }
    return orientation;
  }

  private static File getMusicDir() {
    return new File(musicDir);
  }

  public static File createAudioFile(int fileFormat, long startTime) {
    // Returns null without touching the file system when external storage is not in the mounted
    // state.
    if (!"mounted".equalsIgnoreCase(Environment.getExternalStorageState())) {
      Log.e(TAG, "external storage is not mounted.");
      return null;
    }

    File musicDir = getMusicDir();
    if (!musicDir.exists()) {
      // A directory that cannot be created yields null; unlike createVideoFile, this path logs
      // nothing.
      if (!musicDir.mkdirs()) {
        return null;
      }
    }

    String fileExtension = getFileExtension(fileFormat);
    // The name is AUDIO_ followed by the start time as year, month, day, underscore, hours,
    // minutes and seconds in the default time zone, then the extension for fileFormat. Two
    // recordings started in the same second therefore get the same path.
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String date = dateTimeFormat.format(startTime);
    String filename = musicDir.getPath() + File.separator + "AUDIO_" + date + fileExtension;
    // Only a File object is built; nothing is created on disk, so the caller must open or write
    // it.
    File mediaFile = new File(filename);

    return mediaFile;
  }

  private static File getCameraDir() {
    return new File(cameraDir);
  }

  public static File createVideoFile(int fileFormat, long startTime) {
    if (!"mounted".equalsIgnoreCase(Environment.getExternalStorageState())) {
      Log.e(TAG, "external storage is not mounted.");
      return null;
    }

    // Same checks as createAudioFile, but in DCIM/Camera, with a VID_ prefix and a log line when
    // mkdirs fails.
    File cameraDir = getCameraDir();
    if (!cameraDir.exists()) {
      if (!cameraDir.mkdirs()) {
        Log.e(TAG, "failed to create directory " + cameraDir);
        return null;
      }
    }

    String fileExtension = getFileExtension(fileFormat);
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String date = dateTimeFormat.format(startTime);
    String filename = cameraDir.getPath() + File.separator + "VID_" + date + fileExtension;
    File mediaFile = new File(filename);
    return mediaFile;
  }

  /**
   * Picks the size whose height is nearest to 480, and the strict comparison keeps the first of
   * equally close sizes. With heights 720, 360 and 600 the differences are 240, 120 and 120, so
   * the 360 size wins. An empty list returns null.
   */
  public static Camera.Size findSizeClosestTo480(List<Camera.Size> supportedPreviewSizes) {
    Camera.Size optimalSize = null;

    if (supportedPreviewSizes == null) {
      return null;
    }

    int minHeightDifference = Integer.MAX_VALUE;

    for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
      if (Math.abs(supportedPreviewSize.height - 480) < minHeightDifference) {
        optimalSize = supportedPreviewSize;
        minHeightDifference = Math.abs(optimalSize.height - 480);
      }
    }
    return optimalSize;
  }

  /**
   * Calculate the optimal size of camera preview
   * 
   * @param activity used to get the screen size
   * @param sizes the supported sizes
   * @param targetRatio the preferred aspect ratio
   * @return the size closest to the screen height, or null if there are no sizes
   */
  public static Camera.Size chooseOptimalSize(Activity activity, List<Camera.Size> sizes, double targetRatio) {
    if (sizes == null) {
      return null;
    }

    Camera.Size optimalSize = null;
    // Width divided by height must be within 0.001 of targetRatio. With a target of 16/9, about
    // 1.7778, a 1280x720 size passes exactly while 800x480, about 1.6667, is skipped.
    final double ASPECT_TOLERANCE = 0.001; // max difference with preferred ratio

    double minHeightDifference = Double.MAX_VALUE;

    // Try to find a match in terms of aspect ratio and the closest height
    Point screenSize = AppUtils.getScreenSize(activity);
    // The shorter screen side is the target height, so a 1080x1920 screen targets 1080 in either
    // orientation.
    int targetHeight = Math.min(screenSize.x, screenSize.y);

    for (Camera.Size size : sizes) {
      double ratio = (double) size.width / size.height;
      if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
        continue;
      }
      // Among sizes with the right ratio, a strictly closer height replaces the current choice, so
      // the first of two equally close sizes is kept.
      if (Math.abs(size.height - targetHeight) < minHeightDifference) {
        optimalSize = size;
        minHeightDifference = Math.abs(size.height - targetHeight);
      }
    }

    // Relax restrictions on aspect ratio
    if (optimalSize == null) {
      Log.w(TAG, "No preview size match the aspect ratio");
      minHeightDifference = Double.MAX_VALUE;
      // The second pass ignores the ratio, so any non-empty list yields a size here; only an empty
      // list reaches the return as null.
      for (Camera.Size size : sizes) {
        if (Math.abs(size.height - targetHeight) < minHeightDifference) {
          optimalSize = size;
          minHeightDifference = Math.abs(size.height - targetHeight);
        }
      }
    }

    return optimalSize;
  }

  private static boolean isHtcLauncher(Context context) {
    if (htcLauncherCache == null) {
      // The cache is set to false before querying, so if the query throws the stored answer stays
      // false and later calls do not retry.
      htcLauncherCache = false;
      PackageManager localPackageManager = context.getPackageManager();
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      // Lists the activities that answer the home intent, meaning the installed launchers, and
      // looks for the HTC launcher class among them.
      List<ResolveInfo> infos = localPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo resolveInfo : infos) {
        // Entries without activity info are skipped rather than dereferenced.
        if (resolveInfo.activityInfo == null) {
          continue;
        }
        String clsName = resolveInfo.activityInfo.name;
        if ("com.htc.launcher.Launcher".equals(clsName)) {
          htcLauncherCache = true;
          break;
        }
      }
    }

    return htcLauncherCache;
  }

  @SuppressWarnings("deprecation")
  public static boolean isProfileBlacklisted(Context context, Camera.CameraInfo cameraInfo, CamcorderProfile profile) {
    boolean blacklisted = false;

    // 720x480 profile: back camera with the HTC launcher on a non-HTC device, or the front camera on SM-G360P
    boolean is720p = profile.videoFrameWidth == 720 && profile.videoFrameHeight == 480;
    if (is720p) {
      boolean realHtc = DeviceUtils.isHtcDevice();
      // Because && binds tighter than ||, this reads as (not an HTC device, back camera, HTC
      // launcher installed) or (front camera, model starting with SM-G360P). isHtcLauncher is
      // evaluated, and its cache filled, only when the first two parts hold. Profiles of any other
      // frame size are never blacklisted.
      boolean issueWithOrientation =
          !realHtc && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && isHtcLauncher(context) ||
          cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && Build.MODEL.startsWith("SM-G360P");
      if (issueWithOrientation) {
        blacklisted = true;
      }
    }

    return blacklisted;
  }

  /**
   * Returns the playback orientation in degrees for the given camera and the current display rotation.
   * 
   * @param activity
   * @param info
   * @return
   */
  public static int getPlaybackOrientation(Activity activity, Camera.CameraInfo info) {
    int orientation;

    // Front cameras add 270 degrees to the display rotation, so rotation 90 gives 0. They get a
    // further 180 when the HTC launcher is present and DeviceUtils reports the playback rotation
    // as not fixed, which turns that 0 into 180.
    int rotation = getRotationDegrees(activity);
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      orientation = (rotation + 270) % 360;
      boolean isHTC = CameraUtils.isHtcLauncher(activity);
      if (isHTC && !DeviceUtils.isHtcPlaybackRotationFixed()) {
        orientation = (orientation + 180) % 360;
      }
    } else {

      // For the back camera, rotations 0 and 180 count as portrait and add 90, so 0 gives 90 and
      // 180 gives 270; rotations 90 and 270 add 270, giving 0 and 180.
      if (isPortraitOrientation(activity)) {
        orientation = (rotation + 90) % 360;
      } else {
        orientation = (rotation + 270) % 360;
      }
    }
    return orientation;
  }

  /**
   * Produces one line such as "SDK: <n>, manufacturer: <m>, model: <x>, ..." from Build fields,
   * ending with the device field.
   */
  public static String getDeviceInfo() {
    StringBuilder builder = new StringBuilder();
    builder.append("SDK: ").append(Build.VERSION.SDK_INT);
    builder.append(", manufacturer: ").append(Build.MANUFACTURER);
    builder.append(", model: ").append(Build.MODEL);
    builder.append(", product: ").append(Build.PRODUCT);
    builder.append(", brand: ").append(Build.BRAND);
    builder.append(", device: ").append(Build.DEVICE);

    return builder.toString();
  }

  public static long getAvailableStorageBytes() {
    // -1 is returned when storage is not mounted, when the DCIM/Camera directory is not a writable
    // directory, or when StatFs fails.
    long availableStorageBytes = -1;
    String storageState = Environment.getExternalStorageState();
    if (!"checking".equals(storageState) && Environment.MEDIA_MOUNTED.equals(storageState)) {
      File storageDir = getCameraDir();
      // mkdir creates only the last path element and its result is ignored; the directory and
      // write checks that follow decide whether to measure.
      storageDir.mkdir();
      if (storageDir.isDirectory() && storageDir.canWrite()) {
        try {
          StatFs stats = new StatFs(storageDir.getAbsolutePath());
          long availableBlocks = stats.getAvailableBlocks();
          // The block count was widened to long on the previous line, so the product is computed
          // in 64 bits and does not overflow an int on large volumes.
          availableStorageBytes = availableBlocks * stats.getBlockSize();
        } catch (Exception e) {
          Log.e(TAG, "Fail to access external storage", e);
        }
      }
    }
    return availableStorageBytes;
  }

  /**
   * Whole seconds are kept and milliseconds dropped. 3,725,000 ms gives 3725 s, 62 min and 1 h;
   * minutes become 62 - 60 = 2 and seconds 3725 - 62*60 = 5, printed as "01:02:05". Without a full
   * hour the hours field is left out, so 65,000 ms prints "01:05".
   */
  public static String formatDuration(long durationMs) {
    long seconds = durationMs / 1000L;
    long minutes = seconds / 60L;
    long hours = minutes / 60L;
    minutes = minutes - hours * 60L;
    // seconds / 60 here still divides the total seconds, so this keeps only the remainder within
    // the current minute.
    seconds = seconds - (seconds / 60L) * 60L;

    StringBuilder builder = new StringBuilder();
    if (hours > 0) {
      // Each field is zero-padded to two digits; hours of 100 or more print with all their digits.
      if (hours < 10) {
        builder.append('0');
      }
      builder.append(hours);
      builder.append(':');
    }

    if (minutes < 10) {
      builder.append('0');
    }
    builder.append(minutes);
    builder.append(':');

    if (seconds < 10) {
      builder.append('0');
    }
    builder.append(seconds);

    return builder.toString();
  }

  /**
   * Maps a MediaRecorder output format to a file extension; any other value is logged and falls
   * back to .3gp, so a name is always produced.
   */
  private static String getFileExtension(int fileFormat) {
    String fileExtension;
    switch (fileFormat) {
    case MediaRecorder.OutputFormat.THREE_GPP:
      fileExtension = ".3gp";
      break;
    case MediaRecorder.OutputFormat.MPEG_4:
      fileExtension = ".mp4";
      break;
    case MediaRecorder.OutputFormat.AMR_NB:
      fileExtension = ".amr";
      break;
    case MediaRecorder.OutputFormat.AMR_WB:
      fileExtension = ".awb";
      break;
    case MediaRecorder.OutputFormat.AAC_ADTS:
      fileExtension = ".aac";
      break;
    default:
      Log.e(TAG, "Unsupported File Format type: " + fileFormat);
      fileExtension = ".3gp";
      break;
    }
    return fileExtension;
  }

  public static String getVideoMimeType(int fileFormat) {
    // Only MPEG_4 maps to video/mp4; every other format value, including THREE_GPP, reports
    // video/3gpp.
    return fileFormat == MediaRecorder.OutputFormat.MPEG_4 ? "video/mp4" : "video/3gpp";
  }

  public static String getAudioMimeType(int fileFormat) {
    // Only AMR_NB maps to audio/amr; every other value, such as AAC_ADTS or AMR_WB, reports
    // audio/3gpp.
    return fileFormat == MediaRecorder.OutputFormat.AMR_NB ? "audio/amr" : "audio/3gpp";
  }

  /**
   * Turns the current rotation into a fixed requested orientation, so the screen stops rotating
   * until unlockOrientation is called. A landscape configuration at rotation 0 or 180, or a
   * portrait one at 90 or 270, means the natural orientation is landscape and selects the first
   * table; otherwise the second table is used. Example: a phone turned to rotation 90 reports
   * landscape, takes the second table and locks to SCREEN_ORIENTATION_LANDSCAPE.
   */
  public static void lockCurrentOrientation(Activity activity) {
    WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    Configuration configuration = activity.getResources().getConfiguration();
    int rotation = windowManager.getDefaultDisplay().getRotation();

    // Search for the natural position of the device
    if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
        (configuration.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
      switch (rotation) {
      case Surface.ROTATION_0:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case Surface.ROTATION_90:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        break;
      case Surface.ROTATION_180:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        break;
      case Surface.ROTATION_270:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      }
    } else {
      // Search for a reverse position of the device
      switch (rotation) {
      case Surface.ROTATION_0:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case Surface.ROTATION_90:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case Surface.ROTATION_180:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        break;
      case Surface.ROTATION_270:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        break;
      }
    }
  }

  public static void unlockOrientation(Activity activity) {
    // Clears the lock set by lockCurrentOrientation so the system chooses the orientation again.
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * Translates the Surface rotation constant into degrees; ROTATION_0 and any unlisted value give
   * 0.
   */
  private static int getRotationDegrees(Activity activity) {
    WindowManager wm = (WindowManager) activity.getWindowManager();
    int rotation = wm.getDefaultDisplay().getRotation();
    int rotationDegree = 0;
    switch (rotation) {
    case Surface.ROTATION_90:
      rotationDegree = 90;
      break;
    case Surface.ROTATION_180:
      rotationDegree = 180;
      break;
    case Surface.ROTATION_270:
      rotationDegree = 270;
      break;
    }
    return rotationDegree;
  }

  public static boolean isPortraitOrientation(Activity activity) {
    int rotation = getRotationDegrees(activity);
    // Rotations 0 and 180 count as portrait. Only the rotation away from the natural orientation
    // is read, so on a device whose natural orientation is landscape this returns true while the
    // screen is landscape.
    return rotation % 180 == 0;
  }

  /**
   * Reads camera info only, without opening any camera, and returns at the first front-facing one.
   */
  public static boolean hasFrontCamera() {
    boolean result = false;
    int cameraCount = Camera.getNumberOfCameras();
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    for (int i = 0; i < cameraCount; i++) {
      Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        return true;
      }
    }
    return result;
  }

  public static boolean isNotSamsungNote3() {
    return !isSamsungNote3();
  }

  private static boolean isSamsungNote3() {
    // Matches any model name beginning with SM-N900.
    return Build.MODEL.startsWith("SM-N900");
  }

  public static boolean isHa3gCompatible() {
    // The result is false only when the model starts with SM-N900 and Build.DEVICE is exactly
    // ha3g; every other device gets true.
    boolean result = true;
    if (isSamsungNote3() && "ha3g".equals(Build.DEVICE)) {
      result = false;
    }
    return result;
  }
}
