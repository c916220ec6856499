/*
 * Camera backend that passes each call straight to the static Camera methods that take a camera
 * id, available from Gingerbread.
 */
package com.soltera.pomaquy.gifcam.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ModernCameraBackend implements CameraHelper.CameraBackend {

    @Override
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    @Override
    public void fillCameraInfo(int id, CameraHelper.CameraInfoResult infoResult) {
        // Camera.getCameraInfo fills a platform CameraInfo, and its facing and orientation are
        // copied into the shared result type.
        Camera.CameraInfo systemInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(id, systemInfo);
        infoResult.facing = systemInfo.facing;
        infoResult.orientation = systemInfo.orientation;
    }
}
