package st.jibe.sca.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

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

    /**
     * Lets the specified dialog be shown over other apps, when its host is paused or is a
     * service: its window becomes an overlay window. Showing it then needs the overlay
     * permission, which the callers check first.
     *
     * @param dialog the dialog to prepare
     */
    public static void prepare(final Dialog dialog) {
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }
}
