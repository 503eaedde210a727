/*
 * Reads an MMS part's content through the content resolver. Text comes from the row or, failing
 * that, from the part's stream. Images are decoded at a reduced sample size and cached by URI and
 * size, and video frames come from MediaMetadataRetriever. Each read opens and closes its own
 * stream, so nothing stays open between calls.
 */
package st.jibe.sca.mms.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import st.jibe.sca.mms.util.ImageCache;

/**
 * A part of a loaded MMS: media read through its URI, or text (a message text or a vCard) that
 * the provider keeps in the part row.
 */
public final class MmsPart extends MediaModel {

    private final Context context;
    private final String text;

    public MmsPart(Context context, Uri uri, String contentType, String name, String text) {
        super(uri, contentType, name);
        this.context = context;
        this.text = text;
    }

    /** The text of a text or vCard part; read from the part's data when the row holds none. */
    public String getText() {
        // Text stored in the row wins; without a URI there is nothing else to read.
        if (text != null || uri == null) {
            return text;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads until the stream reports no more bytes; the data is decoded as UTF-8 whatever
            // charset the part was sent in.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * The part's image decoded no larger than needed for the given size (a power-of-two sample),
     * or null when it cannot be decoded. Decoded images are kept in the ImageCache.
     */
    public Bitmap getScaledBitmap(int width, int height) {
        // The key holds the size, so one image asked for at two sizes is cached twice.
        String key = uri + "@" + width + "x" + height;
        ImageCache cache = ImageCache.getInstance();
        Bitmap bitmap = cache != null ? cache.get(key) : null;
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The bounds pass reads only the dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        if (!decode(bounds)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample while the halved image still covers the request both ways. Example:
        // 4000×3000 for 1000×1000; a sample of 2 gives 2000×1500, while 4 would give only 750
        // high, so the bitmap is 2000×1500.
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        bitmap = decodeBitmap(options);
        if (bitmap != null && cache != null) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    /** The image scaled to fit a square of the given side, as JPEG; null when it cannot be read. */
    public byte[] getBytes(int maxDimension) {
        Bitmap bitmap = getScaledBitmap(maxDimension, maxDimension);
        if (bitmap == null) {
            return null;
        }
        // Only shrinks and never enlarges: a 2000×1500 bitmap with 1000 gives scale 0.5 and
        // 1000×750, while a 600×400 bitmap is kept as it is.
        float scale = Math.min(1f, (float) maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true) : bitmap;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 75, out);
        return out.toByteArray();
    }

    /** A frame of a video part, or null when none can be taken. */
    public Bitmap getThumbnail() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened, or a frame that cannot be taken, throws at runtime
            // and gives null.
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both success and failure, and its own errors are ignored.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
        }
    }

    private boolean decode(BitmapFactory.Options options) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
            // Only a positive width and height count as a readable image.
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    private Bitmap decodeBitmap(BitmapFactory.Options options) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
