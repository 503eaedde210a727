/*
 * Makes the view's context menu carry the view itself. getContextMenuInfo returns an
 * ImageContextMenuInfo holding this. The framework hands that object to the menu callbacks as
 * their menu info.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.ImageView;

/**
 * An ImageView whose context menu info names the view itself, so a menu item can tell which
 * preview it was opened on.
 */
public class ExtendedImageView extends ImageView {

    public static final class ImageContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final ImageView target;

        public ImageContextMenuInfo(ImageView target) {
            this.target = target;
        }
    }

    public ExtendedImageView(Context context) {
        super(context);
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // A new info is made each time a menu is built. A menu handler casts the info to
        // ImageContextMenuInfo to reach target.
        return new ImageContextMenuInfo(this);
    }
}
