/*
 * Serves images to Picasso for "content" URIs with authority "jibe.sca" whose path is one of the
 * constructor's paths followed by a numeric segment. load reads that number as a history store
 * item id and fetches the row with the subclass projection. It then hands the cursor, already on
 * its first row, to the subclass decodeBitmap, and closes it afterwards whether decoding succeeds
 * or throws. The static helpers let a subclass copy the request's sizing and rotation onto a
 * nested Picasso load, and store a decoded bitmap back as the item's PNG content.
 */
package st.jibe.sca.jsc.dataprovider;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sdk.client.utils.Content;

public abstract class AbstractCursorRequestHandler extends RequestHandler {

  private static final String TAG = AbstractCursorRequestHandler.class.getCanonicalName();
  /**
   * The matcher returns -1 when no pattern fits. Every pattern added by the constructor uses code
   * 0, so canHandleRequest only tests whether any path matched, not which one.
   */
  protected final UriMatcher uriMatcher = new UriMatcher(-1);

  private Cursor queryCursor(long itemId) {
    return JibeApplication.getInstance().getHistoryStore().queryColumnsById(itemId, getProjection());
  }

  protected abstract String[] getProjection();

  public AbstractCursorRequestHandler(String... uriPaths) {
    if (uriPaths != null) {
      for (String path : uriPaths) {
        uriMatcher.addURI("jibe.sca", path + "/#", 0);
      }
    }
  }

  @Override
  public final boolean canHandleRequest(Request data) {
    boolean result = false;
    if (uriMatcher != null) {
      Uri uri = data.uri;
      if ("content".equals(uri.getScheme()) && uriMatcher.match(uri) != -1) {
        result = true;
      }
    }
    return result;
  }

  @Override
  public final RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
    RequestHandler.Result result = null;
    Cursor cursor = null;

    long itemId = ContentUris.parseId(data.uri);
    // An id of zero or below is only logged, and null is returned so no bitmap is produced for the
    // request.
    if (itemId <= 0L) {
      Log.e(TAG, "Unexpected URI " + data.uri);
    } else {
      cursor = queryCursor(itemId);
      if (cursor != null && cursor.moveToFirst()) {
        try {
          result = decodeBitmap(data, itemId, cursor);
        } catch (Exception e) {
          Log.e(TAG, "Unexpected exception", e);
          // Wrapping any failure keeps to the IOException that Picasso's load declares; the
          // finally block still closes the cursor first.
          throw new IOException(e);
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      } else if (cursor != null) {
        cursor.close();
      }
    }

    return result;
  }

  protected abstract RequestHandler.Result decodeBitmap(Request data, long itemId, Cursor item) throws IOException;

  protected static void applyTransformations(RequestCreator creator, Request data) {
    if (data.centerCrop) {
      creator.centerCrop();
    }
    if (data.centerInside) {
      creator.centerInside();
    }
    if (data.hasSize()) {
      creator.resize(data.targetWidth, data.targetHeight);
    }
    if (data.hasRotationPivot) {
      creator.rotate(data.rotationDegrees, data.rotationPivotX, data.rotationPivotY);
    }
  }

  protected static void cacheBitmap(long itemId, Bitmap bitmap) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // PNG is lossless, so the quality value of 100 has no effect; the whole encoded image replaces
    // the item's content in the history store.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    byte[] bytes = stream.toByteArray();

    Content content = new Content("image/png", bytes);
    JibeApplication.getInstance().getHistoryStore().updateContent(itemId, content);
  }
}
