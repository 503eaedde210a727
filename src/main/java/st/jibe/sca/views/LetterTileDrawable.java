/*
 * Draws a placeholder tile. The constructor picks the background from one of two palettes by the
 * id and works out the letters once. draw fills the bounds and centres those letters at a size
 * scaled to the tile's shorter side. Contact types get one initial, group types up to two.
 * toBitmap reuses draw on an off-screen bitmap, and setAlpha and setColorFilter change both paints
 * together.
 */
package st.jibe.sca.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * The picture used when a contact or a group has no photo: a square in a colour picked by the id,
 * with the first letter of the name on it. Group tiles show the initials of the first two words.
 * Joyn tiles take their colour from a separate palette, so joyn contacts and groups stand out.
 */
public final class LetterTileDrawable extends android.graphics.drawable.Drawable {

    /**
     * The JOYN types select JOYN_COLORS and the group types select two initials; the two traits
     * are independent of each other.
     */
    public enum TileType {
        CONTACT,
        JOYN_CONTACT,
        MMS_GROUP,
        JOYN_GROUP
    }

    private static final int[] COLORS = {
            0xFFDB4437, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF0F9D58,
            0xFF689F38, 0xFFFF5722, 0xFF795548, 0xFF607D8B, 0xFFF4B400, 0xFF00897B
    };

    private static final int[] JOYN_COLORS = {
            0xFF1565C0, 0xFF1E88E5, 0xFF0277BD, 0xFF039BE5, 0xFF00838F, 0xFF0097A7
    };

    /** Shown when the name has no letter or digit to use. */
    private static final String DEFAULT_LETTER = "#";

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    /**
     * Fixed at construction and never empty, since initials falls back to DEFAULT_LETTER.
     */
    private final String letters;

    public LetterTileDrawable(TileType type, String name, long id) {
        boolean joyn = type == TileType.JOYN_CONTACT || type == TileType.JOYN_GROUP;
        boolean group = type == TileType.MMS_GROUP || type == TileType.JOYN_GROUP;
        backgroundPaint.setColor(pickColor(joyn ? JOYN_COLORS : COLORS, id));
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
        letters = group ? initials(name, 2) : initials(name, 1);
    }

    private static int pickColor(int[] palette, long id) {
        // Java's % keeps the sign of id, so a plain id % length can be negative. Adding the length
        // and taking the remainder again maps it into range. With 12 colours, id -5 gives -5, then
        // 7, so index 7; id 29 gives 5, then 17, then 5. The same id always gets the same colour.
        int index = (int) ((id % palette.length + palette.length) % palette.length);
        return palette[index];
    }

    /**
     * The first letter or digit of each of the first count words, upper-cased.
     */
    static String initials(String name, int count) {
        StringBuilder result = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            boolean wordStart = true;
            // Walks by code point and stops once count characters are collected. A word whose
            // first characters aren't letters or digits keeps wordStart set, so "(bob" gives "B".
            // With count 2, "  anna  maria lee" gives "AM". result.length() counts UTF-16 units,
            // so one letter outside the basic plane fills a count of 2 by itself.
            for (int i = 0; i < name.length() && result.length() < count; ) {
                int codePoint = name.codePointAt(i);
                if (Character.isWhitespace(codePoint)) {
                    wordStart = true;
                } else if (wordStart && Character.isLetterOrDigit(codePoint)) {
                    // The code point is upper-cased and then turned back into chars, so a
                    // supplementary letter is appended as its full surrogate pair.
                    result.append(new String(Character.toChars(Character.toUpperCase(codePoint))));
                    wordStart = false;
                }
                i += Character.charCount(codePoint);
            }
        }
        // A null or empty name, or one where no word starts with a letter or digit, gives "#".
        return result.length() == 0 ? DEFAULT_LETTER : result.toString();
    }

    final String getLetters() {
        return letters;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        canvas.drawRect(bounds, backgroundPaint);

        // The shorter side keeps the text inside non-square bounds. For 100 by 80 the side is 80,
        // so one letter is drawn at 48 pixels and two letters at 32.
        int side = Math.min(bounds.width(), bounds.height());
        // Two initials take a smaller font than one, so both fit the tile.
        textPaint.setTextSize(side * (letters.length() > 1 ? 0.4f : 0.6f));
        textPaint.getTextBounds(letters, 0, letters.length(), textBounds);
        // textBounds is measured relative to the baseline. Subtracting its centre puts the glyphs'
        // visual centre, not the baseline, on the tile's centre.
        canvas.drawText(letters, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
    }

    /**
     * Draws the tile into a new bitmap of the given size, for places that take a bitmap such as
     * notifications.
     */
    public Bitmap toBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable's own bounds are saved and put back, so rendering a bitmap does not move
        // where it draws in a view.
        Rect oldBounds = copyBounds();
        setBounds(0, 0, width, height);
        draw(canvas);
        setBounds(oldBounds);
        return bitmap;
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
