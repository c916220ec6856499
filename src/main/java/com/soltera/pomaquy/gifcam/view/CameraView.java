/*
 * Shows a live camera preview on its surface and passes preview frames to a callback supplied by
 * the caller. The caller stores the callback with setPreviewCallback, then hands over a Camera
 * through setCamera. Both setCamera and the surface callbacks bind the camera to the holder, start
 * the preview and attach the callback, so whichever of them happens second completes the hookup.
 * The view itself never opens or releases the camera.
 */
package com.soltera.pomaquy.gifcam.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 摄像机视图
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private Context context;
    private SurfaceHolder holder;
    private Camera.PreviewCallback previewCallback;
    private Camera camera;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        holder = getHolder();
        // Registering makes the surface lifecycle methods below run for this view's surface.
        holder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        try {
            this.camera.setPreviewDisplay(holder);
            this.camera.startPreview();
            // The callback field is read at this moment, so setPreviewCallback has to be called
            // before setCamera for frames to reach it; any exception from these calls is
            // swallowed.
            this.camera.setPreviewCallback(previewCallback);
        } catch (Exception e) {
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                camera.setPreviewCallback(previewCallback);

            } catch (IOException ioe) {
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if (this.holder.getSurface() == null || camera == null) {
            return;
        }

        try {
            // Preview is stopped before the display is rebound to the changed surface, then
            // restarted and the callback attached again.
            camera.stopPreview();
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
            camera.setPreviewCallback(previewCallback);
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
