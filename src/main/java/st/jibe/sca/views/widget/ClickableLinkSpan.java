/*
 * ClickableSpan that carries a URL and hands it, along with the clicked view, to a listener set
 * through setListener; with no listener set, a click does nothing.
 */
package st.jibe.sca.views.widget;

import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableLinkSpan extends ClickableSpan {
    private final String url;
    private LinkClickListener listener;

    public ClickableLinkSpan(String url) {
        this.url = url;
    }

    public final void setListener(LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget, url);
        }
    }

    public interface LinkClickListener {
        void onClick(View widget, String url);

    }
}
