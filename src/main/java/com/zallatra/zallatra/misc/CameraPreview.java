package com.zallatra.zallatra.misc;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface showing the camera preview. CameraOld starts, stops and releases the camera itself;
 * this view binds the camera to its surface and, while isPreview is set, restarts the preview with
 * the frame callback whenever the surface changes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private String LOG_TAG = getClass().getCanonicalName();
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private boolean isPreview;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, boolean isPreview) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.isPreview = isPreview;
        getHolder().addCallback(this);
    }

    /**
     * Only a flag: CameraOld may already have released the camera when it passes false.
     */
    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setPreviewDisplay: " + e.getLocalizedMessage());
        }
    }

    /**
     * Always called after surfaceCreated, so the preview starts here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (!isPreview || holder.getSurface() == null) {
            return;
        }
        try {
            camera.stopPreview();
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(LOG_TAG, "startPreview: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
