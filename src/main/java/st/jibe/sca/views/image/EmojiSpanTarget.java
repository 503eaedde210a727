/*
 * Receives a Picasso bitmap for one emoji match and places it as an ImageSpan over that match's
 * character range in a Spannable. The Context and Spannable are held through weak references, so a
 * load that finishes after either has been collected does nothing. A failed load removes this
 * target from the caller's shared targets list. A loaded bitmap also removes it, but only while
 * both references are still alive.
 */
package st.jibe.sca.views.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.List;

import st.jibe.sca.icons.EmojiParser;
import st.jibe.sca.views.widget.DrawableBounds;

public final class EmojiSpanTarget implements Target {
    private static final String TAG = Target.class.getCanonicalName();

    EmojiParser.EmojiMatch emojiMatch;
    float scale;
    WeakReference<Context> contextRef;
    WeakReference<Spannable> spannableRef;
    List<Target> targets;
    double size;

    public EmojiSpanTarget(EmojiParser.EmojiMatch emojiMatch, Context context, Spannable spannable, List<Target> targets, double size) {
        this.emojiMatch = emojiMatch;
        contextRef = new WeakReference<>(context);
        spannableRef = new WeakReference<>(spannable);
        this.targets = targets;
        this.size = size;
    }

    @Override
    public final void onBitmapFailed(Drawable errorDrawable) {
        // No span is placed on failure; the target only leaves the list.
        targets.remove(this);
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        final Spannable spannable = spannableRef.get();
        final Context context = contextRef.get();
        // When either referent is gone, the method returns before removing this target from the
        // list.
        if (spannable == null || context == null) {
            return;
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        // A size of -1 keeps the bitmap's intrinsic width and height; any other value gives a
        // square of that size.
        DrawableBounds.applySize(bitmapDrawable, this.size);

        try {
            // The span range may no longer fit if the text changed while the image was loading.
            spannable.setSpan(
                    new ImageSpan(bitmapDrawable, ImageSpan.ALIGN_BOTTOM), emojiMatch.getStart(), emojiMatch.getEnd(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException ex) {
            Log.w(TAG, "Could not replace characters with emoji. String has been modified.", ex);
        }

        // Runs whether or not setSpan succeeded, so a stale range still takes the target out of
        // the list.
        targets.remove(this);
    }

    @Override
    public final void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
