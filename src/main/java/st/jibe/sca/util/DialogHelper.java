package st.jibe.sca.util;

import android.content.DialogInterface;

public final class DialogHelper {
	
    /**
     * Dismisses the specified dialog safely, a no-op if the specified dialog is null or if the dialog is detached from a window.
     * 
     * @param dialog the dialog to dismiss
     */
	public static void dismissSafely(final DialogInterface dialog) {
        if (dialog != null) {
            try {
                // Dismissing a dialog whose window has gone throws IllegalArgumentException.
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // Exception is thrown when the dialog is detached from a window.
            }
        }
    }
	
	/**
     * Cancels the specified dialog safely, a no-op if the specified dialog is null or if the dialog is detached from a window.
     * 
     * @param dialog the dialog to cancel
     */
    public static void cancelSafely(final DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.cancel();
            } catch (IllegalArgumentException e) {
                // Exception is thrown when the dialog is detached from a window.
            }
        }
    }
}
