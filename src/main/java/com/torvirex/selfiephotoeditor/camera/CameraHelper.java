/*
 * Wraps the static android.hardware.Camera calls: it counts and opens cameras and copies a
 * camera's facing and sensor orientation into a reusable CameraInfo2. From that copy it answers
 * whether a side exists and works out the rotation that turns the picture upright for the current
 * display.
 */
package com.torvirex.selfiephotoeditor.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

public class CameraHelper {

    /**
     * Nothing is kept, so the context argument is ignored.
     */
    public CameraHelper(Context context) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        // Camera.open throws a RuntimeException when the camera is in use or cannot be reached,
        // and the caller must release the Camera it gets back.
        return Camera.open(id);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasCamera(int facing) {
        CameraInfo2 info = new CameraInfo2();
        // The count is read again on each pass, and with no cameras the loop never runs and the
        // answer is false.
        for (int id = 0; id < getNumberOfCameras(); id++) {
            getCameraInfo(id, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /**
     * The degrees that turn the camera's picture upright on the activity's display, as in the
     * documentation of Camera.setDisplayOrientation; the front camera's result is mirrored.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, a front camera at orientation 270 on a display turned 90 gives (270 +
            // 90) % 360 = 0, then (360 - 0) % 360 = 0; the outer % turns 360 back into 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Adding 360 keeps the value from going negative before the %, e.g. orientation 90 with
        // rotation 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * A plain holder that getCameraInfo fills in so callers can reuse one object; facing holds the
     * Camera.CameraInfo facing constants.
     */
    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
