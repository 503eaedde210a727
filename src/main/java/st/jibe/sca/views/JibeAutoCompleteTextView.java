/*
 * Wraps the input connection that the framework creates in a BackspaceInputConnection. Its delete
 * callback goes to whichever listener is set at the moment of the delete. A new wrapper is made
 * each time the keyboard asks for a connection, but the listener lives on the view. Setting the
 * listener after the connection exists therefore still takes effect.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that reports a soft keyboard backspace through the input connection, as
 * {@link JibeEditText} does.
 */
public class JibeAutoCompleteTextView extends AutoCompleteTextView {

    private BackspaceInputConnection.DeleteListener deleteListener;

    public JibeAutoCompleteTextView(Context context) {
        super(context);
    }

    public JibeAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JibeAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setOnBackspacePressedListener(BackspaceInputConnection.DeleteListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        // When the framework gives no connection, null is returned as is, since there is nothing
        // to wrap.
        if (target == null) {
            return null;
        }

        BackspaceInputConnection connection = new BackspaceInputConnection(target);
        // The inner listener reads the field on each delete instead of capturing it, so a later
        // setOnBackspacePressedListener, or a null, still applies.
        connection.setDeleteListener(new BackspaceInputConnection.DeleteListener() {
            @Override
            public void onDelete() {
                if (deleteListener != null) {
                    deleteListener.onDelete();
                }
            }
        });
        return connection;
    }
}
