/*
 * Robolectric tests that start MainActivity through the manifest launcher intent and check which
 * camera opens, the filter thumbnail strip, the timer countdown, the aspect flag, permission
 * requests and back handling. launch grants chosen permissions and sets the activity up, and
 * idleFor and runFor move the main looper clock so timed steps can be checked partway through.
 * Private state such as the camera wrapper and the GPUImage is read by reflection. Captured shots
 * are checked through the next started Preview intent and its extras.
 */
package com.torvirex.selfiephotoeditor;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvirex.selfiephotoeditor.gpufilters.GPUImageFilterToolsTest;
import com.torvirex.selfiephotoeditor.phone.Phone;
import com.torvirex.selfiephotoeditor.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the test application, and its shadow receives the permission grants and denials.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.setUp();
        // A new process starts with the front camera.
        ReflectionHelpers.setStaticField(MainActivity.class, "cameraSide", 0);
    }

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    private ActivityController<MainActivity> launch(String... granted) {
        // Only the listed permissions are granted, so with none the activity asks for the camera,
        // as the first test expects.
        shadowOf(app).grantPermissions(granted);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry no longer points at MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume until it is visible, and
        // idleFor(0) then runs the tasks already due.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idleFor(0);
        return controller;
    }

    private static void idleFor(long millis) {
        // Moves the main looper clock forward by millis and runs every task due by then, so 0 runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper's tasks, frame by frame, until the clock is millis further on. */
    private static void runFor(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        // A next-task time of 0 means the queue is empty. Running tasks one at a time lets a task
        // posted by an earlier one inside the window run too, while tasks after end stay queued
        // for later checks.
        while (looper.getNextScheduledTaskTime().toMillis() > 0 && looper.getNextScheduledTaskTime().toMillis() <= end) {
            looper.runOneTask();
        }
    }

    private static Camera camera(MainActivity activity) {
        // mCamera is the activity's camera wrapper, and its mCameraInstance is the android Camera.
        // Reading it at each call picks up a camera that was reopened.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCameraInstance");
    }

    private static GPUImageFilter liveFilter(MainActivity activity) {
        GPUImage gpuImage = ReflectionHelpers.getField(activity, "mGPUImage");
        // This is the filter currently set on the GPUImage, the one the preview is drawn with.
        return ReflectionHelpers.getField(gpuImage, "filter");
    }

    private static Class<?> filterClass(int position) {
        // The check compares classes because every position builds a new object each time.
        return GPUImageFilterToolsTest.filter(position).getClass();
    }

    private void assertOnlyHighlighted(MainActivity activity, int position) {
        // Thumbnails are found by their position used as a view id, and once a choice has been
        // made each one must have a colour background or the cast fails.
        int highlight = app.getResources().getColor(R.color.capture);
        for (int j = 0; j < 31; j++) {
            int color = ((ColorDrawable) activity.findViewById(j).getBackground()).getColor();
            assertEquals("thumbnail " + j, j == position, color == highlight);
        }
    }

    /** Taps capture with no timer and lets the camera focus: the Preview intent, if one starts. */
    private Intent captureNow(MainActivity activity) {
        activity.findViewById(R.id.button_capture).performClick();
        idleFor(0);
        Camera camera = camera(activity);
        // The shot waits for a focus result, and reporting success lets it go ahead, so the intent
        // is read only after this.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Returns null when nothing has started, and each call removes the intent it returns.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startAsksForTheCameraAndFinishesWhenItIsDenied() {
        MainActivity activity = launch().get();
        // With nothing granted, the camera is the first and only permission requested.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(111, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startOpensTheFrontCameraWithTheStripAndFilterZero() {
        ActivityController<MainActivity> controller = launch(CAMERA);
        MainActivity activity = controller.get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The camera opened for the starting front side has id 1 on this set-up device.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        GPUImageRenderer renderer = ((GPUImage) ReflectionHelpers.getField(activity, "mGPUImage")).getRenderer();
        // Rotation and flip are read from the renderer that draws the camera frames.
        assertEquals(Rotation.ROTATION_90, renderer.getRotation());
        assertTrue(renderer.isFlippedVertically()); // the renderer swaps the flips of a turned camera

        LinearLayout strip = activity.findViewById(R.id.effects_gallery);
        // The strip has one child per filter name, and the first and last labels are checked
        // below.
        assertEquals(31, strip.getChildCount());
        assertEquals("1977", ((TextView) strip.getChildAt(0).findViewById(R.id.fil_name)).getText());
        assertEquals("GAMMA", ((TextView) strip.getChildAt(30).findViewById(R.id.fil_name)).getText());
        // At start only thumbnail 0 has the highlight colour; the others have no background at
        // all, which is why assertOnlyHighlighted cannot be used yet.
        assertEquals(app.getResources().getColor(R.color.capture),
                ((ColorDrawable) activity.findViewById(0).getBackground()).getColor());
        assertNull(activity.findViewById(1).getBackground());
        assertSame(filterClass(0), liveFilter(activity).getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_switch_camera).getVisibility());

        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        assertEquals(1, sensors.getListeners().size()); // the device orientation, passed to Preview
        // Destroying the activity must unregister the orientation listener.
        controller.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void startWithOneCameraHidesTheSwitchAndOpensIt() {
        // Replaces the camera list with a single back camera at id 0.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        MainActivity activity = launch(CAMERA).get();
        assertEquals(View.GONE, activity.findViewById(R.id.img_switch_camera).getVisibility());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void switchCameraAlternatesAndIgnoresASecondTapWithin2500ms() {
        MainActivity activity = launch(CAMERA).get();
        View switchCamera = activity.findViewById(R.id.img_switch_camera);
        idleFor(3000); // a phone has been on for a while
        switchCamera.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The back camera is drawn without the vertical flip the front camera had.
        assertFalse(((GPUImage) ReflectionHelpers.getField(activity, "mGPUImage")).getRenderer().isFlippedVertically());
        idleFor(2000);
        // This tap comes 2000 ms after the first, so it is ignored and the id stays 0.
        switchCamera.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        idleFor(500);
        // This tap comes 2500 ms after the first, so it is accepted and switches back to the front
        // camera, id 1.
        switchCamera.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aThumbnailAppliesItsFilterAndHideClosesTheStrip() {
        MainActivity activity = launch(CAMERA).get();
        activity.findViewById(R.id.effects).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fil_layout).getVisibility());
        // Capture stays disabled while the strip is open.
        assertFalse(activity.findViewById(R.id.button_capture).isEnabled());

        // Id 5 is the thumbnail at position 5, the sixth filter.
        activity.findViewById(5).performClick();
        assertSame(filterClass(5), liveFilter(activity).getClass());
        assertEquals(5, activity.filterPosition);
        assertOnlyHighlighted(activity, 5);

        activity.findViewById(R.id.hideLayout).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fil_layout).getVisibility());
        // Closing the strip brings bar2 back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar2).getVisibility());
        assertTrue(activity.findViewById(R.id.button_capture).isEnabled());
    }

    @Test
    public void randomAppliesAndHighlightsARandomFilter() {
        MainActivity activity = launch(CAMERA).get();
        activity.findViewById(R.id.random).performClick();
        // The activity picks randomPosition itself, so the test reads it back instead of fixing a
        // value.
        assertSame(filterClass(activity.randomPosition), liveFilter(activity).getClass());
        assertEquals(activity.randomPosition, activity.filterPosition);
        assertOnlyHighlighted(activity, activity.randomPosition);
    }

    @Test
    public void rectangleShowsTheStripsAndSendsFlag1AndSquareHidesThemAndSendsFlag0() {
        MainActivity activity = launch(CAMERA, WRITE_EXTERNAL_STORAGE).get();
        View frame = activity.findViewById(R.id.rl);
        activity.findViewById(R.id.rectangle).performClick();
        for (int id : new int[]{R.id.strip1, R.id.strip2}) {
            View strip = activity.findViewById(id);
            assertEquals(View.VISIBLE, strip.getVisibility());
            // Each strip covers half of the height left over once a square of the frame's width is
            // taken out; for example, a frame 1000 high and 600 wide gives strips of 200.
            assertEquals((frame.getHeight() - frame.getWidth()) / 2, strip.getLayoutParams().height);
        }
        // Flag 1 marks a rectangle shot, and -1 would mean the extra is missing.
        assertEquals(1, captureNow(activity).getIntExtra("flag", -1));

        activity.findViewById(R.id.square).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.strip1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.strip2).getVisibility());
        assertEquals(0, captureNow(activity).getIntExtra("flag", -1));
    }

    @Test
    public void theTimerCountsDownThenTheShotIsSavedAndOpenedInPreview() {
        MainActivity activity = launch(CAMERA, WRITE_EXTERNAL_STORAGE).get();
        activity.findViewById(R.id.timer).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar1).getVisibility());
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(3);
        TextView label = activity.findViewById(R.id.time_set);
        // The label shows the seek bar progress in seconds.
        assertEquals("3s", label.getText().toString());

        activity.findViewById(R.id.button_capture).performClick();
        Camera camera = camera(activity);
        // After 2900 ms of a 3 s countdown the label shows 1s and no focus has been asked for; the
        // next 200 ms pass 3000 ms and start the shot with autofocus.
        runFor(2900);
        assertEquals("1s", label.getText().toString());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        runFor(200);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preview.class.getName(), preview.getComponent().getClassName());
        File shot = new File(preview.getStringExtra("file_cap"));
        assertTrue(shot.exists());
        // The file is written directly in AppUtils.FOLDER_NAME.
        assertEquals(new File(AppUtils.FOLDER_NAME), shot.getParentFile());
        // The extras carry the front camera id 1, the default filter 0 and flag 0, because no
        // rectangle was chosen.
        assertEquals(1, preview.getIntExtra("cameraId", -1));
        assertEquals(0, preview.getIntExtra("filterPos", -1));
        assertEquals(0, preview.getIntExtra("flag", -1));
        assertTrue(preview.hasExtra("rotation"));
    }

    @Test
    public void withoutStorageTheShotAsksThenSavesOnGrantAndFinishesOnDenial() {
        MainActivity activity = launch(CAMERA).get();
        // Without storage permission the shot asks for it instead of saving.
        captureNow(activity);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Granting storage through request code 110 carries on and saves the shot.
        activity.onRequestPermissionsResult(110, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        assertTrue(new File(shadowOf(activity).getNextStartedActivity().getStringExtra("file_cap")).exists());

        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // A second activity on the same application, this time with storage denied.
        MainActivity denied = launch(CAMERA).get();
        captureNow(denied);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        denied.onRequestPermissionsResult(110, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    @Test
    public void leavingDuringTheCountdownResumesItWithTheSecondsLeft() {
        ActivityController<MainActivity> controller = launch(CAMERA, WRITE_EXTERNAL_STORAGE);
        MainActivity activity = controller.get();
        activity.findViewById(R.id.timer).performClick();
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(3);
        activity.findViewById(R.id.button_capture).performClick();
        runFor(2500); // "1s" is on screen
        controller.pause().stop();
        // 5000 ms is well past the end of the countdown, yet no Preview starts while the activity
        // is stopped.
        idleFor(5000);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // On return the countdown carries on from the seconds that were left.
        controller.start().resume();
        TextView label = activity.findViewById(R.id.time_set);
        assertEquals("1s", label.getText().toString());
        Camera camera = camera(activity);
        // About one second remains, so 900 ms is not enough and the next 200 ms fire the shot.
        runFor(900);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        runFor(200);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(Preview.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraSetUpPicksSizesAndContinuousFocusWhichShootsWithoutAutofocus() {
        MainActivity activity = launch(CAMERA, WRITE_EXTERNAL_STORAGE).get();
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        // The supported preview sizes, picture sizes and focus modes are written into the
        // parameters that the test reads back after the new set-up.
        parameters.set("preview-size-values", "1280x720,800x600,640x480,352x288");
        parameters.set("picture-size-values", "2048x1536,1280x960,1024x768,1280x720");
        parameters.set("focus-mode-values", "auto,continuous-picture");
        // The camera grant sets the open camera up again.
        activity.onRequestPermissionsResult(111, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        // The expected result is the 640x480 preview and the 1280x960 picture, rather than
        // 1024x768 or the 2048x1536 that is wider than 1280.
        assertEquals("640x480", parameters.get("preview-size"));
        assertEquals("1280x960", parameters.get("picture-size"));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());

        activity.findViewById(R.id.button_capture).performClick();
        idleFor(0);
        // With continuous focus the capture goes ahead without an autofocus request, and Preview
        // starts at once.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(Preview.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // No size of the ratio: the nearest height; no 4:3 size up to 1280 wide: the first listed.
        parameters.set("preview-size-values", "176x144,1280x720");
        parameters.set("picture-size-values", "1600x1200,1280x720");
        activity.onRequestPermissionsResult(111, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        // No listed preview size is 4:3, and the only 4:3 picture size, 1600x1200, is wider than
        // 1280.
        assertEquals("1280x720", parameters.get("preview-size"));
        assertEquals("1600x1200", parameters.get("picture-size"));
    }

    @Test
    public void backClosesAnOpenStripThenCancelsAPendingShotAndFinishes() {
        MainActivity activity = launch(CAMERA, WRITE_EXTERNAL_STORAGE).get();
        activity.findViewById(R.id.effects).performClick();
        // The first back press only closes the open strip.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fil_layout).getVisibility());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.timer).performClick();
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(2);
        activity.findViewById(R.id.button_capture).performClick();
        Camera camera = camera(activity);
        // With a 2 s countdown pending, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Running past the 2 s countdown shows no autofocus request and no Preview start.
        runFor(3000);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
