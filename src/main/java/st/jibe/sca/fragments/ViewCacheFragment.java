/*
 * Keeps a fragment's root view in a SoftReference so subclasses can reuse it when the view is
 * recreated while memory allows. onDestroyView removes the cached view from its parent so it can
 * later be attached to a new container.
 */
package st.jibe.sca.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.SoftReference;

public class ViewCacheFragment extends BaseFragment {

    private SoftReference<View> viewCache;

    public ViewCacheFragment() {
        super();
    }

    protected final View getCachedView() {
        // Null when nothing was cached or the garbage collector has cleared the reference.
        return viewCache != null ? viewCache.get() : null;
    }

    protected final void cacheView(View view) {
        this.viewCache = new SoftReference<View>(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        View view;

        if (viewCache != null && (view = viewCache.get()) != null) {
            ViewParent parent;
            if ((parent = view.getParent()) != null) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }
}
