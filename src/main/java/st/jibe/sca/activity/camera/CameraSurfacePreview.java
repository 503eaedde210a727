/*
 * Shows a live camera preview on a SurfaceView. The constructor registers this view as the
 * callback of its own surface holder, so the surface lifecycle drives the camera. When the surface
 * is created, the preview is attached and started; when its size or format changes, the preview is
 * stopped and restarted on the same holder. The camera comes from the caller, and this class does
 * not release it.
 */
package st.jibe.sca.activity.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class CameraSurfacePreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraSurfacePreview.class.getCanonicalName();

    private Camera camera;
    private SurfaceHolder holder;

    public CameraSurfacePreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            String message = "Error setting camera preview: " + e.getMessage();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (this.holder.getSurface() == null) {
            return;
        }

        try {
            // The preview must be stopped before its display changes. The error is ignored because
            // the preview may not be running yet.
            camera.stopPreview();
        } catch (Exception e) {

        }

        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();

        } catch (Exception e) {
            String message = "Error starting camera preview: " + e.getMessage();
        }
    }
}
