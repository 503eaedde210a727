/*
 * Builds the cursor loader for a gallery query from state that a provider supplies. On each loader
 * creation it reads the accepted media types and selected IDs, then picks the matching image,
 * video or combined media query. Subclasses supply the remaining loader callbacks. The context and
 * provider are held weakly, so these callbacks do not keep either of them alive.
 */
package st.jibe.sca.activity.capture;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.lang.ref.WeakReference;
import java.util.Set;

import st.jibe.sca.activity.GalleryActivity;
import st.jibe.sca.activity.media.MediaQueries;

public abstract class QueryLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    /** Weak references to activity objects. */
    private final WeakReference<Context> contextRef;
    private final WeakReference<StateProvider> listenerRef;

    /**
     * Provides state information required to build a query.
     */
    public static interface StateProvider {
        /**
         * Get the set of currently selected IDs.
         *
         * @return Set of selected IDs.
         */
        public Set<Long> getSelectedIds();

        /**
         * Get the accepted media type.
         *
         * @return Accepted media type.
         */
        public int getAcceptedMediaTypes2();
    }

    /**
     * Create a new callbacks with the required base references.
     *
     */
    public QueryLoaderCallbacks(Context context, StateProvider listener) {
        // The loader manager may outlive the activity, so weak references are used. Once either
        // referent is collected, onCreateLoader returns null.
        contextRef = new WeakReference<Context>(context);
        listenerRef = new WeakReference<StateProvider>(listener);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        Context context = contextRef.get();
        StateProvider listener = listenerRef.get();
        if (context != null && listener != null) {
            int acceptedMediaTypes = listener.getAcceptedMediaTypes2();
            Set<Long> selectedIds = listener.getSelectedIds();
            final int imageAndVideo = GalleryActivity.State.ACCEPTED_MEDIA_TYPE_IMAGE
                    | GalleryActivity.State.ACCEPTED_MEDIA_TYPE_VIDEO;
            // The comparison is exact. A mask holding both flags picks the combined query, a
            // single flag picks its own query, and any other mask, including zero, leaves the
            // loader null.
            if (acceptedMediaTypes == imageAndVideo) {
                loader = MediaQueries.queryImagesAndVideos(context, selectedIds);
            } else if (acceptedMediaTypes == GalleryActivity.State.ACCEPTED_MEDIA_TYPE_IMAGE) {
                loader = MediaQueries.queryImages(context, selectedIds);
            } else if (acceptedMediaTypes == GalleryActivity.State.ACCEPTED_MEDIA_TYPE_VIDEO) {
                loader = MediaQueries.queryVideos(context, selectedIds);
            }
        }
        return loader;
    }
}
