/*
 * Defines the camera operations that CameraModule hands out, plus single-method listener
 * interfaces for init completion, errors and preview frames. In CameraOld the order of calls is
 * open, then the setters, then init; after that, pause, resume and release manage the preview.
 */
package com.zallatra.zallatra.misc;

import android.widget.FrameLayout;

public interface CameraSupport {
    void init();

    void setOnPreviewCallBack(FrameLayout previewLayout, CameraSupport.OnPreviewCallBack onPreviewCallBack);

    void pausePreview();

    void releaseCamera();

    void resumePreview();

    CameraSupport open(int cameraBackId);

    void setOnCameraInitListener(OnCameraInit onCameraInit);

    int getMinExposureCompensation();

    int getMaxExposureCompensation();

    void setExposureCompensation(int exposureCompensation);

    int getExposureCompensation();

    boolean isLightOn();

    boolean turnLight(boolean b);

    interface OnCameraInit {
        void onCameraInit();
    }

    interface OnCameraError {
        void onCameraError();
    }

    interface OnPreviewCallBack {
        void onPreview(byte[] data, int width, int height);
    }

}
