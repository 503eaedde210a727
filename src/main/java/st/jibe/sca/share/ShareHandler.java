/*
 * Takes a share intent or a single URI and turns each shared item into a ShareHelperResult,
 * working one item at a time from a pending queue. Each URI is downloaded to a local file,
 * resolved to a local path, or, for contacts, read as a vCard and saved. The resulting path is
 * then typed with MediaType.fromPath. Images are scaled and videos go through a size-reduction
 * dialog before a JPEG preview is made, while other types are added directly. Finished items reach
 * finishIfDone, which moves on to the next pending URI or hands a copy of the collected results to
 * the listener. Only one batch may run at a time.
 */
package st.jibe.sca.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.activity.GalleryActivity;
import st.jibe.sca.activity.share.ShareDialogs;
import st.jibe.sca.activity.share.ShareDialogs.ReductionCallback;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.sharing.FileSizeUtils;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.MediaUtils;
import st.jibe.sca.util.UriUtils;
import st.jibe.sca.util.helpers.IoUtils;
import st.jibe.sca.util.image.download.DefaultDreamCallback;
import st.jibe.sca.util.image.download.DreamCallback;
import st.jibe.sca.util.image.download.NativeResource;
import st.jibe.sca.util.image.download.NativeResource.DownloadListener;
import st.jibe.sca.util.image.scaling.ImageScalingOptions;
import st.jibe.sca.util.image.scaling.ImageScalingTask;
import st.jibe.sca.util.image.scaling.ImageStorageResult;
import st.jibe.sca.util.image.scaling.ImageStorageTask;

/**
 * Turns shared URIs into ShareHelperResult items, downloading, scaling and previewing them as needed.
 */
public class ShareHandler {
	private static final String TAG = ShareHandler.class.getCanonicalName();

	/**
	 * When false, a scaled image silently replaces the original; when true, the user chooses
	 * between the two sizes in a dialog.
	 */
	private boolean keepOriginal;

	private Context context;
	private ProgressDialog progressDialog;

	private NativeResource downloadTask;
	private ImageScalingTask previewTask;

	/**
	 * Held weakly, so if the listener has been collected, finishIfDone discards the results
	 * instead of delivering them.
	 */
	private WeakReference<ShareResultListener> listener;
	/**
	 * Collects finished items for the current batch; it is cleared after each delivery and by
	 * cancelAll.
	 */
	private ArrayList<ShareHelperResult> results = new ArrayList<>();

	private ImageScalingOptions scaler = new ImageScalingOptions();

	/**
	 * URIs still to process. processNext removes them from the front, and a non-empty list marks
	 * the handler as busy for ensureIdle.
	 */
	private List<Uri> pendingUris;

	public ShareHandler(final Context context, final ShareResultListener listener) {
		this.context = context;
		this.listener = new WeakReference<>(listener);
	}

	public final void setKeepOriginal(final boolean keepOriginal) {
		this.keepOriginal = keepOriginal;
	}

	private boolean isKeepOriginal() {
		return keepOriginal;
	}

	/**
	 * Creates the dialog on first use and afterwards only changes its message.
	 */
	private void showProgress(final int resId) {
		final String text = context.getString(resId);
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(new ContextThemeWrapper(context, R.style.AlertDialogTheme), null, text);
		} else {
			progressDialog.setMessage(text);
		}
	}

	/**
	 * Cancels the stored download and preview tasks, dismisses the progress dialog, and drops
	 * queued URIs and collected results.
	 */
	public final void cancelAll() {
		dismissProgress();
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		if (previewTask != null) {
			previewTask.cancel(true);
		}
		pendingUris = null;
		results.clear();
	}

	private void dismissProgress() {
		DialogHelper.dismissSafely(progressDialog);
	}

	/**
	 * Scales the item's original file in the background; the result goes to onImageScaled only if
	 * the task was not cancelled.
	 */
	private ImageStorageTask scaleImage(final ShareHelperResult shareHelper) {
		final ImageStorageTask task = new ImageStorageTask(context, shareHelper.getOriginalFilePath()) {
			@Override protected final void onPreExecute() {
				super.onPreExecute();
				showProgress(R.string.image_progress);
				Log.d(TAG, "prepare image scale task, file: " + shareHelper.getOriginalFilePath());
			}

			@Override protected final ImageStorageResult doInBackground(final String... params) {
				Log.d(TAG, "start image scale task, file: " + getPath());
				return super.doInBackground(params);
			}

			@Override protected final void onPostExecute(final ImageStorageResult result) {
				super.onPostExecute(result);
				if (!isCancelled()) {
					onImageScaled(shareHelper, result);
				}
			}
		};
		task.start();
		return task;
	}

	/**
	 * Remembers the URI the download came from, so the saved file can keep it as its content URI.
	 */
	private final class DownloadCallback implements DownloadListener {
		private Uri downloadUri;

		public DownloadCallback(Uri downloadUri) {
			this.downloadUri = downloadUri;
		}

		@Override
		public final void onStart() {
			showProgress(R.string.media_download);
		}

		@Override
		public final void onDownloaded(final File file) {
			// A cancelled download produces neither a result nor an onItemDone call.
			if (downloadTask != null && downloadTask.isCancelled()) {
				// Do nothing
			} else if (file != null) {
				processDownloadedFile(file, downloadUri);
			} else {
				// A failed download shows a toast and counts the item as done so the queue keeps
				// moving.
				Toast.makeText(context, R.string.media_download_failed, Toast.LENGTH_SHORT).show();
				onItemDone();
			}
		}
	}

	/**
	 * Image and video downloads use different NativeResource subclasses but share the downloadTask
	 * field, so only the latest one can be cancelled.
	 */
	private void downloadImage(Uri uri) {
		this.downloadTask = new DreamCallback(context, new DownloadCallback(uri));
		this.downloadTask.execute(uri);
	}

	private void downloadVideo(Uri uri) {
		this.downloadTask = new DefaultDreamCallback(context, new DownloadCallback(uri));
		this.downloadTask.execute(uri);
	}

	/**
	 * Shows a size-reduction dialog built from the video's send options. Reduce and keep both set
	 * the scaling flag and go on to the preview, while cancel skips the item.
	 */
	private void processVideo(final Context context, final ShareHelperResult shareHelper) {
		final FileSizeUtils.FileSizeResult result = FileSizeUtils.getVideoSendOptions(context, shareHelper.getOriginalFilePath());
		final ReductionCallback listener = new ReductionCallback() {
			@Override
			public final void onCancelled() {
				onItemDone();
			}

			@Override
			public final void onReduce() {
				shareHelper.setScalingRequired(true);
				generatePreview(shareHelper);
			}

			@Override
			public final void onKeepOriginal() {
				shareHelper.setScalingRequired(false);
				generatePreview(shareHelper);
			}
		};
		ShareDialogs.showSizeReductionDialog(context, result, MediaType.VIDEO, listener);
	}

	/**
	 * Processes a single URI passed for sharing.
	 */
	private void processUri(Uri uri) {
		Log.d(TAG, "Processing file content URI: " + uri);

		// A resolvable downloadable image URI takes precedence; otherwise the image-download and
		// video-download checks run on the original URI.
		Uri mediaUri = UriUtils.getDownloadableImageUri(context, uri);
		if (mediaUri != null) {
			// download the resolved image URI
			downloadImage(mediaUri);

		} else if (UriUtils.needsImageDownload(context, uri)) {
			downloadImage(uri);

		} else if (UriUtils.needsVideoDownload(uri)) {
			downloadVideo(uri);

		} else {
			final String localPath = UriUtils.getPath(context, uri);
			if (TextUtils.isEmpty(localPath)) {
				Log.e(TAG, "Empty path for " + uri + " uri, skipping this file!");
				onItemDone();

			} else {
				// The local path is parsed back into a URI so that a path needing a video download
				// is still downloaded.
				Uri realUri = Uri.parse(localPath);
				Log.d(TAG, "Local path for URI is " + localPath);

				if (UriUtils.needsVideoDownload(realUri)) {
					downloadVideo(realUri);

				} else {
					processPath(localPath, uri, false);
				}
			}
		}
	}

	/**
	 * Downloaded files are marked disposable and are not passed to the media scanner; local files
	 * are scanned. An unreadable path skips the item.
	 */
	private void processPath(String path, Uri origUri, boolean isDisposableFile) {
		Log.d(TAG, "Processing file path: " + path + ", is disposable: " + isDisposableFile);
		if (!FileUtils.isReadable(path)) {
			Log.e(TAG, path + " does not exist or cannot be accessed, skipping this file!");
			onItemDone();
			return;
		}

		ShareHelperResult item = new ShareHelperResult();
		if (origUri != null) {
			item.setContentUri(origUri);
		}
		item.setDisposable(isDisposableFile);
		if (!isDisposableFile) {
			MediaUtils.scanFile(context.getApplicationContext(), path);
		}
		// A path that matches none of the image, video, audio or vCard checks becomes FILE.
		item.setType(MediaType.fromPath(path));
		item.setFilePath(path);
		item.setOriginalFilePath(path);

		dispatchResult(item);
	}

	/**
	 * Images and videos finish later, through scaling, dialogs and previews; every other type is
	 * complete at once.
	 */
	private void dispatchResult(ShareHelperResult item) {
		switch (item.getType()) {
			case IMAGE:
				scaleImage(item);
				break;
			case VIDEO:
				processVideo(context, item);
				break;
			default:
				results.add(item);
				finishIfDone();
				break;
		}
	}

	private void onImageScaled(final ShareHelperResult shareHelper, final ImageStorageResult imageResult) {
		if (!isKeepOriginal()) {
			if (imageResult.hasFile()) {
				shareHelper.setFilePath(imageResult.getPath());
			}
			generatePreview(shareHelper);

		} else {
			// If scaling wrote no file, the original path is passed as both sizes, so the dialog
			// compares the original with itself.
			final FileSizeUtils.FileSizeResult result = imageResult.hasFile()
							? FileSizeUtils.getImageSendOptions(imageResult.getOriginalPath(), imageResult.getPath())
							: FileSizeUtils.getImageSendOptions(imageResult.getOriginalPath(), imageResult.getOriginalPath());

			final ReductionCallback listener = new ReductionCallback() {
				@Override
				public final void onReduce() {
					shareHelper.setFilePath(imageResult.getPath());
					generatePreview(shareHelper);
				}

				@Override
				public final void onKeepOriginal() {
					generatePreview(shareHelper);
				}

				@Override
				public final void onCancelled() {
					onItemDone();
				}
			};
			ShareDialogs.showSizeReductionDialog(context, result, MediaType.IMAGE, listener);
		}
	}

	private void processDownloadedFile(final File file, final Uri origUri) {
		processPath(file.getAbsolutePath(), origUri, true);
	}

	/**
	 * Only one preview task is kept; starting a new one cancels the previous task, whose result is
	 * then ignored.
	 */
	private void generatePreview(final ShareHelperResult shareResult) {
		if (previewTask != null) {
			previewTask.cancel(true);
		}
		previewTask = new ImageScalingTask(context, scaler, shareResult.getFilePath()) {
			@Override protected final void onPreExecute() {
				super.onPreExecute();
				showProgress(R.string.image_preview_progress);
			}

			@Override protected final void onPostExecute(final Object result) {
				// Cancelled previews add nothing to the results.
				applyPreview((byte[]) result);
			}

			private void applyPreview(final byte[] data) {
				if (!isCancelled()) {
					shareResult.setPreviewData(data);
					// The preview bytes are always labelled JPEG, whatever the source type.
					shareResult.setPreviewContentType("image/jpeg");

					results.add(shareResult);
					finishIfDone();
				}
			}
		};
		previewTask.start();
	}

	/**
	 * Accepts three intent forms: SEND_MULTIPLE with a stream list, a single data URI, or a parcel
	 * array under the gallery extra key. It throws IllegalStateException while a batch is still
	 * pending.
	 */
	public final void handleIntent(final Intent intent) {
		ensureIdle();
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())
						&& intent.hasExtra(Intent.EXTRA_STREAM)) {
			// An empty stream list makes processNext throw "nothing to handle".
			pendingUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			processNext();

		} else if (intent.getData() != null) {
			processUri(intent.getData());

		} else {
			// Precondition: the intent carries the gallery extra, and every element is a Uri,
			// since arraycopy into a Uri array rejects any other type.
			Parcelable[] parcels = intent.getParcelableArrayExtra(GalleryActivity.EXTRA_DATA_URI_KEY);
			Uri[] uris = new Uri[parcels.length];
			System.arraycopy(parcels, 0, uris, 0, parcels.length);
			pendingUris = new ArrayList<>(Arrays.asList(uris));
			processNext();
		}
	}

	/**
	 * Takes the head of the queue and sends contact URIs to vCard handling and all others to
	 * processUri. Calling it with an empty queue throws.
	 */
	private void processNext() {
		if (hasPending()) {
			final Uri uri = pendingUris.remove(0);

			if (MediaType.fromUri(context, uri) == MediaType.CONTACT) {
				processContact(uri);

			} else {
				processUri(uri);
			}
		} else {
			throw new IllegalStateException("nothing to handle");
		}
	}

	/**
	 * A contact that cannot be read, parsed or saved counts as done; a thrown failure is also
	 * logged and recorded.
	 */
	private void processContact(final Uri uri) {
		try {
			final String vcard = IoUtils.readText(context, uri);
			if (vcard != null) {
				final Contact contact = new Contact();
				contact.parseVCard(vcard);
				// The photo bytes are read before the vCard is saved and travel with the result.
				final byte[] photoBytes = contact.getPhoto(context);
				final File source = contact.saveVCard(context);
				if (source != null) {
					dispatchResult(ShareHelperResult.createContactShareData(uri, source.getAbsolutePath(), photoBytes));
					return;
				}
			}
		} catch (final Exception e) {
			Log.e(TAG, "Can't process contact from vcf file for sharing", e);
			Analytics.logException(e);
		}
		onItemDone();
	}

	/**
	 * Starts a one-item batch; it throws if another batch is still pending.
	 */
	public final void handleUri(final Uri uri) {
		ensureIdle();
		enqueue(uri);
		processNext();
	}

	private void enqueue(final Uri uri) {
		// Replaces the queue rather than appending to it, which is why ensureIdle must run first.
		pendingUris = new ArrayList<>();
		pendingUris.add(uri);
	}

	/**
	 * Busy means URIs remain queued; an item still in flight after the last URI was dequeued does
	 * not count.
	 */
	private void ensureIdle() {
		if (hasPending()) {
			throw new IllegalStateException("An operation is already ongoing, " + pendingUris.size() + " pending...");
		}
	}

	/**
	 * @return true if there is some items pending to be handled
	 */
	private boolean hasPending() {
		return pendingUris != null && !pendingUris.isEmpty();
	}

	protected final void onItemDone() {
		finishIfDone();
	}

	/**
	 * Example: with three URIs, the first two completions each call processNext, and the third
	 * finds the queue empty and delivers all collected results.
	 */
	private void finishIfDone() {
		dismissProgress();
		if (hasPending()) {
			processNext();
		} else {
			final ShareResultListener l = listener.get();
			if (l != null) {
				// The listener gets a shallow clone, so clearing results afterwards does not empty
				// the list it received.
				List<ShareHelperResult> hanlderResults = (List<ShareHelperResult>) results.clone();
				l.onShareReady(hanlderResults);
			}
			results.clear();
		}
	}

	public interface ShareResultListener {
		void onShareReady(List<ShareHelperResult> result);
	}
}
