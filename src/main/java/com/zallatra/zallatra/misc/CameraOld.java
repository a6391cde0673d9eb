/*
 * Wraps the legacy android.hardware.Camera API behind CameraSupport. A caller picks a camera id
 * with open, sets the preview layout, listeners and frame callback, then calls init. init checks
 * the camera permission and then either asks for it, reports an error, or opens the device and
 * starts the preview, after which the init listener fires. Preview frames arrive through
 * camPreviewCb and are passed on with their width and height. pausePreview and resumePreview stop
 * and restart the same open camera and keep the remembered exposure and flash state, while
 * releaseCamera frees the device and removes the preview view so that a later init can open it
 * again.
 */
package com.zallatra.zallatra.misc;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallatra.zallatra.R;

public class CameraOld implements CameraSupport , ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code that picks out this class's own permission result in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 39321;

    private String            LOG_TAG = getClass().getCanonicalName();
    private Context           context;
    private OnCameraInit      onCameraInitListener;
    /**
     * Id passed to Camera.open; set by open and read only when onInit actually opens the device.
     */
    private int               cameraId;
    private FrameLayout       previewLayout;
    private Camera            camera;
    /**
     * Last exposure value applied while a camera was open; it stays null until the first
     * successful setExposureCompensation, which tells resumePreview there is nothing to reapply.
     */
    private Integer           exposureCompensation;
    private CameraPreview     cameraPreview;
    /**
     * Flash state remembered across pause and resume; resumePreview reapplies it, so a false value
     * here switches the torch off on each resume.
     */
    private boolean           isLightOn = false;
    private OnPreviewCallBack onPreviewCallBack;
    private AppCompatActivity activity;
    private OnCameraError onCameraErrorListener;

    public CameraOld(AppCompatActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    /**
     * Reads the current preview size on every frame and hands the raw frame bytes, with that width
     * and height, to the registered callback; frames are dropped when no callback is set.
     */
    Camera.PreviewCallback camPreviewCb = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Size    previewSize       = camera.getParameters().getPreviewSize();
            if (onPreviewCallBack != null) {
                onPreviewCallBack.onPreview(data, previewSize.width, previewSize.height);
            }
        }
    };

    @Override
    public CameraSupport open(int cameraId) {
        this.cameraId = cameraId;
        return this;
    }

    /**
     * Call this after open, setOnPreviewCallBack and the listener setters, because when permission
     * is already granted the camera is opened and the listeners fire within this call.
     */
    public void init() {
        requestCamera();
    }

    @Override
    public void setOnCameraInitListener(OnCameraInit onCameraInitListener) {
        this.onCameraInitListener = onCameraInitListener;
    }

    /**
     * The preview view is added to the layout given here; without a layout, resumePreview does
     * nothing and no frames are delivered.
     */
    public void setOnPreviewCallBack(FrameLayout previewLayout, OnPreviewCallBack onPreviewCallBack) {
        this.previewLayout = previewLayout;
        this.onPreviewCallBack = onPreviewCallBack;
    }

    public void setOnCameraErrorListener(OnCameraError onCameraErrorListener) {
        this.onCameraErrorListener = onCameraErrorListener;
    }

    /**
     * When no device is open, this opens one and then calls itself once, so the second pass takes
     * the else branch and starts the preview.
     */
    private void onInit() {
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
                // Reading the parameters right after opening makes an unusable device fail here,
                // inside the try, rather than later.
                camera.getParameters();
                // Because this recursive call sits inside the try, an exception thrown by
                // resumePreview or by the init listener also ends up in onError.
                onInit();
            } catch (Exception ex) {
                onError();
            }
        } else {
            resumePreview();
            if (onCameraInitListener != null) {
                onCameraInitListener.onCameraInit();
            }
        }
    }

    /**
     * preview가 없으면 생성하고, 있으면 다시 재생한다.
     * 저장된 노출 보정 값과 플래시 상태를 다시 적용한다.
     */
    public void resumePreview() {
        // The preview view is created only when a layout is set, which is why releaseCamera can
        // remove it from previewLayout without a null check.
        if (previewLayout != null && camera != null) {
            if (cameraPreview == null) {
                cameraPreview = new CameraPreview(activity, camera, camPreviewCb, true);
                previewLayout.addView(cameraPreview);
            } else {
                cameraPreview.setIsPreview(true);
            }

            // The callback is set again here because pausePreview clears it.
            camera.setPreviewCallback(camPreviewCb);
            camera.startPreview();

            if (exposureCompensation != null) {
                setExposureCompensation(exposureCompensation);
            }

            turnLight(isLightOn);
        }
    }

    public int getMinExposureCompensation() {
        // Each of these getters reads the live device parameters and returns 0 when no camera is
        // open, so a 0 does not by itself tell a closed camera from a real value.
        return camera != null ? camera.getParameters().getMinExposureCompensation() : 0;
    }

    public int getMaxExposureCompensation() {
        return camera != null ? camera.getParameters().getMaxExposureCompensation() : 0;
    }

    public int getExposureCompensation() {
        return camera != null ? camera.getParameters().getExposureCompensation() : 0;
    }

    /**
     * Callers should keep the value between the min and max getters; with no camera open the call
     * does nothing and the value is not remembered.
     */
    public void setExposureCompensation(int exposureCompensation) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setExposureCompensation(exposureCompensation);
            camera.setParameters(parameters);
            this.exposureCompensation = exposureCompensation;
        }
    }

    /**
     * Keeps the camera open and the preview view in the layout, so resumePreview can restart
     * without reopening the device.
     */
    public void pausePreview() {
        if (camera != null) {
            if (cameraPreview != null) {
                cameraPreview.setIsPreview(false);
            }

            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void releaseCamera() {
        // The callback is cleared before release so that no frame is delivered for a released
        // camera; with no camera open nothing happens, and the view is not removed either.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;

            if (cameraPreview != null) {
                cameraPreview.setIsPreview(false);
                previewLayout.removeView(cameraPreview);
                cameraPreview = null;
            }
        }
    }

    private void onError() {
        // a camera opened before the failure is released, so it is not left locked
        releaseCamera();
        // The settings dialog is shown on every error path, including a failed Camera.open after
        // permission was granted.
        showCameraPermission();
        if (onCameraErrorListener != null) {
            onCameraErrorListener.onCameraError();
        }
    }

    /**
     * turn the flash light of the device on or off
     */
    public boolean turnLight(boolean isLightOn) {
        // Returns true whenever a camera is open, without checking which flash modes the device
        // supports; with no camera it returns false and the remembered state stays unchanged.
        boolean isSucceed = false;

        if (camera != null) {
            isSucceed = true;

            Camera.Parameters parameters = camera.getParameters();
            if (isLightOn) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }

            this.isLightOn = isLightOn;
        }

        return isSucceed;
    }

    public boolean isLightOn() {
        // Reads the flash mode from the device instead of the remembered field, so it returns
        // false while no camera is open, even if resumePreview will later turn the torch on.
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    /**
     * Alert user to access camera
     */
    private void showCameraPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(context.getString(R.string.dialog_warning));
        builder.setMessage(R.string.camera_request_message);
        builder.setPositiveButton(context.getString(R.string.qr_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Opens the system app details screen for this app's package, where the user can
                // grant the camera permission.
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.zallatra.zallatra")));
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /* 카메라 권한 체크 및 권한 요청 */
    private void requestCamera() {
        // There are three outcomes: if the permission is held, the camera opens now; if it was
        // denied before, control goes straight to onError and its settings dialog; otherwise the
        // system prompt appears and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //camera 사용 허가 받는 부분
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                //이전에 권한이 거부된 경우, 설정에서 권한을 켜도록 알림을 주는 부분
                onError();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            onInit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The system delivers the result to the activity, so this runs only when the activity
        // passes it on; other request codes are ignored, and an empty result array counts as a
        // denial.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onInit();
            } else {
                onError();
            }
        }
    }

}
