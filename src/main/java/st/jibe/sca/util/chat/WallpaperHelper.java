/*
 * Keeps chat wallpapers as image files in the app's external pictures folder: one shared default
 * file and, for helpers built with a number, one file per contact or group. Loading prefers the
 * per-contact file when it exists and reuses a soft-referenced bitmap if one survives. Otherwise
 * it decodes the file on the network executor and posts the bitmap to the main thread. A picked
 * image is cropped by a crop activity when one starts, or is decoded and saved by a background
 * task that reports back through onPickResult, which clears a cache and notifies the listener.
 */
package st.jibe.sca.util.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.fragments.dialog.OptionsDialog;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.helpers.IoUtils;
import st.jibe.sca.util.image.BitmapUtils;

public class WallpaperHelper {

	private final static String logTag = WallpaperHelper.class.getCanonicalName();

	/**
	 * Null when built with the no-arg constructor; getWallpaperFile and getWallpaperUri then fall
	 * back to the shared default file.
	 */
	private final File contactWallpaperFile;
	/**
	 * Per-helper cache for the contact bitmap. As a soft reference it can be cleared by the
	 * garbage collector, and a cleared reference reads as null, which triggers a reload.
	 */
	private SoftReference<Bitmap> contactBitmapCache;

	private static File defaultWallpaperFile;
	/**
	 * Static, so every helper shares one cached default bitmap.
	 */
	private static SoftReference<Bitmap> sharedBitmapCache;

	static {
		// Resolves to chat_wallpaper_default.jpg. JibeApplication must already be initialized when
		// this class is first loaded.
		String fileName = String.format("chat_wallpaper_%s.jpg", "default");
		Context appContext = JibeApplication.getInstance()
				.getApplicationContext();
		defaultWallpaperFile = new File(appContext
				.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
	}

	private WallpaperListener listener;

	public WallpaperHelper() {
		this.contactWallpaperFile = null;
	}

	public WallpaperHelper(String userNumber, boolean joyn) {
		// For example, number 555 gives chat_wallpaper_group555.jpg when joyn is true and
		// chat_wallpaper_contact555.jpg otherwise, so group and contact files for the same number
		// never collide.
		String fileName = String.format("chat_wallpaper_%s.jpg",
				(joyn ? "group" : "contact") + userNumber);
		Context appContext = JibeApplication.getInstance()
				.getApplicationContext();
		this.contactWallpaperFile = new File(appContext
				.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
	}

	public final void setListener(WallpaperListener listener) {
		this.listener = listener;
	}

	/**
	 * Code 16 reports whether a wallpaper was set. Code 15 delivers a picked image to crop, and
	 * only a successful result with data goes on to cropping. Null data is logged whatever the
	 * result code, a cancelled pick that has data is ignored, and so are other request codes.
	 */
	public final void onActivityResult(final Activity activity,
			final int requestCode, final int resultCode, final Intent data) {
		boolean resultOk = resultCode == Activity.RESULT_OK;
		switch (requestCode) {
		case 16:
			onPickResult(resultOk);
			break;

		case 15:
			if (resultOk && data != null) {
				cropWallpaper(activity, data.getData());
			} else if (data == null) {
				Log.e(logTag, "wallpaper could not be set, data is null");
			}
			break;
		}
	}

	/**
	 * Clearing before notifying makes the listener's next loadWallpaper decode the new file
	 * instead of showing a stale bitmap.
	 */
	private void onPickResult(boolean ok) {
		if (ok) {
			clearCaches();
			notifyListenerSet();
		} else {
			notifyListenerReset();
		}
	}

	private void notifyListenerSet() {
		if (listener != null) {
			listener.onWallpaperSet();
		}
	}

	private void notifyListenerReset() {
		if (listener != null) {
			listener.onWallpaperRemoved();
		}
	}

	/**
	 * Targets half the screen size in each dimension: 1080x1920 pixels gives 540x960. If the crop
	 * activity cannot be started, the same image is decoded and written to the same wallpaper file
	 * in the background.
	 */
	private void cropWallpaper(final Activity activity,
			final Uri uriForCropping) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int wAndH = metrics.widthPixels / 2;
		int hAndW = metrics.heightPixels / 2;

		boolean startCrop = IntentUtils.startCrop(activity, uriForCropping,
				getWallpaperUri(), wAndH, hAndW, wAndH, hAndW);
		if (!startCrop) {
			cropAsync(uriForCropping, getWallpaperFile(), wAndH, hAndW);
		}
	}

	public final void showWallpaperOptions(String msgTag,
			ActivityCallbacks handler) {

		Bundle params = new Bundle();

		// Option 0 is preselected when this helper's own wallpaper file exists, option 1
		// otherwise.
		params.putInt("checkedItem", hasContactWallpaper() ? 0 : 1);
		params.putInt("titleId", R.string.menu_set_wallpaper);
		params.putInt("choiceArrayResId",
				R.array.settings_chat_wallpaper_options_list);

		// show dialog for setting wallpaper
		OptionsDialog.show(handler, params, msgTag);
	}

	public static void openWallpaperSettings(Activity activity) {
		IntentUtils.pickImage(activity);
	}

	public final void loadWallpaper(ImageView view) {
		if (hasContactWallpaper()) {
			loadContactWallpaper(view);
		} else {
			loadDefaultWallpaper(view);
		}
	}

	/**
	 * Starts a background decode only on a cache miss with the file on disk. Otherwise the cached
	 * bitmap is set right away, and it may be null, so a missing file clears the view.
	 */
	private void loadContactWallpaper(ImageView imageView) {
		Bitmap cachedBitmap = contactBitmapCache != null ? contactBitmapCache
				.get() : null;
		if (cachedBitmap == null && contactWallpaperFile.exists()) {
			JibeApplication.getInstance().getNetworkExecutor()
					.execute(new LoadTask(this, imageView, contactWallpaperFile));
		} else {
			imageView.setImageBitmap(cachedBitmap);
		}
	}

	private void loadDefaultWallpaper(ImageView imageView) {
		Bitmap cachedBitmap = sharedBitmapCache != null ? sharedBitmapCache
				.get() : null;
		if (cachedBitmap == null && defaultWallpaperFile.exists()) {
			JibeApplication.getInstance().getNetworkExecutor()
					.execute(new LoadTask(this, imageView, defaultWallpaperFile));
		} else {
			imageView.setImageBitmap(cachedBitmap);
		}
	}

	/**
	 * Chooses the cache by whether a contact file exists when the decoded bitmap arrives, not by
	 * which file was decoded.
	 */
	private void cacheBitmap(SoftReference<Bitmap> cache) {
		if (hasContactWallpaper()) {
			this.contactBitmapCache = cache;
		} else {
			sharedBitmapCache = cache;
		}
	}

	/**
	 * Needs a helper built with a number, because the file is used without a null check. Once the
	 * file is deleted, loadWallpaper falls back to the default.
	 */
	public final void deleteContactWallpaper() {
		if (contactWallpaperFile.exists()) {
			contactWallpaperFile.delete();
		}

		clearContactCache();
	}

	/**
	 * Static because the default file and its cache are shared by all helpers.
	 */
	public static void deleteDefaultWallpaper() {
		if (defaultWallpaperFile.exists()) {
			defaultWallpaperFile.delete();
		}

		clearDefaultCache();
	}

	/**
	 * Clears only one cache: the contact cache when one is held, otherwise the shared default
	 * cache.
	 */
	private void clearCaches() {
		if (contactBitmapCache != null) {
			clearContactCache();
		} else {
			clearDefaultCache();
		}
	}

	private void clearContactCache() {
		if (contactBitmapCache != null) {
			contactBitmapCache.clear();
			contactBitmapCache = null;
		}
	}

	private static void clearDefaultCache() {
		if (sharedBitmapCache != null) {
			sharedBitmapCache.clear();
			sharedBitmapCache = null;
		}
	}

	private File getWallpaperFile() {
		return this.contactWallpaperFile != null ? this.contactWallpaperFile
				: defaultWallpaperFile;
	}

	private Uri getWallpaperUri() {
		return this.contactWallpaperFile != null ? Uri
				.fromFile(contactWallpaperFile) : Uri
				.fromFile(defaultWallpaperFile);
	}

	private void cropAsync(Uri uri, File wallpaperFile, int targetWdith,
			int targetHeight) {
		JibeApplication.getInstance().getNetworkExecutor()
				.execute(new CropTask(this, uri, wallpaperFile, targetWdith,
						targetHeight));
	}

	/**
	 * Decodes with sampled options sized for the target, then rotates by the image's orientation
	 * matrix. The result is the whole image reduced in size, not cut to the target. Exceptions
	 * propagate to CropTask.run, which reports failure.
	 */
	private static Bitmap decodeCroppedBitmap(Context contentContext,
			Uri uri, int targetWdith, int targetHeight) throws Exception {
		// get matrix to rotate by
		Matrix matrix = BitmapUtils.getOrientationMatrix(contentContext, uri);

		// get sampled options
		BitmapFactory.Options options = BitmapUtils.getSampledOptions(contentContext,
				targetWdith, targetHeight, uri);

		// proportionally resize bitmap by sampled options
		InputStream inputStream = contentContext.getContentResolver()
				.openInputStream(uri);

		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, false);

		IoUtils.close(inputStream);

		return croppedBitmap;
	}

	private boolean hasContactWallpaper() {
		return this.contactWallpaperFile != null
				&& this.contactWallpaperFile.exists();
	}

	/**
	 * True if the gallery preference is set or this helper's own file exists.
	 */
	public final boolean hasWallpaper(Context contentContext) {
		return UserPreferences.isChatWallpaperFromGallery(contentContext)
				|| hasContactWallpaper();
	}

	/**
	 * Holds the helper and the view weakly so a pending decode keeps neither alive. The handler
	 * runs on the main looper, the only thread where the ImageView may be touched.
	 */
	private static final class LoadTask implements Runnable {

		private final WeakReference<WallpaperHelper> wallpaperRef;
		private final WeakReference<ImageView> imageViewRef;
		private final File imageFile;

		private final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				final Bitmap bitmap = (Bitmap) msg.obj;

				WallpaperHelper wallpaperHelper = wallpaperRef.get();
				if (wallpaperHelper != null) {
					SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(
							bitmap);
					wallpaperHelper.cacheBitmap(softReference);
				}

				ImageView imageView = imageViewRef.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		};

		public LoadTask(WallpaperHelper wallpaperHelper, ImageView view,
				File imageFile) {
			this.wallpaperRef = new WeakReference<WallpaperHelper>(
					wallpaperHelper);
			this.imageViewRef = new WeakReference<ImageView>(view);
			this.imageFile = imageFile.getAbsoluteFile();
		}

		@Override
		public final void run() {
			// Stays null when the file has vanished or decoding runs out of memory; the handler
			// then caches a reference to null and clears the view.
			Bitmap bitmap = null;
			try {
				if (imageFile.exists()) {
					bitmap = BitmapFactory.decodeFile(imageFile
							.getAbsolutePath());
				}
			} catch (OutOfMemoryError oomEx) {
				Log.e(logTag,
						"Out of memory exception when try to load wallpaper image",
						oomEx);
			}

			Message message = new Message();
			message.obj = bitmap;
			handler.sendMessage(message);
		}
	}

	/**
	 * Decodes and saves the picked image off the main thread, then reports success or failure to
	 * onPickResult on the main looper through arg1.
	 */
	private static final class CropTask implements Runnable {

		private final WeakReference<WallpaperHelper> wallpaperRef;
		private final File outputFile;
		private final Uri sourceUri;
		private final int targetWdith;
		private final int targetHeight;

		private final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				boolean resultOk = msg.arg1 > 0;
				WallpaperHelper wallpaperHelper = wallpaperRef.get();
				if (wallpaperHelper != null) {
					wallpaperHelper.onPickResult(resultOk);
				}
			}
		};

		public CropTask(WallpaperHelper wallpaperHelper, Uri uri,
				File wallpaperFile, int targetWdith, int targetHeight) {
			this.wallpaperRef = new WeakReference<WallpaperHelper>(
					wallpaperHelper);
			this.outputFile = wallpaperFile.getAbsoluteFile();
			this.sourceUri = uri;
			this.targetWdith = targetWdith;
			this.targetHeight = targetHeight;
		}

		@Override
		public final void run() {
			Context applicationContext = JibeApplication.getInstance();
			boolean resultOk = false;
			try {
				cropWallpaper(applicationContext);
				resultOk = true;
			} catch (Exception ex) {
				Log.e(logTag, "Failed to crop wallpaper", ex);
			}

			Message message = Message.obtain(handler);
			message.arg1 = resultOk ? 1 : 0;
			message.sendToTarget();
		}

		private void cropWallpaper(Context contentContext) throws Exception {
			Bitmap croppedBitmap = decodeCroppedBitmap(contentContext,
					sourceUri, targetWdith, targetHeight);

			saveBitmap(croppedBitmap);
		}

		private void saveBitmap(Bitmap croppedBitmap)
				throws FileNotFoundException {
			FileOutputStream outputStream = new FileOutputStream(outputFile);
			// PNG is lossless, so the quality value of 100 does not change the output. The bitmap
			// is recycled once written because nothing here uses it afterwards.
			croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			croppedBitmap.recycle();
			IoUtils.close(outputStream);
		}
	}

	/**
	 * Callbacks reached through onPickResult; on the background crop route they arrive on the main
	 * looper.
	 */
	public interface WallpaperListener {

		void onWallpaperSet();

		void onWallpaperRemoved();

	}

}
