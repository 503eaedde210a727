package st.jibe.sca.views;

import android.view.View;

/**
 * Forwards onLayout to the listener on the first call after a listener is set and then only for
 * changed layouts.
 */
public final class FirstLayoutNotifier implements LayoutObserver {
	private LayoutObserver.LayoutListener listener;
	private boolean isFirst;
	private View view;

	public FirstLayoutNotifier(View view) {
		this.view = view;
		this.isFirst = true;
	}

	public final void setListener(LayoutObserver.LayoutListener listener) {
		this.listener = listener;
	}

	// notifies the listener on the first layout and on every changed one
	public final void onLayout(boolean changed, int w, int h) {
		if (listener != null && (isFirst || changed)) {
			listener.onLayoutChanged(w, h, isFirst);
			// Cleared only once a listener was notified, so a listener set late still gets isFirst
			// true.
			isFirst = false;
		}
	}
}
