package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ta.mwd.R;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.CameraPictureSize;
import com.ta.mwd.model.CameraPreviewSize;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundEvaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * <h1>Camera Capture Screen for MWD</h1>
 * Camera1Activity takes wound pictures using the legacy android.hardware.Camera API.
 */
public class Camera1Activity extends AppCompatActivity {
	/**
	 * Log tag
	 */
	private static final String TAG;

	static {
		// Class loading fails with NullPointerException unless the MwcApplication instance already
		// exists, so this screen can only run inside that application.
		Objects.requireNonNull(MwcApplication.get());
		TAG = "MWC";
	}

	/**
	 * Surface view used as preview before picture is taken.
	 */
	private SurfaceView preview = null;
	/**
	 * SurfaceHolder of the preview surface.
	 */
	private SurfaceHolder previewHolder = null;
	/**
	 * The Camera used for this activity
	 */
	private Camera camera = null;
	/**
	 * Used to determine if the camera preview is running.
	 */
	private boolean inPreview = false;
	/**
	 * used to determine if camera configuration successfully called.
	 */
	private boolean cameraConfigured = false;
	/**
	 * Callback method used to call camera class to take picture once button is pressed.
	 */
	private final Camera.PictureCallback mPicture;
	/**
	 * Sets maximum height of picture taken.
	 */
	private final int mMaxDim = 1080;
	/**
	 * Semi-transparent image 'underlay' of the most recent wound evaluation, placed on top of camera as a guide.
	 */
	private ImageView underlay;
	/**
	 * List of the supported preview sizes with their aspect ratios.
	 */
	private final List<CameraPreviewSize> previewSizeList;
	/**
	 * Seekbar placed in overlay. Controls opacity of overlay.
	 */
	private SeekBar barOpacity;
	/**
	 * Preferred size of image taken. Set using maximum dimension, and aspect ratio using the current display's aspect ratio.
	 */
	private Camera.Size mPreferredPictureSize;
	/**
	 * The aspect ratio of the current display
	 */
	private double displayAspectRatio;
	/**
	 * Either 0 or 1 - used to toggle the overlay on/off.
	 */
	private int TOGGLE_OVERLAY;
	/**
	 * The Wound ID. Used to associate wound evaluation image to the wound.
	 */
	private int woundId;
	/**
	 * The Wound Evaluation ID
	 */
	private int mostRecentEvaluationId;
	/**
	 * MWC Container sent with the AsyncHttpRequest for the most recent image.
	 */
	private MWCContainer icContainer;
	/**
	 * Current display height + width
	 */
	private int displayHeight = 0, displayWidth = 0;
	/**
	 * Progress dialog shown while the most recent image is loading.
	 */
	private ProgressDialog pd = null;
	/**
	 * Camera preview callback
	 */
	SurfaceHolder.Callback surfaceCallback;
	/**
	 * Seekbar value change callback.
	 */
	private final SeekBar.OnSeekBarChangeListener barOpacityOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
			// The bar's progress is used directly as the image alpha, which runs from 0 (fully
			// clear) to 255 (opaque), so the bar's range sets how opaque the underlay can get.
			underlay.setImageAlpha(i);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	public Camera1Activity() {
		super();
		previewSizeList = new ArrayList<>();
		mPicture = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// The picture bytes are passed through MwcApplication rather than the Intent; only
				// the two ids travel as extras.
				MwcApplication.get().setWoundImageBytes(data);
				Intent intent = new Intent(Camera1Activity.this, WoundImageActivity.class);
				intent.putExtra("woundId", woundId);
				intent.putExtra("mostRecentEvaluationId", mostRecentEvaluationId);
				startActivity(intent);
			}
		};

		surfaceCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder surfaceHolder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
				Camera.Parameters p;
				p = camera.getParameters();
				// The preview has to be stopped before the surface is reconfigured and restarted
				// below.
				if (inPreview) {
					camera.stopPreview();
				}
				WindowManager wm = (WindowManager) Camera1Activity.this
						.getSystemService(Context.WINDOW_SERVICE);
				Display d = wm.getDefaultDisplay();
				boolean displayRotationNinety = false;

				// In natural portrait the landscape sensor image is turned 90 degrees, so the
				// ratio is taken as height over width. For example, a 1080x1920 surface gives
				// 1920/1080 ≈ 1.78, which matches landscape camera sizes.
				if (d.getRotation() == Surface.ROTATION_0) {
					displayAspectRatio = (double) height / width;
					camera.setDisplayOrientation(90);
					displayRotationNinety = true;
				}
				// Other rotations use the pixel size read in onCreate.
				if (d.getRotation() == Surface.ROTATION_90 || d.getRotation() == Surface.ROTATION_270) {
					displayAspectRatio = (double) displayWidth / displayHeight;
				}
				if (d.getRotation() == Surface.ROTATION_180) {
					displayAspectRatio = (double) displayWidth / displayHeight;
				}
				// When the display is turned 90 degrees, width and height are swapped so the sizes
				// are given in the sensor's orientation.
				if (displayRotationNinety) {
					initPreview(height, width);
				} else {
					initPreview(width, height);
				}
				startPreview();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
				// Clearing the flag makes the next surfaceChanged apply the camera parameters
				// again.
				cameraConfigured = false;
			}
		};
	}

	@Override
	public void onUserInteraction() {
		IdleTimeoutHandler.get().resetIdleTimeout();
	}

	/**
	 * Returns to the WoundListActivity, clearing the activities above it.
	 */
	@Override
	public void onBackPressed() {
		final Intent intent = new Intent(this, WoundListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Create camera preview, set values needed to obtain the optimal camera size and initialize button and button listener.
	 * @param savedInstanceState savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera1);
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
		final Intent intent = getIntent();
		// Missing extras default to 0. An evaluation id of 0 means there is no earlier image, so
		// no underlay request is made and there is no toggle.
		woundId = intent.getIntExtra("woundId", 0);
		mostRecentEvaluationId = intent.getIntExtra("mostRecentEvaluationId", 0);
		preview = findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		underlay = findViewById(R.id.underlay);
		// The spinner is not cancelable; mostRecentResponse dismisses it, or the offline branch
		// that sends nothing.
		if (mostRecentEvaluationId > 0) {
			showProgressDialog();
			getMostRecentImageForUnderlay();
		}
		barOpacity = findViewById(R.id.opacity);
		// The layout's starting progress is applied before the listener is attached, so the
		// underlay matches the bar from the start.
		int opacity = barOpacity.getProgress();
		underlay.setImageAlpha(opacity);
		barOpacity.setOnSeekBarChangeListener(barOpacityOnSeekBarChangeListener);
		// Both stay hidden until the toggle is tapped; TOGGLE_OVERLAY starts at 0, meaning hidden.
		underlay.setVisibility(View.INVISIBLE);
		barOpacity.setVisibility(View.INVISIBLE);

		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		DisplayMetrics dp = new DisplayMetrics();
		display.getMetrics(dp);
		// These values are used by surfaceChanged for the non-portrait rotations.
		displayHeight = dp.heightPixels;
		displayWidth = dp.widthPixels;

		final ImageView toggleOverlay = findViewById(R.id.toggle_overlay);
		if (mostRecentEvaluationId == 0) {
			toggleOverlay.setVisibility(View.INVISIBLE);
		} else {
			toggleOverlay.setClickable(true);
			/* Sets up listener to turn semi-transparent overlay on/off. */
			toggleOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 0 means hidden and 1 means shown; any other value leaves the views
					// unchanged.
					switch (TOGGLE_OVERLAY) {
						case 0:
							underlay.setVisibility(View.VISIBLE);
							barOpacity.setVisibility(View.VISIBLE);
							TOGGLE_OVERLAY = 1;
							break;
						case 1:
							underlay.setVisibility(View.INVISIBLE);
							barOpacity.setVisibility(View.INVISIBLE);
							TOGGLE_OVERLAY = 0;
							break;
					}
				}
			});
		}
		Button pictureButton = findViewById(R.id.picture);
		pictureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the JPEG callback is supplied, so mPicture receives the compressed image
				// bytes. A tap while no preview runs (a second tap, or before it starts) is refused
				// by the camera and ignored.
				try {
					camera.takePicture(null, null, mPicture);
				} catch (RuntimeException e) {
					Log.e(TAG, "takePicture failed");
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The preview only starts here if the camera is still configured from an earlier surface;
		// otherwise surfaceChanged, whose callback onPause removed, starts it.
		camera = Camera.open();
		previewHolder.addCallback(surfaceCallback);
		startPreview();
	}

	@Override
	public void onPause() {
		// The preview is stopped before release. Releasing frees the camera for other apps, and
		// onResume opens it again.
		if (inPreview) {
			camera.stopPreview();
		}
		camera.release();
		camera = null;
		inPreview = false;
		// The next camera is configured afresh on the next surface.
		cameraConfigured = false;
		previewHolder.removeCallback(surfaceCallback);
		super.onPause();
	}

	/**
	 * Returns the preview size from getOptimalPreviewSize. As a side effect it sets
	 * mPreferredPictureSize to the tallest picture size whose ratio is within 0.1 of the display
	 * ratio and whose height is at most mMaxDim. For example, with a ratio of 1.78, 1920x1080
	 * (1.778) qualifies and 4032x3024 (1.33) does not.
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result = null;
		result = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), width, height);
		List<CameraPictureSize> pictureSizeList = new ArrayList<>();
		double a;
		int preferredWidth = 0;
		int preferredHeight = 0;
		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		for (Camera.Size size : pictureSizes) {
			a = (double) size.width / (double) size.height;
			CameraPictureSize cps = new CameraPictureSize();
			cps.setAspectRatio(a);
			cps.setSize(size);
			pictureSizeList.add(cps);
			if (Math.abs(a - displayAspectRatio) <= 0.1) {
				if (size.height <= mMaxDim) {
					if (preferredHeight == 0 || size.height > preferredHeight) {
						mPreferredPictureSize = size;
						preferredHeight = size.height;
						preferredWidth = size.width;
					}
				}
			}
		}
		// This fallback only runs when no size matched and none was chosen before; it takes the
		// first entry in CameraPictureSize's sort order.
		if (mPreferredPictureSize == null) {
			Collections.sort(pictureSizeList);
			CameraPictureSize c = pictureSizeList.get(0);
			mPreferredPictureSize = c.getSize();
		}
		if (mPreferredPictureSize != null) {
			preferredWidth = mPreferredPictureSize.width;
			preferredHeight = mPreferredPictureSize.height;
		}
		return result;
	}

	/**
	 * Picks the tallest size whose ratio is within 0.1 of the display ratio and whose height is at
	 * least h. If none qualifies, it takes the size whose height is closest to h, whatever its
	 * ratio. For example, with h=1200 and sizes 1920x1080 and 1280x720, nothing reaches 1200, so
	 * 1920x1080 is chosen (difference 120). Returns null when sizes is null.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		List<Camera.Size> hazards = new ArrayList<>();
		Camera.Size optimalSize = null;
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = displayAspectRatio;
		if (sizes == null) {
			return null;
		}
		int targetHeight = h;
		for (Camera.Size size : sizes) {
			CameraPreviewSize cps = new CameraPreviewSize();
			double a = (double) size.width / (double) size.height;
			cps.setAspectRatio(a);
			cps.setSize(size);
			previewSizeList.add(cps);
			if (Math.abs(a - targetRatio) <= ASPECT_TOLERANCE) {
				if (size.height >= targetHeight) {
					if (optimalSize == null || optimalSize.height < size.height) {
						optimalSize = size;
					}
				}
			}
		}
		if (optimalSize == null) {
			double minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	private void initPreview(int width, int height) {
		// A failure in setPreviewDisplay only shows a toast; configuration still goes ahead.
		if (camera != null && previewHolder.getSurface() != null) {
			try {
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				Log.e(TAG, "Exception in setPreviewDisplay()");
				Toast.makeText(Camera1Activity.this, t.getMessage(), Toast.LENGTH_LONG).show();
			}

			// Parameters are applied once per surface; surfaceDestroyed clears the flag.
			if (!cameraConfigured) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = getBestPreviewSize(width, height, parameters);
				// With no preview size the camera stays unconfigured and startPreview does
				// nothing.
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					// mPreferredPictureSize was just set by getBestPreviewSize.
					parameters.setPictureSize(mPreferredPictureSize.width, mPreferredPictureSize.height);
					camera.setParameters(parameters);
					cameraConfigured = true;

				}
			} else {
				Log.i(TAG, "camera is configured");
			}
		}
	}

	private void startPreview() {
		// This does nothing until the camera has been configured, which covers onResume running
		// before any surface exists.
		if (cameraConfigured && camera != null) {
			camera.startPreview();
			inPreview = true;
		}
	}

	private void getMostRecentImageForUnderlay() {
		WoundEvaluation we = new WoundEvaluation();
		Wound w = new Wound();
		w.setWoundEvaluation(we);
		we.setWoundEvaluationId(mostRecentEvaluationId);
		icContainer = new MWCContainer();
		icContainer.setWound(w);
		icContainer.setUser(MwcApplication.get().sessionUser);
		icContainer.setSession(MwcApplication.get().sessionSession);
		icContainer.setModule(ModuleEnum.WOUND);
		icContainer.setOperation(OpEnum.GET_WOUND_GALLERY_IMAGE);
		icContainer.setInstallation(MwcApplication.get().sessionInstallation);
		icContainer.setSource(MwcApplication.get().source);
		icContainer.setDeviceSize(MwcApplication.get().deviceSize);
		icContainer.setApp(getString(R.string.Android_MWD_Provider));
		AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(new IAsyncHttpRequest() {
			@Override
			public void onResponse(MWCContainer mwcContainer) {
				Camera1Activity.this.mostRecentResponse(mwcContainer);
			}
		});
		if (asyncHttpRequest.isConnected()) {
			asyncHttpRequest.execute(icContainer);
		} else {
			Utils.showNoConnectionDialog(getFragmentManager(), TAG);
			pd.dismiss();
		}

	}

	private void mostRecentResponse(MWCContainer mwcContainer) {
		if (pd != null) {
			pd.dismiss();
		}
		// For an expired or invalid session, a login prompt is shown and the underlay is left
		// empty.
		if (mwcContainer.getFaultCode() != null &&
				(mwcContainer.getFaultCode() == FaultCode.SESSION_EXPIRED ||
				mwcContainer.getFaultCode() == FaultCode.SESSION_INVALID)) {
			FragmentManager fragmentManager = getFragmentManager();
			OkCancelDialogFragment ocd = new OkCancelDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
			args.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
			ocd.setArguments(args);
			ocd.show(fragmentManager, TAG);
		} else {
			// decodeByteArray returns null for undecodable data, and a null bitmap leaves the
			// underlay without an image.
			Bitmap bitmap = decodeBase64(mwcContainer.getWound().getWoundEvaluation().getGalleryImageBase64());
			MwcApplication.get().setMostRecentEvalDate(mwcContainer.getWound().getWoundEvaluation().getCreated());
			underlay.setImageBitmap(bitmap);
		}
	}

	private Bitmap decodeBase64(String input) {
		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

	private void showProgressDialog() {
		pd = new ProgressDialog(this, R.style.progressSpinner);
		pd.setCancelable(false);
		pd.setProgressStyle(android.R.style.Widget_Material_ProgressBar_Large);
		pd.show();
	}

}
