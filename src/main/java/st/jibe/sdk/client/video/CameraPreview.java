/*
 * Holds a SurfaceView for camera preview, sets its holder to RGBA_8888 pixels, and tracks an
 * active flag.
 */
package st.jibe.sdk.client.video;

import android.graphics.PixelFormat;
import android.view.SurfaceView;

public final class CameraPreview {

    private SurfaceView surfaceView;
    private boolean active = false;
    private PreviewListener listener;

    public CameraPreview(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        this.surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public boolean isActive() {
        return active;
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is told only on the change from inactive to active; deactivate just clears the
     * flag, so a later activate notifies again.
     */
    public void activate() {
        if (!active) {
            active = true;

            if (listener != null) {
                listener.getSelectedIds();
            }
        }
    }

    public void deactivate() {
        active = false;
    }

    public interface PreviewListener {
        void getSelectedIds();
    }
}
