package st.jibe.sca.jsc.dataprovider;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.location.LocationHelper;

public final class LocationShareRequestHandler extends AbstractCursorRequestHandler {

  /**
   * Indexes 0 and 1 hold latitude and longitude as text, and index 2 holds the stored image.
   */
  private static final String[] PROJECTION = new String[] {
          "text2", "text3", "blob1",
  };

  public LocationShareRequestHandler() {
    super("locationShares");
  }

  @Override
  protected final String[] getProjection() {
    return PROJECTION;
  }

  @Override
  protected final RequestHandler.Result decodeBitmap(Request data, long itemId, Cursor item) throws IOException {
    Bitmap bitmap;
    byte[] blob = item.getBlob(2);
    if (blob == null) {
      bitmap = loadLocationMap(data, item);
      if (bitmap != null) {
        cacheBitmap(itemId, bitmap);
      }
    } else {
      bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
    }

    // A null from decoding or from the map fetch gives a null Result instead of an exception.
    return bitmap != null ? new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK) : null;
  }

  private static Bitmap loadLocationMap(Request data, Cursor item) throws IOException {
    Uri uri = parseLocationUri(item);
    RequestCreator creator = Picasso.with(JibeApplication.getInstance())
                      .load(uri);
    applyTransformations(creator, data);
    return creator.get();
  }

  private static Uri parseLocationUri(Cursor item) {
    // parseDouble throws on a null or non-numeric column; load in the base class turns that into
    // an IOException.
    double latitude = Double.parseDouble(item.getString(0));
    double longitude = Double.parseDouble(item.getString(1));
    return LocationHelper.buildMapPreviewUri(JibeApplication.getInstance(), latitude, longitude);
  }
}
