package st.jibe.sca.util.image.download;

import android.content.Context;

/**
 * Downloads an image to share.
 */
public class DreamCallback extends NativeResource {

    public DreamCallback(Context context, DownloadListener listener) {
        super(context, listener);
    }

    @Override
    protected String getDefaultMimeType() {
        return "image/jpeg";
    }
}
