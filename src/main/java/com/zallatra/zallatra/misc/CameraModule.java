/*
 * Creates a new CameraOld for the given activity on every get call and keeps only the latest one
 * in a static field.
 */
package com.zallatra.zallatra.misc;

import androidx.appcompat.app.AppCompatActivity;

public class CameraModule {

    private static CameraSupport camera;

    private static CameraModule ourInstance = new CameraModule();

    public static CameraSupport get(AppCompatActivity activity) {
        camera = new CameraOld(activity);
        return camera;
    }
}
