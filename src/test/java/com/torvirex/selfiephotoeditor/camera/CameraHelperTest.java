/*
 * Checks CameraHelper.getCameraDisplayOrientation for a back and a front camera at two display
 * rotations. The expected values fit (orientation - display + 360) % 360 for the back camera and,
 * for the front, (360 - (orientation + display) % 360) % 360, which mirrors the turn.
 */
package com.torvirex.selfiephotoeditor.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.torvirex.selfiephotoeditor.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @Test
    public void displayOrientationFollowsTheDisplayAndMirrorsTheFrontCamera() {
        Phone.setUp();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        // Replaces camera 1's 270 from Phone.setUp with 90, so both cameras share 90 and differ
        // only in facing.
        ShadowCamera.addCameraInfo(1, front);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraHelper helper = new CameraHelper(activity);

        assertEquals(90, helper.getCameraDisplayOrientation(activity, 0));
        assertEquals(270, helper.getCameraDisplayOrientation(activity, 1));
        // ROTATION_270 is a 270 degree display turn: back (90 - 270 + 360) % 360 = 180, front (360
        // - 0) % 360 = 0.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(180, helper.getCameraDisplayOrientation(activity, 0));
        assertEquals(0, helper.getCameraDisplayOrientation(activity, 1));
    }
}
