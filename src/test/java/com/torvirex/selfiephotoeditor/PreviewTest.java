/*
 * Tests the Preview activity under Robolectric. Each test either opens it on a shot saved by
 * ScanFile, passing the capture extras, or opens it with no shot so that it starts the picture
 * picker. setUp calls Phone.setUp for the cameras, GL version and media store, and makes the
 * filtering task run inline, so a test only has to drain the main looper to see the result.
 * assertShownAndSaved checks the shown bitmap, the copy written under AppUtils.FOLDER_NAME and the
 * share bar. Other tests click the buttons and read the toasts and started intents.
 */
package com.torvirex.selfiephotoeditor;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.torvirex.selfiephotoeditor.phone.Phone;
import com.torvirex.selfiephotoeditor.utils.AppUtils;
import com.torvirex.selfiephotoeditor.utils.ResizeImage;
import com.torvirex.selfiephotoeditor.utils.ScanFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * The one application shared by every helper; files, the content resolver and granted
     * permissions all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers GL ES 2.0, back camera 0 at 90, front camera 1 at 270, an accelerometer and
        // the media store provider, which the scanner and picker tests query.
        Phone.setUp();
        // The filtering task runs at once; its result is delivered on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs every main-looper task that falls due within the given time; with 0 it runs only tasks
     * already due, such as posted results.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A shot of the given size, saved as MainActivity saves it. */
    private String shot(int width, int height) {
        // Returns the path that ScanFile.saveImage reports, which is what open passes as file_cap.
        return new ScanFile(app).saveImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * The extra keys must match the ones Preview reads; flag 1 asks for the square crop, as the
     * crop tests show.
     */
    private Preview open(String file, int flag, int rotation, int cameraId, int filterPos) {
        Intent intent = new Intent(app, Preview.class).putExtra("file_cap", file).putExtra("flag", flag)
                .putExtra("rotation", rotation).putExtra("cameraId", cameraId).putExtra("filterPos", filterPos);
        // setup() runs create, start and resume; the idle that follows delivers the filter result
        // that was posted to the main looper.
        Preview preview = Robolectric.buildActivity(Preview.class, intent).setup().get();
        idleFor(0);
        return preview;
    }

    private static File savedCopy(Preview preview) {
        // Only valid once Preview has set its file field, which happens when the filtered image is
        // saved.
        return new File(AppUtils.FOLDER_NAME + preview.file + ".jpg");
    }

    private static void assertShownAndSaved(Preview preview, int width, int height) {
        // assertSame requires the ImageView to show the very filterBitmap object, not a copy.
        // Sizes are compared as "WxH" strings so that a failure prints both sides.
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.cap_image)).getDrawable()).getBitmap();
        assertSame(preview.filterBitmap, shown);
        assertEquals(width + "x" + height, shown.getWidth() + "x" + shown.getHeight());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds the decoder only fills outWidth and outHeight, so the saved
        // JPEG's size is checked without loading its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(savedCopy(preview).getPath(), bounds);
        assertEquals(width + "x" + height, bounds.outWidth + "x" + bounds.outHeight);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.share_layout).getVisibility());
    }

    @Test
    public void aShotIsTurnedCroppedToASquareFilteredShownAndSaved() {
        // 40x30 is scaled to the 320 px wide screen, turned 270 for camera 1 and cropped.
        Preview preview = open(shot(40, 30), 1, 0, 1, 5);
        // Traced: 40x30 scales to 320x240, the 270 turn gives 240x320, and the square crop keeps
        // 240x240.
        assertShownAndSaved(preview, 240, 240);
    }

    @Test
    public void theSensorRotationPicksTheTurn() {
        // Each line gives the rotation extra and camera, and the turn after // is the one the
        // sizes imply. 320x240 turned 90 becomes 240x320; a 180 or 0 turn keeps 320x240.
        assertShownAndSaved(open(shot(40, 30), 0, 0, 0, 0), 240, 320);   // 90
        assertShownAndSaved(open(shot(40, 30), 0, 90, 0, 0), 320, 240);  // 180
        assertShownAndSaved(open(shot(40, 30), 0, 180, 0, 0), 240, 320); // 270
        assertShownAndSaved(open(shot(40, 30), 0, 300, 1, 0), 320, 240); // 0
        // 30x40 scales to 320 wide and over 320 tall, and the square crop with flag 1 leaves
        // 320x320.
        assertShownAndSaved(open(shot(30, 40), 1, 0, 0, 0), 320, 320);   // 90, a tall shot cropped
    }

    @Test
    public void horizontalFlipMirrorsAndNoFlipKeepsTheBitmap() {
        Preview preview = open(shot(40, 30), 0, 0, 0, 0);
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // no_flip must hand back the same instance, not a copy.
        assertSame(bitmap, preview.flip(bitmap, Preview.Direction.no_flip));
        float[] values = new float[9];
        // Robolectric records the matrix a bitmap was created from. An X scale of -1 with a Y
        // scale of 1 is a mirror across the vertical axis only.
        shadowOf(preview.flip(bitmap, Preview.Direction.HORIZONTAL)).getCreatedFromMatrix().getValues(values);
        assertEquals(-1f, values[Matrix.MSCALE_X], 0f);
        assertEquals(1f, values[Matrix.MSCALE_Y], 0f);
    }

    @Test
    public void anUnreadableShotShowsTheToastAndCloses() {
        // The path is never written, so the decode fails; the toast and finish are the only
        // outcome.
        Preview preview = open(new File(app.getFilesDir(), "missing.jpg").getPath(), 0, 0, 0, 0);
        assertEquals("couldn't load image.try again", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void saveConfirmsAndWithNoImageCloses() {
        Preview preview = open(shot(40, 30), 0, 0, 0, 0);
        preview.findViewById(R.id.save_button).performClick();
        assertEquals("your image saved to sdcard.", ShadowToast.getTextOfLatestToast());
        assertFalse(preview.isFinishing());

        // Built with no intent extras, so it has no image; save then only closes it.
        Preview empty = Robolectric.buildActivity(Preview.class).setup().get();
        empty.findViewById(R.id.save_button).performClick();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void shareOpensTheChooserWithTheScannedUriOfTheSavedCopy() {
        Preview preview = open(shot(40, 30), 0, 0, 0, 0);
        // Moves the main-looper clock forward before the click.
        idleFor(2000); // the phone has been on for a while
        preview.findViewById(R.id.share_button).performClick();
        // Lets tasks posted to the main looper run, such as the media scanner's completion
        // carrying the content uri, before the started activity is read.
        idleFor(0);

        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The media store is queried by the id at the end of the uri, and it answers with a single
        // DATA column, hence getString(0).
        try (Cursor cursor = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(savedCopy(preview).getPath(), cursor.getString(0));
        }
    }

    @Test
    public void deleteRemovesTheShotTheCopyAndTheAppFilesThenCloses() throws Exception {
        String shot = shot(40, 30);
        Preview preview = open(shot, 0, 0, 0, 0);
        // A file in the app's files folder that delete is expected to remove along with the shot
        // and the copy.
        File cached = new File(app.getFilesDir(), "cached.tmp");
        assertTrue(cached.createNewFile());
        idleFor(1000);
        preview.findViewById(R.id.delete_button).performClick();
        assertFalse(new File(shot).exists());
        assertFalse(savedCopy(preview).exists());
        assertFalse(cached.exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void moreAppsOpensTheStoreWhenConnectedElseTheToast() {
        Preview preview = open(shot(40, 30), 0, 0, 0, 0);
        preview.findViewById(R.id.more_layout).performClick();
        Intent store = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(AppUtils.MORE_APPS), store.getData());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the connectivity manager reports is marked disconnected, so the second
        // click finds no connection and starts nothing.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        preview.findViewById(R.id.more_layout).performClick();
        assertNull(shadowOf(preview).getNextStartedActivity());
        assertEquals("No internet connection..", ShadowToast.getTextOfLatestToast());
    }

    /** A picture in the phone's media store: its content uri. */
    private Uri picture(String name, int width, int height) {
        // The media store entry points at FOLDER_NAME + name + ".jpg", the path that the
        // ResizeImage save is expected to write.
        new ResizeImage(app).saveImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, AppUtils.FOLDER_NAME + name + ".jpg");
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Picks the picture in the picker, then runs the editor on it, as the phone hands on results. */
    private static void pickAndEdit(Preview preview, Uri picked) {
        ShadowActivity shadow = shadowOf(preview);
        // The picker comes wrapped, with the ACTION_PICK intent carried in EXTRA_INTENT.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        Intent edit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
        // Building the editor runs its onCreate, which sets the result and finishes. That result
        // is then fed back to Preview as the phone would deliver it.
        Activity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        assertTrue(editor.isFinishing());
        shadow.receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void galleryPicksEditsShowsAndSavesAPictureResizedToTheScreen() {
        // With CAMERA already granted, the gallery click must request only storage, which the
        // array check below pins down.
        shadowOf(app).grantPermissions(CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.gallery).performClick();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(main).getNextStartedActivity(); // the permission request
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Request code 100 is the one MainActivity answers to; granting here makes it start
        // Preview.
        main.onRequestPermissionsResult(100, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        Intent toPreview = shadowOf(main).getNextStartedActivity();
        assertEquals(Preview.class.getName(), toPreview.getComponent().getClassName());
        // Without file_cap, Preview takes the gallery path and opens the picker.
        assertFalse(toPreview.hasExtra("file_cap"));

        Preview preview = Robolectric.buildActivity(Preview.class, toPreview).setup().get();
        pickAndEdit(preview, picture("wide", 640, 480));
        // 640x480 is scaled down to the 320 px screen width, keeping its 4:3 shape, giving
        // 320x240.
        assertShownAndSaved(preview, 320, 240);
    }

    @Test
    public void aPictureNoWiderThanTheScreenIsShownAtItsOwnSize() {
        Preview preview = Robolectric.buildActivity(Preview.class).setup().get();
        pickAndEdit(preview, picture("narrow", 200, 300));
        assertShownAndSaved(preview, 200, 300);
    }

    @Test
    public void cancellingThePickerCloses() {
        Preview preview = Robolectric.buildActivity(Preview.class).setup().get();
        ShadowActivity shadow = shadowOf(preview);
        // A cancelled result with null data must close Preview rather than leave it showing
        // nothing.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(preview.isFinishing());
    }
}
