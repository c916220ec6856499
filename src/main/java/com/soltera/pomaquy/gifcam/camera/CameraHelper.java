/*
 * Chooses a camera backend by platform level and offers camera count, opening and preview
 * orientation through it. The constructor picks ModernCameraBackend from Gingerbread on and
 * LegacyCameraBackend below that. Every public method then goes through that one backend.
 * getDisplayOrientation combines the screen rotation with the facing and mounting angle the
 * backend reports, giving the angle to rotate the preview by.
 */
package com.soltera.pomaquy.gifcam.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

public class CameraHelper {

    private final CameraBackend backend;

    /**
     * Wraps the camera calls that differ by platform level. fillCameraInfo writes into a result
     * object the caller supplies instead of returning a new one.
     */
    public static interface CameraBackend {

        int getNumberOfCameras();

        Camera openCamera(int id);

        void fillCameraInfo(int id, CameraInfoResult infoResult);
    }

    public static class CameraInfoResult {

        public int facing;
        public int orientation;
    }

    public CameraHelper(Context context) {
        // Gingerbread is the level where Camera gained open and info calls that take a camera id.
        // The legacy backend needs the context to query the camera feature.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            backend = new ModernCameraBackend();
        } else {
            backend = new LegacyCameraBackend(context);
        }
    }

    public int getCameraCount() {
        return backend.getNumberOfCameras();
    }

    public int getDisplayOrientation(Activity activity, int cameraId) {
        int displayDegree = 0;
        // Maps the display rotation to degrees. ROTATION_0, or any other value, leaves 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                displayDegree = 90;
                break;
            case Surface.ROTATION_180:
                displayDegree = 180;
                break;
            case Surface.ROTATION_270:
                displayDegree = 270;
                break;
        }

        CameraInfoResult infoResult = new CameraInfoResult();
        getCameraInfo(cameraId, infoResult);

        int result;
        // The front camera adds the display rotation and the back camera subtracts it. The front
        // preview is mirrored, so its sum is turned back: front 270 + display 0 gives 90, front
        // 270 + display 90 gives 0, and back (90 - 270 + 360) % 360 gives 180.
        if (infoResult.facing  == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (infoResult.orientation + displayDegree) % 360;
            result = (360 - result) % 360;
        } else {
            result = (infoResult.orientation - displayDegree + 360) % 360;
        }
        return result;
    }

    public Camera openCamera(int id) {
        return backend.openCamera(id);
    }

    public void getCameraInfo(int cameraId, CameraInfoResult infoResult) {
        backend.fillCameraInfo(cameraId, infoResult);
    }
}
