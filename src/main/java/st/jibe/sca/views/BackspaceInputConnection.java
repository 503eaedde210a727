/*
 * Wraps an InputConnection and tells an optional listener about backspaces, while still passing
 * every call on to the wrapped target. Three calls count as a backspace: committing empty text at
 * cursor position 1, the key-up of a DEL key event, and deleting exactly one character before the
 * cursor and none after. The listener runs before the call is passed on, so it sees the text as it
 * was before the deletion.
 */
package st.jibe.sca.views;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * Exposes a backspace event on an InputConnection object.
 */
public class BackspaceInputConnection extends InputConnectionWrapper {
    public interface DeleteListener {
        void onDelete();
    }

    /**
     * Null until setDeleteListener is called; while null, fireDelete does nothing.
     */
    private DeleteListener deleteListener = null;

    /**
     * @param target The target InputConnection to which this wrapper dispatches calls.
     */
    public BackspaceInputConnection(InputConnection target) {
        // Passing true makes the wrapper mutable, so setTarget can replace its target later.
        super(target, true);
    }

    public final void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * An empty commit at cursor position 1 is treated as a backspace.
     */
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        boolean deleteMessage = "".equals(text) && newCursorPosition == 1;
        if (deleteMessage) {
            fireDelete();
        }
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Only ACTION_UP counts, so a full DEL press and release fires once, not once on each
        // edge.
        boolean deleteMessage = event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP;
        if (deleteMessage) {
            fireDelete();
        }
        return super.sendKeyEvent(event);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Only a one-character delete before the cursor counts; for example, (2, 0) or (1, 1) is
        // passed on without firing.
        boolean deleteMessage = beforeLength == 1 && afterLength == 0;
        if (deleteMessage) {
            fireDelete();
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    private void fireDelete() {
        if (deleteListener != null) {
            deleteListener.onDelete();
        }
    }
}
