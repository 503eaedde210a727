/*
 * Adds a paste hook to JibeEditText. onTextContextMenuItem lets the framework handle the menu item
 * first. For a paste or a plain-text paste, it then calls the one registered OnTextPastedListener.
 * The backspace reporting inherited from JibeEditText works unchanged.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The composer's text field; it tells its owner when text was pasted in, so emoticons in the
 * pasted text can be turned into images.
 */
public class ChatEditText extends JibeEditText {

    public interface OnTextPastedListener {
        void onTextPasted();
    }

    private OnTextPastedListener textPastedListener;

    public ChatEditText(Context context) {
        super(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener. Passing null turns the notification off, because the paste
     * path checks for null.
     */
    public final void setOnTextPastedListener(OnTextPastedListener listener) {
        this.textPastedListener = listener;
    }

    /**
     * The framework's handled flag is returned unchanged, so the listener has no say in whether
     * the item counts as handled.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean handled = super.onTextContextMenuItem(id);
        // Told after the paste, so the listener reads the text with the pasted part in it.
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && textPastedListener != null) {
            textPastedListener.onTextPasted();
        }
        return handled;
    }
}
