/*
 * Camera backend for platforms before Gingerbread, which offer only the default camera and no
 * per-camera info.
 */
package com.soltera.pomaquy.gifcam.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class LegacyCameraBackend implements CameraHelper.CameraBackend {

    private final Context context;
    public LegacyCameraBackend(Context context) {
        this.context = context;
    }

    private boolean hasCameraFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public int getNumberOfCameras() {
        // One camera when the device declares the camera feature, otherwise none.
        return hasCameraFeature() ? 1 : 0;
    }

    @Override
    public Camera openCamera(int id) {
        // The id is ignored; Camera.open() opens the default camera.
        return Camera.open();
    }

    @Override
    public void fillCameraInfo(int id, CameraHelper.CameraInfoResult infoResult) {
        // Fixed values: a back-facing camera mounted at 90 degrees.
        infoResult.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        infoResult.orientation = 90;
    }
}
