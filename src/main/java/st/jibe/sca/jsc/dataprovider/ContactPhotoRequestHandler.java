package st.jibe.sca.jsc.dataprovider;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.io.InputStream;

import st.jibe.sca.util.DeviceUtils;

public class ContactPhotoRequestHandler extends RequestHandler {

  private static final String TAG = ContactPhotoRequestHandler.class.getCanonicalName();
  private static final UriMatcher URI_MATCHER;

  static
  {
    URI_MATCHER = new UriMatcher(-1);
    // Code 1 is the only registered case; any URI that does not match it makes load throw.
    URI_MATCHER.addURI("com.android.contacts", "contacts/#", 1);
  }

  private final Context context;

  public ContactPhotoRequestHandler(Context context) {
    this.context = context;
  }

  @Override
  public final boolean canHandleRequest(Request data) {
    return "content".equals(data.uri.getScheme()) && URI_MATCHER.match(data.uri) != -1;
  }

  @Override
  public final RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
    Uri uri = data.uri;
    RequestHandler.Result result = null;

    switch (URI_MATCHER.match(uri)) {
      case 1:
        InputStream stream = openContactPhoto(uri);
        try {
          Bitmap bitmap = BitmapFactory.decodeStream(stream);
          // A contact without a photo gives a null stream, and then null is returned so Picasso
          // gets no bitmap for the request.
          result = stream != null ? new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK) : null;
        } finally {
          if (stream != null) {
            stream.close();
          }
        }
        break;
      default:
        Log.e(TAG, "Invalid uri: " + uri);
        throw new IllegalStateException("Invalid uri: " + uri);
    }
    return result;
  }

  private InputStream openContactPhoto(Uri contactUri) {
    ContentResolver resolver = context.getContentResolver();
    // The three-argument overload only exists from API 14, so the version check must come before
    // Api14Helper is touched.
    if(DeviceUtils.isApi14OrLater()) {
      return Api14Helper.openPhotoStream(resolver, contactUri);
    } else {
      return ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
    }
  }

  /**
   * Keeping the API 14 call in its own nested class confines it to code that is reached only after
   * the version check in openContactPhoto.
   */
  @TargetApi(14)
  private static final class Api14Helper {

    static InputStream openPhotoStream(ContentResolver resolver, Uri contactUri) {
      return ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri, true);
    }
  }
}
