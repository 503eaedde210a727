/*
 * Wraps each new input connection in a BackspaceInputConnection, so a soft keyboard delete reaches
 * the view's BackspacePressedListener. The listener is called through its method
 * onEditTextFocused, with this field as the argument. ChatEditText extends this class.
 * JibeAutoCompleteTextView repeats the same wrapping but calls a plain DeleteListener that takes
 * no argument.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * An EditText that reports a backspace from the soft keyboard, which keyboards deliver through the
 * input connection rather than as key events.
 */
public class JibeEditText extends EditText {

    /**
     * Told when backspace is pressed in the field, before the keyboard's deletion is applied, so
     * an empty text means the field was already empty.
     */
    public interface BackspacePressedListener {
        /**
         * Receives the field the delete came from, so one listener can serve several fields.
         */
        void onEditTextFocused(JibeEditText editText);
    }

    private BackspacePressedListener backspaceListener;

    public JibeEditText(Context context) {
        super(context);
    }

    public JibeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JibeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Holds one listener; a new one replaces the old, and null stops the reports.
     */
    public final void setOnBackspacePressedListener(BackspacePressedListener listener) {
        this.backspaceListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        if (target == null) {
            return null;
        }

        BackspaceInputConnection connection = new BackspaceInputConnection(target);
        // The field is read at delete time, so the listener may be set or cleared after the
        // keyboard has connected.
        connection.setDeleteListener(new BackspaceInputConnection.DeleteListener() {
            @Override
            public void onDelete() {
                if (backspaceListener != null) {
                    backspaceListener.onEditTextFocused(JibeEditText.this);
                }
            }
        });
        return connection;
    }
}
