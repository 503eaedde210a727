package st.jibe.sca.jsc.dataprovider;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.IOException;

import st.jibe.sca.R;
import st.jibe.sca.jsc.dataprovider.observer.ChangeListener;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.views.LetterTileDrawable;

/**
 * Singleton that loads contact photos into views, falling back to a letter tile; init() must run
 * once before getInstance() returns anything but null.
 */
public class ContactPhotoLoader implements ChangeListener {

  private static ContactPhotoLoader instance;

  /**
   * Calling init() a second time throws IllegalStateException, so the instance is never replaced
   * once set.
   */
  public static synchronized void init() {
    if (instance != null) {
      throw new IllegalStateException("ContactsPhotoLoader already initialized");
    }
    instance = new ContactPhotoLoader();
  }

  public static ContactPhotoLoader getInstance() {
    return instance;
  }

  private static final String TAG = ContactPhotoLoader.class.getCanonicalName();

  private CircleTransformation transformation = new CircleTransformation();

  /**
   * Volatile so a change made from one thread is seen by others; only onRawContactsChanged sets it
   * and only resume clears it.
   */
  private volatile boolean paused = false;

  public ContactPhotoLoader() {
  }

  /**
   * Load the contact's photo into the given ImageView, showing a letter tile
   * until the photo is available.
   *
   * @param c Context
   * @param contact Contact
   * @param groupChat true to use the joyn contact tile
   * @param imageView ImageView
   */
  public final void loadWithKey(final Context c, final ContactInfo contact, boolean groupChat, ImageView imageView) {
    this.loadWithKey(c, contact, groupChat, imageView, null);
  }

  /**
   * Load the contact's photo into the given ImageView, showing a letter tile
   * until the photo is available.
   *
   * @param c Context
   * @param contact Contact
   * @param groupChat true to use the joyn contact tile
   * @param imageView ImageView
   * @param cacheId cache id
   */
  public final void loadWithKey(final Context c, final ContactInfo contact, boolean groupChat, ImageView imageView, String cacheId) {
    final long contactId = contact.getContactId();
    final String displayName = contact.getDisplayName();

    loadByIdWithKey(c, contactId, displayName, groupChat, imageView, cacheId);
  }

  /**
   * Load the thumbnail using specified contact id
   *
   * @param c Context
   * @param contactId contact id
   * @param displayName display name
   * @param groupChat true to use the joyn contact tile
   * @param imageView ImageView
   */
   public final void loadById(final Context c, final long contactId, final String displayName, boolean groupChat, ImageView imageView) {
    loadByIdWithKey(c, contactId, displayName, groupChat, imageView, null);
  }

  /**
   * Load the thumbnail using specified contact id
   *
   * @param c Context
   * @param contactId contact id
   * @param displayName display name
   * @param groupChat true to use the joyn contact tile
   * @param imageView ImageView
   * @param cacheId cache id
   */
  public final void loadByIdWithKey(final Context c, final long contactId, final String displayName, boolean groupChat, ImageView imageView, String cacheId) {
    loadInternal(c, contactId, displayName, groupChat, R.dimen.contact_list_thumbnail_size,
            R.dimen.contact_list_thumbnail_size, imageView, cacheId);
  }

  public final void loadIncomingCall(final Context c, final ContactInfo contact, ImageView imageView) {
    loadSized(c, contact.getContactId(), contact.getDisplayName(), true, R.dimen.incoming_call_contact_thumbnail_size,
            R.dimen.incoming_call_contact_thumbnail_size, imageView);
  }

  /**
   * Load sized thumbnail
   *
   * @param c Context
   * @param contactId contact id
   * @param displayName display name
   * @param groupChat true to use the joyn contact tile
   * @param width dimension resource id of the image width
   * @param height dimension resource id of the image height
   * @param imageView ImageView
   */
  public final void loadSized(Context c, long contactId, String displayName, boolean groupChat, int width, int height, ImageView imageView) {
    loadInternal(c, contactId, displayName, groupChat, width, height, imageView, null);
  }

  /**
   * Load sized photo from its uri, showing a letter tile until the photo is available; with no
   * uri the tile stays.
   *
   * @param c Context
   * @param photoUri uri of the contact photo, may be null
   * @param displayName display name
   * @param groupChat true to use the joyn contact tile
   * @param width dimension resource id of the image width
   * @param height dimension resource id of the image height
   * @param view ImageView
   */
  public final void loadPhoto(Context c, Uri photoUri, String displayName, boolean groupChat, int width, int height, ImageView view) {
    final LetterTileDrawable.TileType type = groupChat ?
            LetterTileDrawable.TileType.JOYN_CONTACT : LetterTileDrawable.TileType.CONTACT;
    LetterTileDrawable drawable = new LetterTileDrawable(type, displayName, 0L);
    view.setImageDrawable(drawable);
    if (photoUri == null) {
      return;
    }
    Picasso.with(c)
            .load(photoUri)
            .centerInside()
            .resizeDimen(width, height)
            .transform(transformation)
            .placeholder(drawable)
            .error(drawable)
            .into(view);
  }

  /**
   * The real work of loading the contact photo into the ImageView.
   * @param c The Context
   * @param contactId contact id
   * @param displayName contact display name
   * @param groupChat true to use the joyn contact tile
   * @param width dimension resource id of the thumbnail width
   * @param height dimension resource id of the thumbnail height
   * @param view ImageView
   * @param cacheId the cacheId
   */
  private void loadInternal(Context c, long contactId, String displayName, boolean groupChat, int width, int height, ImageView view, String cacheId) {
    // The letter tile is set first so the view never keeps a stale image from a recycled row while
    // the photo loads.
    final LetterTileDrawable.TileType type = groupChat ?
            LetterTileDrawable.TileType.JOYN_CONTACT : LetterTileDrawable.TileType.CONTACT;
    LetterTileDrawable drawable = new LetterTileDrawable(type, displayName, contactId);
    view.setImageDrawable(drawable);

    // Ids below 1 have no contacts row to query, so the tile stays as the final image and no
    // request is started.
    if (contactId < 1) {
      return;
    }

    // This contacts URI is the pattern ContactPhotoRequestHandler matches, so the request is
    // served by that handler.
    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    RequestCreator creator = Picasso.with(c)
            .load(contactUri)
            .centerInside()
            .resizeDimen(width, height)
            .transform(transformation)
            .placeholder(drawable)
            .error(drawable);
    // Without a stable key the cache entry is keyed by the URI, so the same contact shares one
    // cached photo across cache ids.
    if (cacheId != null) {
      creator.stableKey(cacheId);
    }
    creator.into(view);
  }

  @TargetApi(11)
  public static Bitmap getMmsGroupIcon(Context context, long id, String name) {
    return createLetterTile(context, id, name, LetterTileDrawable.TileType.MMS_GROUP);
  }

  @TargetApi(11)
  public static Bitmap getJoynGroupIcon(Context context, long id, String name) {
    return createLetterTile(context, id, name, LetterTileDrawable.TileType.JOYN_GROUP);
  }

  /**
   * use if you do NOT call on the main thread
   * @param c Context
   * @param contact contact
   * @param groupChat true to use the joyn contact tile
   * @return bitmap
   */
  @TargetApi(11)
  public final Bitmap loadNotificationBitmap(final Context c, final ContactInfo contact, boolean groupChat) throws IOException {
    // No id check here, unlike loadInternal; a missing photo or a failed load ends in the letter
    // tile below.
    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactId());
    RequestCreator creator = Picasso.with(c)
            .load(contactUri)
            .centerInside()
            .resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_height)
            .transform(transformation);

    Bitmap bitmap = null;

    try {
      // Synchronous fetch, which is why this method must not run on the main thread; any exception
      // is logged and treated as no photo.
      bitmap = creator.get();
    } catch (Exception e) {
      Log.e(TAG, "Exception loading notification thumbnail", e);
    }

    // Fallback tile uses the same tile type rule as loadInternal.
    if (bitmap == null) {
       final LetterTileDrawable.TileType type = groupChat ?
                LetterTileDrawable.TileType.JOYN_CONTACT : LetterTileDrawable.TileType.CONTACT;
       bitmap = createLetterTile(c, contact.getContactId(), contact.getDisplayName(), type);
    }
    return bitmap;
  }

  @TargetApi(11)
  private static Bitmap createLetterTile(Context context, long id, String name, LetterTileDrawable.TileType type) {
    // Tiles are always sized to the platform notification large icon, whatever the caller displays
    // them in.
    final Resources res = context.getResources();
    int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
    LetterTileDrawable drawable = new LetterTileDrawable(type, name, id);
    return drawable.toBitmap(width, height);
  }


  @Override
  public final void onRawContactsChanged() {
    markPaused();
  }

  /**
   * Mark the image loader as paused
   */
  private void markPaused() {
    paused = true;
  }

  /**
   * Clear the paused mark
   */
  public final void resume() {
    // Clearing is idempotent; calling resume when not paused changes nothing.
    if (paused) {
      paused = false;
    }
  }

  /**
   * Crops the source to a centred square and draws it as a circle; key() must stay constant so
   * cached results match this shape.
   */
  private final class CircleTransformation implements Transformation {

    @Override
    public final Bitmap transform(final Bitmap source) {
      int size = Math.min(source.getWidth(), source.getHeight());

      // Centre offset, e.g. a 200x120 source gives size 120, x 40, y 0.
      int x = (source.getWidth() - size) / 2;
      int y = (source.getHeight() - size) / 2;

      Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
      // createBitmap may return the source itself when no crop is needed, so the source is
      // recycled only when a new bitmap was made.
      if (squaredBitmap != source) {
        source.recycle();
      }

      Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      paint.setShader(shader);
      paint.setAntiAlias(true);

      float r = size / 2f;
      canvas.drawCircle(r, r, r, paint);

      // The squared bitmap is no longer needed once drawn through the shader, so it is recycled
      // before returning.
      squaredBitmap.recycle();
      return bitmap;
    }

    @Override
    public final String key() {
      return "circle";
    }
  }

}
