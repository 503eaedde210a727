package st.jibe.sca.util.image.download;

import android.content.Context;

/**
 * Downloads a video to share.
 */
public class DefaultDreamCallback extends NativeResource {

    public DefaultDreamCallback(Context context, DownloadListener listener) {
        super(context, listener);
    }

    @Override
    protected String getDefaultMimeType() {
        return "video/mp4";
    }
}
