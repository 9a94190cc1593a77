/*
 * Shows a captured or gallery-picked photo, lets the user keep, share or delete it, and shows
 * interstitial ads at exit points. When the launching intent carries a capture path, the bitmap is
 * scaled to screen width. ProcessCaptureTask then rotates it, optionally square-crops it and
 * mirrors it in the background, and applies a GPU filter on the UI thread. Otherwise the gallery
 * picker opens, its result goes to FeatherActivity for editing, and the edited file is decoded on
 * return. Either way the result lands in filterBitmap, is displayed and saved under a random UUID
 * name that share and delete later rebuild into a path. Several failure paths end the activity.
 */
package com.torvirex.selfiephotoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.torvirex.selfiephotoeditor.gpufilters.GPUImageFilterTools;
import com.torvirex.selfiephotoeditor.utils.AppUtils;
import com.torvirex.selfiephotoeditor.utils.RealImagePathUtil;
import com.torvirex.selfiephotoeditor.utils.ResizeImage;
import com.torvirex.selfiephotoeditor.utils.ScanFile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.UUID;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class Preview extends Activity implements View.OnClickListener {
    private ImageView moreApps;
    /**
     * The image currently shown and saved; save and delete treat a null or recycled value as
     * nothing to act on, and onDestroy recycles it.
     */
    Bitmap filterBitmap = null;
    /**
     * File uri of the saved jpg, set only when that file exists; on API 23+ it is used just to
     * find the path for the media scan.
     */
    Uri shareUri = null;
    /**
     * Content uri delivered by the media scanner callback; the API 23+ share intent streams this
     * instead of shareUri.
     */
    Uri absoluteUri = null;
    int activeColor;
    int deactiveColor;
    private Context context;
    /**
     * Crop mode from the launching intent: 1 square-crops the capture, 0 keeps the full frame.
     */
    int flag = 0;
    /**
     * Device orientation in degrees from the intent; ProcessCaptureTask maps it to a rotation
     * angle.
     */
    int rotation = 0;
    /**
     * Camera id from the intent; 1 selects the 270 degree fallback rotation and a horizontal
     * mirror.
     */
    int cameraId = 0;
    int filterPos = 0;
    /**
     * Path of the captured photo; when it stays null the activity runs the gallery flow instead.
     */
    String file_camera = null;
    /**
     * Real file path of the image returned by FeatherActivity, deleted again on save, share and
     * delete.
     */
    String editedImagePath = null;
    private static final int ACTION_REQUEST_CREATIVESDK = 1;
    private static final int ACTION_REQUEST_GALLERY = 99;
    private static final int ACTION_REQUEST_SHARE = 3;
    /**
     * Static so a new message can cancel the toast still on screen, even one from an earlier
     * instance.
     */
    private static Toast toast;

    // flip direction
    public enum Direction {
        no_flip, HORIZONTAL
    }

    /**
     * Random UUID used as the saved image's base name; share and delete rebuild the path as
     * AppUtils.FOLDER_NAME + file + ".jpg".
     */
    String file;
    ImageView cap_image;
    ImageView share_button;
    ImageView delete_button;
    ImageView save_button;
    LinearLayout share_layout;
    ResizeImage resizeImage;
    DisplayMetrics displaymetrics;
    ScanFile scanFile;

    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);
        context = this;
        // Generated once per activity instance, so every save in this instance overwrites the same
        // name.
        file = UUID.randomUUID().toString();
        displaymetrics = new DisplayMetrics();
        // Screen width in pixels is the target width for every resize below.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        resizeImage = new ResizeImage(context);
        scanFile = new ScanFile(context);

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AppUtils.INTERSTITIAL_AD);

        // Loaded early so an ad may be ready by the time ShowAd or ShowShareAd checks isLoaded.
        requestNewInterstitial();

        activeColor = getResources().getColor(R.color.activeColor);
        deactiveColor = getResources().getColor(R.color.deactiveColor);
        cap_image = (ImageView) findViewById(R.id.cap_image);
        share_button = (ImageView) findViewById(R.id.share_button);
        delete_button = (ImageView) findViewById(R.id.delete_button);
        save_button = (ImageView) findViewById(R.id.save_button);
        share_layout = (LinearLayout) findViewById(R.id.share_layout);
        RelativeLayout more_layout = (RelativeLayout) findViewById(R.id.more_layout);
        more_layout.setOnClickListener(this);
        moreApps = (ImageView) findViewById(R.id.more_apps);
        // Animation failures are ignored; the button still works without the pulse.
        try {
            Animation pulse = AnimationUtils.loadAnimation(Preview.this,
                    R.anim.pulse);
            moreApps.startAnimation(pulse);
        } catch (Exception e) {
        }
        Intent intent = getIntent();
        // Each extra is copied only when non-zero; since the fields start at 0, absent extras
        // leave the defaults.
        if (intent.getIntExtra("flag", 0) != 0) {
            flag = intent.getIntExtra("flag", 0);
        }
        if (intent.getIntExtra("rotation", 0) != 0) {
            rotation = intent.getIntExtra("rotation", 0);
        }
        if (intent.getIntExtra("cameraId", 0) != 0) {
            cameraId = intent.getIntExtra("cameraId", 0);
        }
        if (intent.getStringExtra("file_cap") != null) {
            file_camera = intent.getStringExtra("file_cap");
        }
        filterPos = intent.getIntExtra("filterPos", 0);
        if (file_camera != null) {
            share_layout.setVisibility(View.VISIBLE);
            moreApps.setVisibility(View.VISIBLE);
            Bitmap resizedBitmap = resizeImage.getBitmap(file_camera,
                    displaymetrics.widthPixels);

            // A null or zero-width bitmap means the capture could not be decoded, so the user is
            // told and the activity closes, after an ad when one is loaded.
            if (resizedBitmap != null && resizedBitmap.getWidth() > 0) {
                new ProcessCaptureTask(context, resizedBitmap).execute();
            } else {
                showToast("couldn't load image.try again");
                ShowAd();
            }
        } else {
            // No capture path means the activity was opened to pick and edit an existing image.
            pickFromGallery();
        }

        setEventListeners();

    }

    private void setEventListeners() {

        save_button.setOnClickListener(this);
        delete_button.setOnClickListener(this);
        share_button.setOnClickListener(this);

    }

    /**
     * Routes the three action buttons and the more-apps area; the buttons recolour themselves so
     * the last action taken stays highlighted.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.more_layout:
                actionView(AppUtils.MORE_APPS);
                break;
            case R.id.save_button:
                // The image was already written by saveImage when it was produced, so this branch
                // only highlights and confirms; with nothing to save the activity just closes.
                if (filterBitmap != null) {
                    if (!filterBitmap.isRecycled()) {
                        activeSave();
                        showToast("your image saved to sdcard.");
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            case R.id.share_button:
                sharePreviewImage();
                break;
            case R.id.delete_button:
                if (filterBitmap != null) {
                    if (!filterBitmap.isRecycled()) {
                        deletePreviewImage();
                    }
                }
                // Runs even when there was no image to delete, so this button always leads to an
                // ad or to closing the activity.
                ShowAd();
                break;
            default:
                break;
        }
    }

    /**
     * Shared by share (2000 ms window) and delete (1000 ms window): after a share at t=10000, a
     * delete at t=10800 is ignored because 800 < 1000.
     */
    private long mLastClickTime = 0;

    /**
     * Opens the url in whatever app handles ACTION_VIEW, only when a network is connected; a
     * missing handler is silently ignored.
     */
    private void actionView(String url) {
        if (isConnectedToInternet()) {
            try {
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                viewIntent.setData(Uri.parse(url));
                startActivity(viewIntent);
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(context, "No internet connection..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true as soon as any listed network reports CONNECTED; a null manager, a null list or
     * any exception yields false.
     */
    private boolean isConnectedToInternet() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Highlights share, removes the app files directory, the capture file and the edited file,
     * then starts the share unless one began in the last two seconds; any exception closes the
     * activity.
     */
    private void sharePreviewImage() {
        try {
            activeShare();
            File cache = new File(context.getFilesDir().getPath());
            scanFile.deleteRecursiveFile(cache);
            if (file_camera != null) {
                File file = new File(file_camera);
                scanFile.deleteRecursiveFile(file);
            }
            if (editedImagePath != null) {
                File dir = new File(editedImagePath);
                scanFile.deleteRecursiveFile(dir);
            }
            // Example: a second tap 1500 ms after the first gives 1500 < 2000 and returns without
            // sharing again.
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 2000L) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            shareimage_sharekit();
        } catch (Exception e) {
            finish();
        }
    }

    private void activeShare() {
        save_button.setColorFilter(deactiveColor);
        delete_button.setColorFilter(deactiveColor);
        share_button.setColorFilter(activeColor);
    }

    /**
     * Disables the delete button first, so later taps in this instance have no effect even when
     * the debounce returns early.
     */
    private void deletePreviewImage() {
        delete_button.setEnabled(false);
        activeDelete();
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000L) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        deleteImage();

    }

    private void activeDelete() {
        save_button.setColorFilter(deactiveColor);
        delete_button.setColorFilter(activeColor);
        share_button.setColorFilter(deactiveColor);
    }

    /**
     * Writes filterBitmap under the UUID name and then removes the edited source file.
     */
    private void savePreviewImage() {
        resizeImage.saveImage(filterBitmap, file);
        if (editedImagePath != null) {
            File dir = new File(editedImagePath);
            scanFile.deleteRecursiveFile(dir);
        }
    }

    private void activeSave() {
        save_button.setColorFilter(activeColor);
        delete_button.setColorFilter(deactiveColor);
        share_button.setColorFilter(deactiveColor);
    }


    /**
     * Resolves the saved jpg by rebuilding its path from the UUID name; when that file is missing,
     * shareUri keeps its earlier value.
     */
    private void shareimage_sharekit() {
        String sharepath = AppUtils.FOLDER_NAME + file + ".jpg";
        File f = new File(sharepath);
        if (f.exists()) {
            shareUri = Uri.fromFile(f);
        }
        // The media scan finishes asynchronously and writes absoluteUri in its callback, which
        // then opens the API 23+ chooser; below API 23, or with no saved file, it opens here.
        GetUriFromPath();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || shareUri == null) {
            shareImage();
        }
    }


    /**
     * Both branches send the app name as subject and SMS body. API 23+ streams the scanner's
     * content uri with a read grant, while older versions stream the plain file uri.
     */
    private void shareImage() {

        String appname = getResources().getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (appname != null) {
                shareIntent.putExtra("sms_body", appname);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, appname);
            }
            // Declared as png although the file name ends in .jpg.
            shareIntent.setType("image/png");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, absoluteUri);
            startActivityForResult(Intent.createChooser(shareIntent,
                    "Share image by..."), ACTION_REQUEST_SHARE);
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (appname != null) {
                shareIntent.putExtra("sms_body", appname);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, appname);
            }
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            startActivityForResult(Intent.createChooser(shareIntent,
                    "Share image by..."), ACTION_REQUEST_SHARE);
        }
    }

    /**
     * Looks up the file path for a uri through the content resolver, reading the first row's DATA
     * column.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null,
                null, null);
        if (cursor == null) { // no cursor: fall back to the uri's own path
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor
                    .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String result = cursor.getString(idx);
            cursor.close();
            return result;
        }
    }

    /**
     * Does nothing when shareUri is null; otherwise it asks the media scanner to index the saved
     * file so it gets a content uri.
     */
    public void GetUriFromPath() {
        if (shareUri != null) {
            String path = getRealPathFromURI(shareUri);
            File isfile = new File(path);

            // Add image path to android gallery
            MediaScannerConnection.scanFile(context,
                    new String[]{isfile.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        // Runs on a scanner thread after the activity may have moved on; only on
                        // API 23+ does it start the share.
                        public void onScanCompleted(String path, Uri uri) {

                            absoluteUri = uri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                shareImage();
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each interstitial can be shown once, so a fresh request follows every dismissal.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        interstitial.loadAd(adRequest);
    }

    /**
     * Used as an exit path: the activity finishes right away when no ad is loaded, or after the
     * shown ad is closed.
     */
    public void ShowAd() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            interstitial
                    .setAdListener(new AdListener() {

                        public void onAdClosed() {
                            // Load the interstitial ad again when the
                            // previous ad is dismissed.
                            requestNewInterstitial();
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }


    /**
     * Mirrors around the vertical axis with a -1 x scale; with no_flip the same bitmap instance is
     * returned without copying.
     */
    public Bitmap flip(Bitmap src, Direction type) {
        // create new matrix for transformation
        Matrix matrix = new Matrix();

        if (type != Direction.no_flip) {
            if (type == Direction.HORIZONTAL) {
                matrix.preScale(-1, 1);
            }
            // The last argument turns on filtering, which smooths the transformed pixels.
            src = Bitmap
                    .createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                            matrix, true);
        }
        return src;

    }

    /**
     * Asks for a local image through a chooser; the pick comes back in onActivityResult under
     * ACTION_REQUEST_GALLERY.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                ACTION_REQUEST_GALLERY);
    }

    /**
     * Chains the flows: gallery pick, then the FeatherActivity edit, then display and save; a
     * finished or cancelled share shows an ad, and any other cancellation closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTION_REQUEST_SHARE) {
                ShowShareAd();
            }
            if (requestCode == ACTION_REQUEST_GALLERY) {
                Uri imageUri = data.getData();

                // 1. create new intent and set data to open with
                Intent newIntent = new Intent(Preview.this, FeatherActivity.class);
                // The picked image uri is handed to the editor as the intent's data.
                newIntent.setData(imageUri);

                // 2. pass your Aviary api key secret through extras
                newIntent.putExtra("extra-api-key-secret",
                        getResources().getString(R.string.aviary_key_value));

                // 3. start feather activity with the adequate request code
                startActivityForResult(newIntent,
                        ACTION_REQUEST_CREATIVESDK);
            } else if (requestCode == ACTION_REQUEST_CREATIVESDK) {
                Uri imageCreativeUri = data.getData();
                // Path resolution differs before and after KitKat, so the helper is chosen by API
                // level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    editedImagePath = RealImagePathUtil.getRealPathFromURI_API11to18(this, imageCreativeUri);
                } else editedImagePath = RealImagePathUtil.getRealPathFromURI_API19(this, imageCreativeUri);
                // When the path cannot be resolved nothing is shown and the activity stays open
                // with an empty preview.
                if (editedImagePath != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the dimensions are read here, so no pixel memory is allocated before
                    // the size decision.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(editedImagePath, options);
                    // Example: a 3000 px wide edit on a 1080 px screen goes through resizeImage;
                    // an 800 px wide one is decoded at full size in the else branch.
                    if (options.outWidth > displaymetrics.widthPixels) {
                        filterBitmap = resizeImage
                                .getBitmap(editedImagePath, displaymetrics.widthPixels);
                        share_layout.setVisibility(View.VISIBLE);
                        moreApps.setVisibility(View.VISIBLE);
                        cap_image.setImageBitmap(filterBitmap);
                        // Saved under the same UUID name as the camera path, so share and delete
                        // find it the same way.
                        resizeImage.saveImage(filterBitmap, file);

                        if (interstitial.isLoaded()) {
                            interstitial.show();
                            interstitial.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    requestNewInterstitial();
                                }
                            });
                        }
                    } else {
                        share_layout.setVisibility(View.VISIBLE);
                        moreApps.setVisibility(View.VISIBLE);
                        // The options object is reused, so bounds-only mode must be switched off
                        // or decodeFile would return no bitmap.
                        options.inJustDecodeBounds = false;
                        filterBitmap = BitmapFactory.decodeFile(editedImagePath,
                                options);
                        cap_image.setImageBitmap(filterBitmap);
                        resizeImage.saveImage(filterBitmap, file);
                        if (interstitial.isLoaded()) {
                            interstitial.show();
                            interstitial.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    requestNewInterstitial();
                                }
                            });
                        }
                    }
                }
            }
        }

        // handle cancellation
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == ACTION_REQUEST_SHARE) {
                ShowShareAd();
            } else {
                finish();
            }
        }
    }

    /**
     * Unlike ShowAd, this keeps the activity open after sharing, whether or not an ad is shown.
     */
    private void ShowShareAd() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            interstitial
                    .setAdListener(new AdListener() {

                        public void onAdClosed() {
                            // Load the interstitial ad again when the
                            // previous ad is dismissed.
                            requestNewInterstitial();
                        }
                    });
        }
    }

    /**
     * GPUImageFilterTools selects the filter for the given position; it reaches mGPUImage only
     * through the callback, which sets it and requests a render.
     */
    private void setModifiedFilter(final GPUImage mGPUImage, int filterposition) {
        GPUImageFilterTools filterTools = new GPUImageFilterTools();
        filterTools.Applyeffects(filterposition, getApplicationContext(), new GPUImageFilterTools.OnGpuImageFilterChosenListener() {
            @Override
            public void onGpuImageFilterChosenListener(GPUImageFilter filter) {
                switchFilterTo(mGPUImage, filter);
                mGPUImage.requestRender();
            }
        });
    }

    /**
     * A null filter leaves the current one in place.
     */
    private void switchFilterTo(GPUImage mGPUImage, GPUImageFilter filter) {
        if (filter != null) {
            mGPUImage.setFilter(filter);
        }
    }

    /**
     * Removes the capture, the edited file, the saved jpg and the app files directory, then closes
     * the activity.
     */
    private void deleteImage() {
        try {

            if (file_camera != null) {
                File dir1 = new File(file_camera);
                scanFile.deleteRecursiveFile(dir1);
            }
            if (editedImagePath != null) {
                File dir = new File(editedImagePath);
                scanFile.deleteRecursiveFile(dir);
            }
            String savepath = AppUtils.FOLDER_NAME + file + ".jpg";
            File f = new File(savepath);
            scanFile.deleteRecursiveFile(f);
            File cache = new File(context.getFilesDir().getPath());
            scanFile.deleteRecursiveFile(cache);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        finish();
    }

    /**
     * Prepares a captured bitmap off the UI thread and then filters, shows and saves it on the UI
     * thread; the dialog blocks input meanwhile.
     */
    private class ProcessCaptureTask extends AsyncTask<Void, Void, Bitmap> {
        ProgressDialog dialog;
        Context asyncContext;
        Bitmap asyncBitmap;
        Bitmap rotatedBitmap;
        Bitmap finalBitmap;
        Bitmap flippedBitmap;

        public ProcessCaptureTask(Context mContext, Bitmap resizedBitmap) {
            asyncContext = mContext;
            asyncBitmap = resizedBitmap;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Orientations in (45, 315] map by quadrant: 90 gives 180, 180 gives 270, 270 gives 0;
            // values up to 45 or above 315 use the camera-based default.
            if (rotation <= 315 && rotation > 45) {
                if (rotation > 45 && rotation <= 135) {
                    rotatedBitmap = resizeImage.rotateImage(asyncBitmap, 180);
                } else if (rotation > 135 && rotation <= 225) {
                    rotatedBitmap = resizeImage.rotateImage(asyncBitmap, 270);
                } else if (rotation > 225 && rotation <= 315) {
                    rotatedBitmap = resizeImage.rotateImage(asyncBitmap, 0);
                }
            } else if (cameraId == 1) {
                rotatedBitmap = resizeImage.rotateImage(asyncBitmap, 270);
            } else {
                rotatedBitmap = resizeImage.rotateImage(asyncBitmap, 90);
            }
            // Clearing the density stops later drawing from scaling the bitmap by screen density.
            rotatedBitmap.setDensity(Bitmap.DENSITY_NONE);
            if (flag == 1) {
                if (rotatedBitmap.getWidth() > rotatedBitmap.getHeight()) {
                    // Centre square crop of a landscape image: for 1080x720 the x offset is
                    // (1080-720)/2 = 180 and the width 1080-360 = 720, giving 720x720.
                    finalBitmap = Bitmap.createBitmap(rotatedBitmap, (rotatedBitmap.getWidth() - rotatedBitmap.getHeight()) / 2, 0, rotatedBitmap.getWidth() - (rotatedBitmap.getWidth() - rotatedBitmap.getHeight()), rotatedBitmap.getHeight());
                } else {
                    // Portrait case of the same crop: for 720x1080 the y offset is 180 and the
                    // height 720.
                    finalBitmap = Bitmap.createBitmap(rotatedBitmap, 0, (rotatedBitmap.getHeight() - rotatedBitmap.getWidth()) / 2, rotatedBitmap.getWidth(), rotatedBitmap.getHeight() - (rotatedBitmap.getHeight() - rotatedBitmap.getWidth()));
                }
            } else if (flag == 0) {
                finalBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight());
            }
            // Camera 1 images are mirrored horizontally; all others pass through unchanged.
            if (cameraId == 1) {
                flippedBitmap = flip(finalBitmap, Direction.HORIZONTAL);
            } else {
                flippedBitmap = flip(finalBitmap, Direction.no_flip);
            }
            // Returned mutable so the result can be handed on for filtering and drawing.
            return ResizeImage.convertToMutable(flippedBitmap);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(Preview.this);
            dialog.setMessage("Please wait..");
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            try {
                GPUImage mGPUImage = new GPUImage(Preview.this);
                mGPUImage.setImage(result);
                setModifiedFilter(mGPUImage, filterPos);
                filterBitmap = mGPUImage.getBitmapWithFilterApplied();
                cap_image.setImageBitmap(filterBitmap);
                resizeImage.saveImage(filterBitmap, file);
                // Checked so a dialog already gone is not dismissed twice.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception | OutOfMemoryError e) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                finish();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (filterBitmap != null) {
            if (!filterBitmap.isRecycled()) {
                filterBitmap.recycle();
                filterBitmap = null;
                System.gc();
            }
        }
    }

}
