package st.jibe.sca.jsc.dataprovider;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.image.VideoThumbnails;

public final class FileTransferRequestHandler extends AbstractCursorRequestHandler {

  /**
   * The column order fixes the indexes read below: 0 is direction, 1 is state, 2 is text2 (used as
   * the file path), 3 is blob1.
   */
  private static final String[] PROJECTION = new String[] {
          "direction", "state",
          "text2", "blob1"
  };

  public FileTransferRequestHandler() {
    super("fileTransfers");
  }

  @Override
  protected final String[] getProjection() {
    return PROJECTION;
  }

  @Override
  protected final RequestHandler.Result decodeBitmap(Request data, long itemId, Cursor item) throws IOException {
    Bitmap bitmap;
    if (isImageTransfer(item)) {
      bitmap = loadFromPath(data, item);
    } else {
      bitmap = loadFromBlob(item);
    }
    if (item.isNull(3) && bitmap != null) {
      cacheBitmap(itemId, bitmap);
    }
    return bitmap != null ? new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK) : null;
  }

  private static boolean isImageTransfer(Cursor item) {
    int direction = item.getInt(0);
    String path = item.getString(2);
    boolean result = true;
    // Direction 2 needs only an existing previewable file. Any other direction also needs state 11
    // or 13; for example, direction 1 with state 12 always falls back to the blob.
    if (direction == 2) {
      result = isImageMimeType(path);
    } else {
      int state = item.getInt(1);
      if ((state == 11 || state == 13) && isImageMimeType(path)) {
        result = true;
      } else {
        result = false;
      }
    }
    return result;
  }

  private static boolean isImageMimeType(String path) {
    // A missing file returns false before the media type is looked up.
    return !FileUtils.fileExists(path) ? false : MediaType.fromPath(path).isPreviewable();
  }

  private static Bitmap loadFromPath(Request data, Cursor item) throws IOException {
    String path = item.getString(2);
    Bitmap bitmap;
    if (MediaType.fromPath(path) == MediaType.VIDEO) {
      bitmap = VideoThumbnails.getVideoThumbnailCompat(path);
    } else {
      File file = new File(path);
      RequestCreator creator =
              Picasso.with(JibeApplication.getInstance())
                      .load(file);
      // The outer request's crop, resize and rotation are copied onto this nested file load. get()
      // then runs it synchronously, which works here because Picasso calls load on its worker
      // threads.
      applyTransformations(creator, data);
      bitmap = creator.get();
    }
    return bitmap;
  }

  private static Bitmap loadFromBlob(Cursor item) {
    byte[] blob = item.getBlob(3);
    return blob != null ? BitmapFactory.decodeByteArray(blob, 0, blob.length) : null;
  }
}
