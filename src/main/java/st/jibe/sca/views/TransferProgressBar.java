/*
 * A ProgressBar whose drawing is wrapped in a canvas save and restore, so any canvas state the
 * base drawing changes is undone before the canvas is used elsewhere.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TransferProgressBar extends ProgressBar {
    public static final String CLASS_NAME = TransferProgressBar.class.getCanonicalName();

    public TransferProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TransferProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferProgressBar(Context context) {
        super(context);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Every save is paired with the restore after super.onDraw, which keeps the canvas save
        // stack balanced.
        canvas.save();   

        super.onDraw(canvas);

        canvas.restore();
    }
}
