/*
 * Serves MMS images to Picasso for two URI forms on the MMS content host: "<id>" for a whole
 * message and "part/<id>" for a single part. A message URI is resolved by blocking on the
 * asynchronous PduLoader, then taking the video thumbnail or scaled image of the first slide. A
 * part URI is read through the content resolver as either a video frame or an oriented image
 * scaled against the longer screen side. That screen side is computed once in the constructor.
 * Both paths report the bitmap as loaded from disk.
 */
package st.jibe.sca.jsc.dataprovider;

import android.content.Context;
import android.content.UriMatcher;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import st.jibe.sca.mms.data.MmsUris;
import st.jibe.sca.mms.model.MmsPart;
import st.jibe.sca.mms.model.MmsSlide;
import st.jibe.sca.mms.util.MmsCallback;
import st.jibe.sca.mms.util.PduLoader;
import st.jibe.sca.util.MimeUtils;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.image.BitmapUtils;
import st.jibe.sca.util.image.scaling.ImageScalingOptions;

public final class MmsPartRequestHandler extends RequestHandler {

  /**
   * Code 1 selects a whole message and code 2 a single part in load; -1 means no match.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(-1);
  static {
    URI_MATCHER.addURI(MmsUris.CONTENT_URI.getHost(), "#", 1);
    URI_MATCHER.addURI(MmsUris.CONTENT_URI.getHost(), "part/#", 2);
  }

  private Context context;
  private final int maxDimension;

  public MmsPartRequestHandler(Context context) {
    this.context = context;
    this.maxDimension = getMaxDimension(context);
  }

  private static int getMaxDimension(Context context) {
    Point screenSize = AppUtils.getScreenSizeFromContext(context);
    // On a 1080 by 1920 screen this gives 1920, which is passed as the maximum dimension for part
    // images.
    return Math.max(screenSize.y, screenSize.x);
  }

  @Override
  public final boolean canHandleRequest(Request data) {
    Uri uri = data.uri;

    final String mmsHost = MmsUris.CONTENT_URI.getHost();
    // UriMatcher compares only authority and path, so the scheme test is what keeps, for example,
    // an http URI with the same host and path from being accepted.
    return "content".equals(uri.getScheme())
            && mmsHost.equals(uri.getHost())
            && URI_MATCHER.match(data.uri) != -1;
  }

  @Override
  public final RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
    Uri uri = data.uri;
    RequestHandler.Result result;

    switch(URI_MATCHER.match(uri)) {
      case 1:
        result = loadPduBitmap(uri);
        break;
      case 2:
        result = loadPartBitmap(uri);
        break;
      default:
        throw new IllegalStateException("Invalid uri: " + uri);
    }
    return result;
  }

  private RequestHandler.Result loadPduBitmap(Uri uri) throws IOException {
    final PduHolder holder = new PduHolder();

    // The latch holds this Picasso worker thread until the callback runs. The callback stores the
    // result before counting down once, so holder.pdu read after await sees that value.
    final CountDownLatch latch = new CountDownLatch(1);

    PduLoader.getInstance().load(uri, true, new MmsCallback() {
      @Override
      public final void onComplete(Object result, Throwable error) {
        // Only the result is kept. A null result, whatever the error, leads to the IOException
        // below.
        setResult((PduLoader.PduLoadResult) result);
      }

      private void setResult(PduLoader.PduLoadResult result) {
        holder.pdu = result;
        latch.countDown();
      }
    });
    try {
      latch.await();
    } catch (InterruptedException e) {
      // ignore
    }
    // This is also reached when the wait is interrupted before the callback has run, since
    // holder.pdu is still null then.
    if (holder.pdu == null) {
      throw new IOException("PDU not loaded for " + uri);
    }

    return bitmapFromMessage(holder.pdu.slideshow.getFirstSlide());
  }

  private static RequestHandler.Result bitmapFromMessage(MmsSlide message) {
    Bitmap bitmap = null;
    // A slide with video yields its thumbnail; otherwise its image is scaled within
    // ImageScalingOptions.getMaxSize() on both axes.
    if (message.hasVideo()) {
      bitmap = message.getVideo().getThumbnail();
    } else {
      final MmsPart mmsPart = message.getImage();
      final int i = ImageScalingOptions.getMaxSize();
      bitmap = mmsPart.getScaledBitmap(i, i);
    }
    return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
  }

  private RequestHandler.Result loadPartBitmap(Uri uri) {
    Bitmap bitmap;
    // The part's MIME type from the resolver decides between a video frame and an oriented, scaled
    // still.
    String mime = context.getContentResolver().getType(uri);
    if(MimeUtils.isVideoMimeType(mime)) {
      bitmap = BitmapUtils.getVideoFrame(context, uri);
    } else {
      bitmap = BitmapUtils.getOrientedScaledBitmap(context, uri, maxDimension);
    }
    return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
  }

  /**
   * This mutable box exists because the anonymous callback can only capture final locals; it lets
   * the callback hand its result back to loadPduBitmap.
   */
  private final class PduHolder {
    PduLoader.PduLoadResult pdu;
  }
}
