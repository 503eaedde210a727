/*
 * Stand-in for org.miscwidgets.widget.Panel of the android-misc-widgets library, which no registry
 * serves: a small working sliding panel. Its first child is the handle and the other children are
 * the content, shown only while the panel is open; a tap on the handle opens or closes it. The
 * member names are the ones the app calls (the app's copy of the library was obfuscated): a()
 * tells whether the panel is open, a(open, animate) opens or closes it, and the listener a_2
 * hears a() when the panel has closed, c() when it starts to open and b() when it is open. There
 * is no slide animation on this host, so a change always completes at once.
 */
package org.miscwidgets.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class Panel extends LinearLayout {

    /**
     * Hears the panel open and close.
     */
    public interface a_2 {
        /** The panel has closed. */
        void a();

        /** The panel is open. */
        void b();

        /** The panel starts to open. */
        void c();
    }

    private boolean open = true;
    private a_2 listener;

    public Panel(Context context) {
        super(context);
    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The handle is simply the first child and every later child is content. The library's
        // Panel finds its handle and content through its handle and content attributes, and throws
        // when either view is missing.
        if (getChildCount() > 0) {
            getChildAt(0).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    a(!open, true);
                }
            });
        }
        showContent(open);
    }

    public void setOnPanelListener(a_2 listener) {
        this.listener = listener;
    }

    /**
     * Whether the panel is open.
     */
    public boolean a() {
        return open;
    }

    /**
     * Opens or closes the panel. The listener hears only a real change; animate is accepted for
     * the callers, but the change is immediate.
     */
    public void a(boolean open, boolean animate) {
        if (this.open == open) {
            return;
        }
        this.open = open;
        if (open && listener != null) {
            listener.c();
        }
        showContent(open);
        if (listener != null) {
            if (open) {
                listener.b();
            } else {
                listener.a();
            }
        }
    }

    private void showContent(boolean show) {
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
