/*
 * Shows the camera preview through a GPUImage filter and lets the user pick one of 31 filters from
 * a thumbnail strip or at random. The user can also set the frame shape, a countdown and the
 * camera side, then take a photo that is saved and opened in Preview. onCreate builds the views
 * and thumbnails and applies filter 0. The inner CameraLoader opens the camera in onStart and
 * releases it in onStop. A capture runs startCaptureImage, then countDown and a delayed
 * captureRunnable, then takePicture, then ScanFile.saveImage, and finally ShowAd starts Preview.
 * cap_clicked, time, count_onpause and count_onresume let a pending countdown survive onPause and
 * onResume.
 */
package com.torvirex.selfiephotoeditor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvirex.selfiephotoeditor.camera.CameraHelper;
import com.torvirex.selfiephotoeditor.gpufilters.GPUImageFilterTools;
import com.torvirex.selfiephotoeditor.utils.AppUtils;
import com.torvirex.selfiephotoeditor.utils.ScanFile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Every toolbar button uses this activity as its click listener, so onClick dispatches them by
 * view id. The filter thumbnails get their own listeners instead.
 */
public class MainActivity extends Activity implements OnClickListener {

	private Context mContext;
	ImageView imageView;
	ImageView iv;
	ImageView capture;

	Handler myHandler;
	/**
	 * Index 0 is checked in onCreate before the camera opens. Index 1 is checked before saving a
	 * capture and before opening the gallery.
	 */
	String[] perms = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * This array runs parallel to image_effects. addFilterThumbnails reads filter_names[b] for
	 * every b below image_effects.length, so it must be at least as long.
	 */
	String[] filter_names = { "1977", "AMARO", "BRANNAN", "EARLYBIRD", "HEFE", "HUDSON", "INKWELL", "LOMO",
			"LORD KELVIN", "NASHVILLE", "RISE", "SIERRA", "SUTRO", "TOASTER", "VALENCIAL", "XPROLL", "CONTRAST",
			"GRAYSCALE", "EMBOSS", "SHADOW", "PIXELATE", "POSTERIZE", "SEPIA", "INVERT", "VIGNETTE", "WHITEBALANCE",
			"X-THREE", "EXPOSURE", "LOOKUP", "CHROME", "GAMMA" };

	/**
	 * flag is 1 while setPreviewRectangle shows the two strips and 0 after setPreviewSquare hides
	 * them, and it is passed to Preview. time holds the countdown seconds taken from the seek bar.
	 * filter_icon_height is the side length of each thumbnail.
	 */
	int flag = 0, randomPosition = 0, filter_icon_height, count_onpause = 0, count_onresume = 0, time = 0, filterPosition = 0;
	boolean cap_clicked = false;
	Bitmap cap_bitmap = null;
	private long mLastClickTime = 0;

	ImageView switch_camera;
	ImageView effects;
	ImageView timer;
	ImageView gallery;
	ImageView square;
	ImageView rectangle;
	ImageView random_filter;
	GLSurfaceView glSurfaceView;
	private RelativeLayout camera_layout;
	private TextView seekBarValue;
	private View background, strip1, strip2;
	private SeekBar time_bar;
	private LinearLayout fil_layout, effectsGallery, hide, timer_layout;
	private LinearLayout bar2, bar3;
	private View overlay_view;
	private Typeface typeface;
	private CameraHelper mCameraHelper;
	private CameraLoader mCamera;
	/**
	 * Holds the last raw device orientation reported by the listener set up in onCreate: degrees 0
	 * to 359, or OrientationEventListener.ORIENTATION_UNKNOWN. It is passed to Preview with each
	 * capture.
	 */
	private static int rotation;
	private GPUImage mGPUImage;
	private GPUImageFilter mFilter;

	/**
	 * 0 means front and 1 means back. Because the field is static, the chosen side outlives this
	 * activity instance within the process.
	 */
	private static int cameraSide = 0;
	int activeColor;
	int deactiveColor;
	int defaultColor;
	int captureBackground;

	/**
	 * These request codes let onRequestPermissionsResult tell a storage request made after a
	 * capture from a gallery request (100) and the camera request (111).
	 */
	private static final int REQUEST_PERMISSION_STORAGE = 110;
	private static final int REQUEST_PERMISSION_GALLERY = 100;
	private ScanFile scanFile;
	private static final int REQUEST_PERMISSION_CAMERA = 111;
	/**
	 * This is the width cap passed to determineBestSize when choosing the picture size.
	 */
	private static final int PICTURE_SIZE_MAX_WIDTH = 1280;
	
	private InterstitialAd interstitial;

	private Integer[] image_effects = { R.drawable.flab, R.drawable.amaro, R.drawable.brannan, R.drawable.earlybird,
			R.drawable.hefe, R.drawable.hudson, R.drawable.nikwell, R.drawable.lomo, R.drawable.lord_kelvin,
			R.drawable.nashville, R.drawable.rise, R.drawable.sierra, R.drawable.sutro, R.drawable.toaster,
			R.drawable.valencial, R.drawable.xproll, R.drawable.contrast, R.drawable.greyscale, R.drawable.emboss,
			R.drawable.shadow, R.drawable.pixelate, R.drawable.posterize, R.drawable.sepia, R.drawable.invert,
			R.drawable.vignette, R.drawable.whitebalance, R.drawable.x_three, R.drawable.exposure, R.drawable.lookup,
			R.drawable.chrome, R.drawable.gamma };

	/**
	 * Returns an index from 0 to length - 1, so 0 to 30 for the 31 effects. An empty array makes
	 * Random.nextInt throw IllegalArgumentException.
	 */
	public static int getRandom(Integer[] array) {
		return new Random().nextInt(array.length);
	}

	private TextView text_animation = null;
	/**
	 * Set by openGallery and cleared 2000 ms later, so repeated taps within that window are
	 * ignored.
	 */
	private boolean isClicked = false;
	private Dialog picmaker_dialog = null;
	private OrientationEventListener myOrientationEventListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;

		// When this instance is not the root of its task it finishes at once, and none of the
		// setup below runs.
		if (!isTaskRoot()) {
			finish();
		} else {
			// Only the camera permission is asked for here. If it is granted,
			// onRequestPermissionsResult opens the camera, because the open attempt in onStart
			// came before the grant.
			if (!hasPermission(perms[0])){
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
			}
			DisplayMetrics mMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
			// Each thumbnail is a square one seventh of the display height. For example, 1920 px
			// gives 1920 / 7 = 274 px after integer division.
			filter_icon_height = mMetrics.heightPixels / 7;

			scanFile = new ScanFile(mContext);
			
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(AppUtils.INTERSTITIAL_AD);
			// Loads a fresh ad whenever one is closed, so a later ShowAd can find one ready.
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					requestNewInterstitial();
				}
			});
			requestNewInterstitial();

			activeColor = getResources().getColor(R.color.activeColor);
			deactiveColor = getResources().getColor(R.color.deactiveColor);
			defaultColor = getResources().getColor(R.color.defaultColor);
			captureBackground = getResources().getColor(R.color.capture);

			// Assigning views
			timer = (ImageView) findViewById(R.id.timer);
			effects = (ImageView) findViewById(R.id.effects);
			switch_camera = (ImageView) findViewById(R.id.img_switch_camera);
			switch_camera.setColorFilter(Color.WHITE);
			capture = (ImageView) findViewById(R.id.button_capture);
			random_filter = (ImageView) findViewById(R.id.random);
			square = (ImageView) findViewById(R.id.square);
			rectangle = (ImageView) findViewById(R.id.rectangle);
			gallery = (ImageView) findViewById(R.id.gallery);
			typeface = Typeface.createFromAsset(getAssets(), AppUtils.TYPEFACE);
			effectsGallery = (LinearLayout) findViewById(R.id.effects_gallery);
			fil_layout = (LinearLayout) findViewById(R.id.fil_layout);
			hide = (LinearLayout) findViewById(R.id.hideLayout);
			mCameraHelper = new CameraHelper(mContext);
			mCamera = new CameraLoader();
			glSurfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
			camera_layout = (RelativeLayout) findViewById(R.id.rl);
			seekBarValue = (TextView) findViewById(R.id.time_set);
			strip1 = findViewById(R.id.strip1);
			strip2 = findViewById(R.id.strip2);
			background = findViewById(R.id.background);
			time_bar = (SeekBar) findViewById(R.id.seekBar);
			timer_layout = (LinearLayout) findViewById(R.id.bar1);
			bar2 = (LinearLayout) findViewById(R.id.bar2);
			bar3 = (LinearLayout) findViewById(R.id.bar3);

			// GPUImage draws into glSurfaceView. CameraLoader.setUpCamera later hands it the
			// opened camera as the frame source.
			mGPUImage = new GPUImage(mContext);
			mGPUImage.setGLSurfaceView(glSurfaceView);

			// Keeps the static rotation current for captures. The listener is disabled in
			// onDestroy.
			myOrientationEventListener = new OrientationEventListener(mContext,
					SensorManager.SENSOR_DELAY_NORMAL) {

				@Override
				public void onOrientationChanged(int orientation) {
					rotation = orientation;
				}

			};
			myOrientationEventListener.enable();

			// The switch button stays visible only when the device has both a front and a back
			// camera.
			if (!(mCameraHelper.hasFrontCamera()) || !(mCameraHelper.hasBackCamera())) {
				switch_camera.setVisibility(View.GONE);
			}

			// Starts with filter 0, which also sets filterPosition to 0 through the callback.
			Image_effect(0);

			// Hides the background view one second after creation.
			background.postDelayed(new Runnable() {

				@Override
				public void run() {
					background.setVisibility(View.INVISIBLE);
				}
			}, 1000);

			setEventListeners();

			// The thumbnails must be built before highlightThumbnail looks one up by id, or
			// findViewById would return null.
			defaultColorFilter();
			addFilterThumbnails();
			// randomPosition is still 0 here, so the first thumbnail is highlighted to match
			// Image_effect(0).
			highlightThumbnail(randomPosition);
		}

	}

	private void setEventListeners() {

		timer.setOnClickListener(this);

		random_filter.setOnClickListener(this);

		square.setOnClickListener(this);

		rectangle.setOnClickListener(this);

		switch_camera.setOnClickListener(this);

		capture.setOnClickListener(this);

		hide.setOnClickListener(this);

		gallery.setOnClickListener(this);

		effects.setOnClickListener(this);
	}

	/**
	 * Counts down one second per step. Each step is a 1000 ms fade, and its end calls this method
	 * again with count - 1. For count 3 the label shows "3s", "2s", "1s" and is then cleared;
	 * captureRunnable was posted at 3000 ms to fire at about the same time. count_onpause tracks
	 * the value on screen.
	 */
	private void countDown(TextView tv, final int count) { // function called
															// for program
		// timer
		text_animation = tv;

		// A count of 0 ends the recursion by resetting the seek bar and clearing the label. With a
		// timer of 0, startCaptureImage comes straight here and shows nothing.
		if (count == 0) {
			time_bar.setProgress(count);
			text_animation.setText("");
		} else {
			text_animation.setText(String.valueOf(count).concat("s"));
			Animation anim1 = new AlphaAnimation(1.0f, 0.0f);
			anim1.setDuration(1000);
			count_onpause = count;

			anim1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					countDown(text_animation, count - 1);
				}
			});

			text_animation.startAnimation(anim1);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The camera is held only while the activity is visible: it is opened here and released in
		// onStop.
		mCamera.onResume();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The countdown resumes only when a capture was started with a timer and is still pending.
		// Both the countdown and captureRunnable restart from count_onresume. For example, if the
		// pause came while "2s" showed, the label shows 2 then 1 and the capture fires after 2000
		// ms.
		if (time > 0) {
			if (cap_clicked) {
				disableall();
				seekBarValue.setText(String.valueOf(count_onresume));
				countDown(seekBarValue, count_onresume);
				myHandler.postDelayed(captureRunnable, count_onresume * 1000);
			} else {
				// This branch is reached after ShowAd has cleared cap_clicked, for example on
				// returning from Preview, and it re-enables every button.
				enableall();
			}
		} else {
			enableall();
		}
	}

	@Override
	protected void onPause() {
		// Cancels the pending capture so no photo is taken while the activity is away.
		// count_onpause is copied for onResume to continue from.
		if (cap_clicked) {
			myHandler.removeCallbacks(captureRunnable);
			myHandler.removeMessages(0);
			// Without its listener, clearing the animation does not count down one step more.
			Animation shown = text_animation.getAnimation();
			if (shown != null) {
				shown.setAnimationListener(null);
			}
			text_animation.clearAnimation();
			count_onresume = count_onpause;

		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releasing here lets other apps use the camera while this activity is stopped.
		mCamera.onPause();
	}

	/**
	 * Owns the one Camera instance, which is null whenever released. The outer class reads
	 * mCameraInstance and mCurrentCameraId directly for captures and for the Preview extras.
	 */
	private class CameraLoader {

		private int mCurrentCameraId = 0;
		private Camera mCameraInstance;

		public void onResume() {
			// With exactly two cameras, cameraSide picks front or back. Any other count uses the
			// back-facing constant as the camera id.
			if (mCameraHelper.getNumberOfCameras() == 2) {
				if (cameraSide == 0) {
					mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
				} else {
					mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				}
			} else {
				mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
			setUpCamera(mCurrentCameraId);
		}

		public void onPause() {
			releaseCamera();
		}

		public void switchCamera() {
			releaseCamera();
			// Steps to the next camera id and wraps around, e.g. with two cameras 0 becomes 1 and
			// 1 becomes 0. The static cameraSide records the side (0 front, 1 back), so
			// CameraLoader.onResume reopens the same side after onStop and onStart.
			mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
			if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraSide = 0;
			} else {
				cameraSide = 1;
			}
			setUpCamera(mCurrentCameraId);
		}

		/**
		 * Opens a camera only when none is held, so a second call reuses the open one. Any
		 * exception is caught here, including the one raised when getCameraInstance returned null,
		 * and then no camera is handed to GPUImage.
		 */
		private void setUpCamera(final int id) {
			try {

				if (mCameraInstance == null) {
					mCameraInstance = getCameraInstance(id);
				}

				Camera.Parameters parameters = mCameraInstance.getParameters();

				// 640x480 is the 4:3 target passed to getOptimalPreviewSize. The picture size is
				// chosen separately, up to 1280 px wide.
				int width = 640;
				int height = 480;

				List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
				Camera.Size optimalSize = getOptimalPreviewSize(sizes, width, height);
				Camera.Size bestPictureSize = determineBestPictureSize(parameters);
				parameters.setPreviewSize(optimalSize.width, optimalSize.height);
				parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);

				List<String> focusModes = parameters.getSupportedFocusModes();
				// With continuous-picture focus set, captureRunnable shoots at once. Without it,
				// captureRunnable runs autoFocus first.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
				mCameraInstance.setParameters(parameters);

				final int orientation = mCameraHelper.getCameraDisplayOrientation(MainActivity.this,
						mCurrentCameraId);
				final CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
				mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
				// Front camera frames are mirrored horizontally before GPUImage renders them.
				final boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
				if (mCameraInstance != null) {
					mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
				}

			} catch (final Exception e) {
			}

		}

		/**
		 * Returns null when the camera cannot be opened, after printing the stack trace.
		 */
		private Camera getCameraInstance(final int id) {
			Camera c = null;
			try {
				c = mCameraHelper.openCamera(id);
			} catch (final Exception e) {
				e.printStackTrace();

			}
			return c;
		}

		/**
		 * The reference is cleared after release so the next setUpCamera opens a new instance
		 * instead of reusing a released one.
		 */
		private void releaseCamera() {
			try {
				if (mCameraInstance != null) {
					mCameraInstance.setPreviewCallback(null);
					mCameraInstance.stopPreview();
					mCameraInstance.release();
					mCameraInstance = null;
				}
			} catch (NullPointerException ex) {

			}
		}

	}

	/**
	 * Builds one inflated overlay per filter, with its label in the asset font, its icon and an 8
	 * px padding. The overlays are appended to effectsGallery in index order.
	 */
	private void addFilterThumbnails() {

		for (int b = 0; b < image_effects.length; b++) {
			overlay_view = getLayoutInflater().inflate(R.layout.overlay_layout, null);
			imageView = (ImageView) overlay_view.findViewById(R.id.overlay_img);

			TextView filter_name = (TextView) overlay_view.findViewById(R.id.fil_name);
			filter_name.setText(filter_names[b]);
			filter_name.setTypeface(typeface);
			filter_name.setTextSize(8);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			filter_name.setLayoutParams(textParams);

			// The thumbnail's view id is its filter index (0 to 30). setThumbnailClickListeners,
			// highlightOnlyThumbnail and highlightThumbnail find thumbnails with
			// findViewById(index), so these ids must stay equal to the array positions.
			imageView.setId(b);
			imageView.setImageResource(image_effects[b]);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(filter_icon_height,
					filter_icon_height);
			imageView.setLayoutParams(layoutParams);
			imageView.setPadding(8, 8, 8, 8);
			effectsGallery.addView(overlay_view);
		}
	}

	/**
	 * Paints only the given thumbnail and leaves the others as they are. This is enough at
	 * startup, when no other thumbnail is painted.
	 */
	private void highlightThumbnail(int id) {
		iv = (ImageView) findViewById(id);
		iv.setBackgroundColor(captureBackground);
	}

	/**
	 * Gives the chosen thumbnail the capture color and every other thumbnail white. It works while
	 * the panel is hidden because the views already exist.
	 */
	private void highlightOnlyThumbnail(int id) {

		for (int a = 0; a < image_effects.length; a++) {
			iv = (ImageView) findViewById(a);
			if (id == a) {
				iv.setBackgroundColor(captureBackground);

			} else {
				iv.setBackgroundColor(Color.WHITE);
			}

		}

	}

	/**
	 * Runs each time the filter panel opens and replaces the listeners set before. Each listener's
	 * own field k keeps that thumbnail's id, which equals its filter index.
	 */
	private void setThumbnailClickListeners() {

		for (int k = 0; k < image_effects.length; k++) {
			ImageView imageView = (ImageView) findViewById(k);
			imageView.setOnClickListener(new OnClickListener() {
				int k = imageView.getId();

				@Override
				public void onClick(View v) {

					for (int j = 0; j < image_effects.length; j++) {
						ImageView mv = (ImageView) findViewById(j);
						if (j == v.getId()) {
							mv.setBackgroundColor(captureBackground);
						} else {
							mv.setBackgroundColor(Color.WHITE);
						}

					}
					Image_effect(k); // function called for image filters on live
										// camera

					System.gc();
				}
			});

		}

	}

	/**
	 * GPUImageFilterTools builds the filter for index i and passes it to the callback. The
	 * callback records filterPosition for Preview, swaps the filter and requests a redraw.
	 */
	protected void Image_effect(int i) {
		new GPUImageFilterTools().Applyeffects(i, getApplicationContext(), new GPUImageFilterTools.OnGpuImageFilterChosenListener() {

			@Override
			public void onGpuImageFilterChosenListener(GPUImageFilter filter) {
				filterPosition = i;
				switchFilterTo(filter);
				mGPUImage.requestRender();
			}
		});

	}

	private void switchFilterTo(final GPUImageFilter filter) {
		// Replaces the filter only when none is set yet or when the new one is a different class.
		// A filter of the same class keeps the current instance, and null is ignored once a filter
		// is set.
		if (mFilter == null || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
			mFilter = filter;
			mGPUImage.setFilter(mFilter);

		}

	}

	/**
	 * Runs on the main thread when the countdown ends. If the camera has been released, nothing
	 * happens.
	 */
	private Runnable captureRunnable = new Runnable() {
		public void run() {

			if (mCamera.mCameraInstance != null) {
				if (mCamera.mCameraInstance.getParameters().getFocusMode()
						.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					try {
						// On a RuntimeException the user sees a toast, the countdown is reset and
						// the activity restarts by finishing and relaunching its own intent.
						takePicture();
					} catch (RuntimeException e) {
						Toast.makeText(getApplicationContext(),
								"There is some problem in capturing the image, try again", Toast.LENGTH_SHORT).show();
						resetchanges();
						finish();
						startActivity(getIntent());

					}
				} else {
					// Takes the picture in the autofocus callback whether or not focusing
					// succeeded.
					mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(final boolean success, final Camera camera) {
							try {
								takePicture();

							} catch (RuntimeException e) {
								Toast.makeText(getApplicationContext(),
										"There is some problem in capturing the image, try again", Toast.LENGTH_SHORT)
										.show();
								resetchanges();
								finish();
								startActivity(getIntent());

							}
						}
					});
				}
			}
		}
	};

	/**
	 * Asks only for the JPEG callback. The decoded full-size bitmap is kept in cap_bitmap, so a
	 * storage grant that arrives later in onRequestPermissionsResult can still save it.
	 */
	private void takePicture() {
		mCamera.mCameraInstance.takePicture(null, null, new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(final byte[] data, final Camera camera) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inPurgeable = true;
				options.inInputShareable = true;
				cap_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				// Switches the GL view to drawing only when requested, so the preview stops
				// redrawing continuously after the shot.
				glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				if (hasPermission(perms[1])) {
					String resultPath = scanFile.saveImage(cap_bitmap);
					ShowAd(resultPath);
				} else {
					ActivityCompat.requestPermissions(MainActivity.this, new String[] { perms[1] },
							REQUEST_PERMISSION_STORAGE);
				}

			}
		});

	}

	/**
	 * Makes two passes. The first keeps sizes within 0.1 of the target ratio and picks the height
	 * closest to the target. The second, used only when nothing matched, ignores the ratio. For a
	 * 640x480 target (ratio 1.333), 1280x720 (1.78) is skipped, 800x600 differs by 120 and 640x480
	 * by 0, so 640x480 wins. Ties keep the first size listed because the comparison is strict.
	 */
	private Camera.Size getOptimalPreviewSize(final List<Camera.Size> sizes, final int w, final int h) {
		final double ASPECT_TOLERANCE = 0.1;
		if (sizes == null) {
			return null;
		}

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		final double targetRatio = (double) w / h;

		// Try to find an size match aspect ratio and size
		for (final Camera.Size size : sizes) {
			final double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (final Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
		final List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		return determineBestSize(sizes, PICTURE_SIZE_MAX_WIDTH);
	}

	/**
	 * Returns the widest 4:3 size that is at most widthThreshold wide. The ratio test uses integer
	 * division, so 1280x960 through 1280x962 all pass (320 == 320). If nothing qualifies, the
	 * first listed size is returned, and an empty list throws.
	 */
	protected Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
		Camera.Size bestSize = null;
		boolean isDesiredRatio;
		boolean isBetterSize;
		boolean isInBounds;

		for (final Camera.Size currentSize : sizes) {
			isDesiredRatio = currentSize.width / 4 == currentSize.height / 3;
			isBetterSize = bestSize == null || currentSize.width > bestSize.width;
			isInBounds = currentSize.width <= widthThreshold;

			if (isDesiredRatio && isInBounds && isBetterSize) {
				bestSize = currentSize;
			}
		}
		return bestSize == null ? sizes.get(0) : bestSize;
	}

	@Override
	public void onBackPressed() {

		if (fil_layout.getVisibility() == View.VISIBLE) {
			bar2.setVisibility(LinearLayout.VISIBLE);
			bar3.setVisibility(LinearLayout.VISIBLE);
			fil_layout.setVisibility(View.INVISIBLE);
			capture.setEnabled(true);
		} else {
			resetchanges();
			finish();
		}

	}

	// Request for new interstitial

	private void requestNewInterstitial() {
		// Any exception from building or loading the request is ignored, so ad loading cannot stop
		// the activity.
		try {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
			interstitial.loadAd(adRequest);
		} catch (Exception ignore) {

		}
	}

	/**
	 * Starts Preview with the saved file path and the capture settings, then shows the
	 * interstitial only if one has loaded. The bitmap is recycled first because Preview receives
	 * only the path. Clearing cap_clicked lets onResume re-enable the buttons.
	 */
	public void ShowAd(String name) {

		if (picmaker_dialog != null && picmaker_dialog.isShowing()) {
			picmaker_dialog.dismiss();
		}

		clearBitmap(cap_bitmap);

		Intent i = new Intent(this, Preview.class);
		i.putExtra("file_cap", name);
		i.putExtra("flag", flag);
		i.putExtra("rotation", rotation);
		i.putExtra("cameraId", mCamera.mCurrentCameraId);
		i.putExtra("filterPos", filterPosition);
		startActivity(i);
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
		cap_clicked = false;
	}

	/**
	 * Covers the eight toolbar buttons only. The hide control and the thumbnails stay active.
	 */
	public void disableall() {
		switch_camera.setEnabled(false);
		capture.setEnabled(false);
		timer.setEnabled(false);
		rectangle.setEnabled(false);
		square.setEnabled(false);
		random_filter.setEnabled(false);
		effects.setEnabled(false);
		gallery.setEnabled(false);
	}

	public void enableall() {
		switch_camera.setEnabled(true);
		capture.setEnabled(true);
		timer.setEnabled(true);
		rectangle.setEnabled(true);
		square.setEnabled(true);
		random_filter.setEnabled(true);
		effects.setEnabled(true);
		gallery.setEnabled(true);
	}

	/**
	 * Below API 23 permissions are granted at install time, so only later versions check at
	 * runtime.
	 */
	private boolean hasPermission(String permission) {
		return !isAboveLollipop() || (ActivityCompat.checkSelfPermission(this, permission)
				== PackageManager.PERMISSION_GRANTED);
	}

	private boolean isAboveLollipop() {
		// LOLLIPOP_MR1 is API 22, so this is true from API 23 onward.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_STORAGE:
			// Saves the bitmap captured before the request and opens Preview. A denial cancels the
			// capture and finishes.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				String resultPath=scanFile.saveImage(cap_bitmap);
				ShowAd(resultPath);
			} else {
				resetchanges();
				finish();
			}
			break;

		case REQUEST_PERMISSION_GALLERY:
			// A grant opens Preview with no extras, as openGallery does. A denial does nothing
			// more.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				clearBitmap(cap_bitmap);
				clearTimer();
				Intent i = new Intent(this, Preview.class);
				startActivity(i);
			} 
			break;
			
		case REQUEST_PERMISSION_CAMERA:
			// A denial finishes the activity, since nothing can be previewed without the camera.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mCamera.onResume();
	        } else {
	        	resetchanges();
				finish();
	        }
			break;
		}
	}

	/**
	 * Skips null and already recycled bitmaps, so calling it twice on the same bitmap is harmless.
	 */
	private void clearBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@Override
	public void onClick(View v) {
		// Views whose ids match no case fall through to the default and are ignored.
		switch (v.getId()) {
		case R.id.img_switch_camera:
			switchCamera();
			break;

		case R.id.gallery:
			openGallery(v);
			break;

		case R.id.square:
			setPreviewSquare();
			break;

		case R.id.rectangle:
			setPreviewRectangle();
			break;

		case R.id.timer:
			setTimer();
			break;

		case R.id.random:
			setRandomFilter();
			break;

		case R.id.button_capture:
			startCaptureImage();
			break;

		case R.id.effects:
			setFilters();
			break;

		case R.id.hideLayout:
			hideFilters();
			break;

		default:
			// do nothing
			break;
		}
	}

	/**
	 * Disables the toolbar and clears any captured bitmap and the timer before Preview opens
	 * without a capture. Without storage permission it asks first, and the result handler opens
	 * Preview.
	 */
	private void openGallery(View v) {
		if (!isClicked) {
			isClicked = true;
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					isClicked = false;
				}
			}, 2000);

			activeGallery();
			disableall();
			
			if (hasPermission(perms[1])) {
				clearBitmap(cap_bitmap);
				clearTimer();
				Intent i = new Intent(this, Preview.class);
				startActivity(i);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { perms[1] },
						REQUEST_PERMISSION_GALLERY);
			}
		}
	}

	/**
	 * Resets the countdown to 0, clears its label and hides the timer bar.
	 */
	private void clearTimer() {
		time = 0;
		time_bar.setProgress(time);
		seekBarValue.setText("");
		timer_layout.setVisibility(LinearLayout.GONE);
	}

	/**
	 * The active* methods below repaint the same tint group, each marking its own control with
	 * activeColor and the rest with deactiveColor.
	 */
	private void defaultColorFilter() {
		random_filter.setColorFilter(deactiveColor);
		gallery.setColorFilter(deactiveColor);
		rectangle.setColorFilter(deactiveColor);
		switch_camera.setColorFilter(defaultColor);
		capture.setColorFilter(captureBackground);
		effects.setColorFilter(deactiveColor);
		square.setColorFilter(deactiveColor);
		timer.setColorFilter(deactiveColor);
	}
	private void activeGallery() {
		random_filter.setColorFilter(deactiveColor);
		gallery.setColorFilter(activeColor);
		rectangle.setColorFilter(deactiveColor);
		square.setColorFilter(deactiveColor);
		timer.setColorFilter(deactiveColor);
	}

	/**
	 * Shows the thumbnail panel and hides the other bars. Capture stays disabled until hideFilters
	 * or Back restores it.
	 */
	private void setFilters() {
		activeFilters();
		bar2.setVisibility(LinearLayout.GONE);
		bar3.setVisibility(LinearLayout.INVISIBLE);
		timer_layout.setVisibility(LinearLayout.GONE);
		fil_layout.setVisibility(View.VISIBLE);
		capture.setEnabled(false);
		setThumbnailClickListeners(); // function called for image filters on linear layout
							// effects
	}

	private void activeFilters() {
		random_filter.setColorFilter(deactiveColor);
		gallery.setColorFilter(deactiveColor);
		rectangle.setColorFilter(deactiveColor);
		square.setColorFilter(deactiveColor);
		timer.setColorFilter(deactiveColor);

	}

	private void hideFilters() {
		fil_layout.setVisibility(View.INVISIBLE);
		bar2.setVisibility(LinearLayout.VISIBLE);
		bar3.setVisibility(LinearLayout.VISIBLE);
		capture.setEnabled(true);

	}

	/**
	 * Ignores taps within 2500 ms of the last switch. elapsedRealtime is monotonic, so changes to
	 * the wall clock do not affect this gap.
	 */
	private void switchCamera() {
		if (SystemClock.elapsedRealtime() - mLastClickTime < 2500) {
			return;
		}

		mLastClickTime = SystemClock.elapsedRealtime();
		mCamera.switchCamera();
	}

	/**
	 * Posts captureRunnable after time seconds on a new main-thread Handler. For example, time 5
	 * shows 5 down to 1 and shoots after 5000 ms, while time 0 posts it with no delay.
	 */
	private void startCaptureImage() {
		cap_clicked = true;
		activeCapture();
		disableall();
		timer_layout.setVisibility(LinearLayout.GONE);
		gallery.setEnabled(false);
		countDown(seekBarValue, time); // function called for program timer
										// screen
		myHandler = new Handler();
		myHandler.postDelayed(captureRunnable, time * 1000); // to capture
															// image
															// after
															// delay(program
															// timer)

	}

	private void activeCapture() {
		random_filter.setColorFilter(deactiveColor);
		gallery.setColorFilter(deactiveColor);
		rectangle.setColorFilter(deactiveColor);
		square.setColorFilter(deactiveColor);
		timer.setColorFilter(deactiveColor);
	}

	/**
	 * Each strip is (h - w) / 2 tall and w wide. For a 1080x1920 layout each strip is 420 px, so
	 * together they take 840 px and leave 1080 px of height. The layout must already be measured,
	 * which holds after a tap.
	 */
	private void setPreviewRectangle() {
		activeRectangle();
		flag = 1;
		int w = camera_layout.getWidth();
		int h = camera_layout.getHeight();
		ViewGroup.LayoutParams params = strip1.getLayoutParams();
		params.height = (h - w) / 2;
		params.width = w;
		strip1.setLayoutParams(params);
		ViewGroup.LayoutParams params1 = strip2.getLayoutParams();
		params1.height = (h - w) / 2;
		params1.width = w;
		strip2.setLayoutParams(params1);
		square.setVisibility(View.VISIBLE);
		rectangle.setVisibility(View.INVISIBLE);
		timer_layout.setVisibility(LinearLayout.GONE);
		strip1.setVisibility(View.VISIBLE);
		strip2.setVisibility(View.VISIBLE);

	}

	private void activeRectangle() {
		random_filter.setColorFilter(deactiveColor);
		gallery.setColorFilter(deactiveColor);
		rectangle.setColorFilter(activeColor);
		square.setColorFilter(activeColor);
		timer.setColorFilter(deactiveColor);
	}

	/**
	 * Hides both strips and shows the button that switches back.
	 */
	private void setPreviewSquare() {
		activeSquare();
		flag = 0;
		square.setVisibility(View.INVISIBLE);
		rectangle.setVisibility(View.VISIBLE);
		timer_layout.setVisibility(LinearLayout.GONE);
		strip1.setVisibility(View.INVISIBLE);
		strip2.setVisibility(View.INVISIBLE);
	}

	private void activeSquare() {
		random_filter.setColorFilter(deactiveColor);
		gallery.setColorFilter(deactiveColor);
		rectangle.setColorFilter(activeColor);
		square.setColorFilter(activeColor);
		timer.setColorFilter(deactiveColor);
	}

	/**
	 * Picks a random index, applies that filter and highlights only its thumbnail, even while the
	 * panel is hidden.
	 */
	private void setRandomFilter() {
		activeRandomFilter();
		randomPosition = getRandom(image_effects);
		Image_effect(randomPosition);
		highlightOnlyThumbnail(randomPosition);
	}

	private void activeRandomFilter() {
		random_filter.setColorFilter(activeColor);
		gallery.setColorFilter(deactiveColor);
		rectangle.setColorFilter(deactiveColor);
		square.setColorFilter(deactiveColor);
		timer.setColorFilter(deactiveColor);
		timer_layout.setVisibility(LinearLayout.GONE);
	}

	/**
	 * Installs a new seek bar listener each time the timer is opened. Each progress change becomes
	 * time and is shown as a label such as "3s".
	 */
	private void setTimer() {
		activeTimer();
		timer_layout.setVisibility(LinearLayout.VISIBLE);

		time_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				seekBarValue.setText(String.valueOf(progress).concat("s"));
				time = progress;
			}
		});
	}

	private void activeTimer() {
		random_filter.setColorFilter(deactiveColor);
		gallery.setColorFilter(deactiveColor);
		rectangle.setColorFilter(deactiveColor);
		square.setColorFilter(deactiveColor);
		timer.setColorFilter(activeColor);
	}

	/**
	 * Cancels the pending capture and countdown, resets the timer UI and releases the camera. Any
	 * exception is swallowed so callers can still finish or restart.
	 */
	private void resetchanges() { // changes called for onbackpressed to stop
									// capturing image over delay ie. while
									// program timer of capture time is enabled
		try {
			myHandler.removeCallbacks(captureRunnable);
			myHandler.removeMessages(0);
			text_animation.setAnimation(null);
			text_animation.setText("");
			seekBarValue.setText("");
			time_bar.setProgress(0);
			seekBarValue.setText(String.valueOf(0));
			// A count of 0 clears the label and the seek bar without starting an animation.
			countDown(seekBarValue, 0);
			mCamera.releaseCamera();
		} catch (final Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		// Stops orientation updates and releases the camera if it is still held. Failures are
		// ignored.
		super.onDestroy();
		try {
			myOrientationEventListener.disable();
			mCamera.releaseCamera();
		} catch (final Exception e) {

		}
	}

}
