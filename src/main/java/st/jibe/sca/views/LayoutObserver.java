/*
 * Declares a callback that reports a layout's size and whether it is the first layout.
 */
package st.jibe.sca.views;

public interface LayoutObserver {
    public interface LayoutListener {
        void onLayoutChanged(int w, int h, boolean isFirst);
    }
}
