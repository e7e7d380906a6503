package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundEvaluation;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * <h1>Camera Capture Screen for MWD</h1>
 * Camera2Activity takes wound pictures using the android.hardware.camera2 API. It uses the same
 * layout as Camera1Activity: a SurfaceView preview, the underlay of the most recent evaluation with
 * its opacity bar and toggle, and the picture button.
 */
public class Camera2Activity extends AppCompatActivity {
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
	 * Sets maximum height of picture taken.
	 */
	private final int mMaxDim = 1080;
	/**
	 * SurfaceHolder of the preview surface.
	 */
	private SurfaceHolder previewHolder = null;
	/**
	 * True while the preview surface exists.
	 */
	private boolean surfaceReady = false;
	/**
	 * The back facing camera, open between onResume and onPause.
	 */
	private CameraDevice cameraDevice = null;
	/**
	 * Session feeding the preview surface and the JPEG reader.
	 */
	private CameraCaptureSession captureSession = null;
	/**
	 * Receives the JPEG of the still capture.
	 */
	private ImageReader imageReader = null;
	/**
	 * Preview and picture sizes of the opened camera.
	 */
	private Size previewSize, pictureSize;
	/**
	 * Semi-transparent image 'underlay' of the most recent wound evaluation, placed on top of camera as a guide.
	 */
	private ImageView underlay;
	/**
	 * Seekbar placed in overlay. Controls opacity of overlay.
	 */
	private SeekBar barOpacity;
	/**
	 * The aspect ratio (long side over short side) of the current display.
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
	 * Progress dialog shown while the most recent image is loading.
	 */
	private ProgressDialog pd = null;

	private final SeekBar.OnSeekBarChangeListener barOpacityOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
			underlay.setImageAlpha(i);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			surfaceReady = true;
			startPreview();
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			surfaceReady = false;
		}
	};

	private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			cameraDevice = camera;
			startPreview();
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			camera.close();
			cameraDevice = null;
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			camera.close();
			cameraDevice = null;
			Log.e(TAG, "Camera error " + error);
			Toast.makeText(Camera2Activity.this, "Camera error " + error, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Hands each still capture's JPEG bytes on to onPictureTaken.
	 */
	private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			Image image = reader.acquireLatestImage();
			if (image == null) {
				return;
			}
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);
			image.close();
			onPictureTaken(data);
		}
	};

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera1);
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
		final Intent intent = getIntent();
		// An evaluation id of 0 means there is no earlier image, so no underlay request is made
		// and there is no toggle.
		woundId = intent.getIntExtra("woundId", 0);
		mostRecentEvaluationId = intent.getIntExtra("mostRecentEvaluationId", 0);
		SurfaceView preview = findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);

		underlay = findViewById(R.id.underlay);
		if (mostRecentEvaluationId > 0) {
			getMostRecentImageForUnderlay();
			showProgressDialog();
		}
		barOpacity = findViewById(R.id.opacity);
		underlay.setImageAlpha(barOpacity.getProgress());
		barOpacity.setOnSeekBarChangeListener(barOpacityOnSeekBarChangeListener);
		underlay.setVisibility(View.INVISIBLE);
		barOpacity.setVisibility(View.INVISIBLE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayAspectRatio = (double) Math.max(dm.widthPixels, dm.heightPixels)
				/ Math.min(dm.widthPixels, dm.heightPixels);

		final ImageView toggleOverlay = findViewById(R.id.toggle_overlay);
		if (mostRecentEvaluationId == 0) {
			toggleOverlay.setVisibility(View.INVISIBLE);
		} else {
			toggleOverlay.setClickable(true);
			/* Turns the semi-transparent overlay on/off. */
			toggleOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
				takePicture();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	public void onPause() {
		// Closing frees the camera for other apps; onResume opens it again.
		if (captureSession != null) {
			captureSession.close();
			captureSession = null;
		}
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
		super.onPause();
	}

	/**
	 * Passes the JPEG bytes through MwcApplication to WoundImageActivity; only the two ids travel
	 * as extras.
	 */
	void onPictureTaken(byte[] data) {
		MwcApplication.get().setWoundImageBytes(data);
		Intent intent = new Intent(Camera2Activity.this, WoundImageActivity.class);
		intent.putExtra("woundId", woundId);
		intent.putExtra("mostRecentEvaluationId", mostRecentEvaluationId);
		startActivity(intent);
	}

	/**
	 * Opens the back facing camera (the last one listed, as CameraDelegateActivity picks it) and
	 * chooses the preview and picture sizes. Without a back camera nothing is opened.
	 */
	private void openCamera() {
		CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		try {
			String backCameraId = null;
			StreamConfigurationMap map = null;
			for (String cameraId : cameraManager.getCameraIdList()) {
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
					backCameraId = cameraId;
					map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				}
			}
			if (backCameraId == null) {
				return;
			}
			pictureSize = chooseSize(map == null ? null : map.getOutputSizes(ImageFormat.JPEG));
			previewSize = chooseSize(map == null ? null : map.getOutputSizes(SurfaceHolder.class));
			imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
			imageReader.setOnImageAvailableListener(imageAvailableListener, null);
			cameraManager.openCamera(backCameraId, cameraStateCallback, null);
		} catch (CameraAccessException e) {
			Log.e(TAG, "Exception in openCamera()");
			Toast.makeText(Camera2Activity.this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Picks the tallest size whose ratio is within 0.1 of the display ratio and whose height is at
	 * most mMaxDim; else the first size listed. 1920x1080 stands in when the camera lists none.
	 */
	private Size chooseSize(Size[] sizes) {
		if (sizes == null || sizes.length == 0) {
			return new Size(1920, 1080);
		}
		Size chosen = null;
		for (Size size : sizes) {
			double a = (double) size.getWidth() / size.getHeight();
			if (Math.abs(a - displayAspectRatio) <= 0.1 && size.getHeight() <= mMaxDim) {
				if (chosen == null || size.getHeight() > chosen.getHeight()) {
					chosen = size;
				}
			}
		}
		return chosen != null ? chosen : sizes[0];
	}

	/**
	 * Starts the repeating preview once both the camera and the preview surface are there.
	 */
	private void startPreview() {
		if (cameraDevice == null || !surfaceReady || captureSession != null) {
			return;
		}
		previewHolder.setFixedSize(previewSize.getWidth(), previewSize.getHeight());
		try {
			cameraDevice.createCaptureSession(Arrays.asList(previewHolder.getSurface(), imageReader.getSurface()),
					new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession session) {
							if (cameraDevice == null) {
								return;
							}
							captureSession = session;
							try {
								CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
								builder.addTarget(previewHolder.getSurface());
								builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
								session.setRepeatingRequest(builder.build(), null, null);
							} catch (CameraAccessException e) {
								Log.e(TAG, "Exception in setRepeatingRequest()");
								Toast.makeText(Camera2Activity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession session) {
							Log.e(TAG, "Camera session configuration failed");
							Toast.makeText(Camera2Activity.this, "Camera session configuration failed", Toast.LENGTH_LONG).show();
						}
					}, null);
		} catch (CameraAccessException e) {
			Log.e(TAG, "Exception in createCaptureSession()");
			Toast.makeText(Camera2Activity.this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Captures one JPEG into the image reader; its listener hands the bytes on. Does nothing
	 * before the preview session is running.
	 */
	private void takePicture() {
		if (captureSession == null) {
			return;
		}
		try {
			CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(imageReader.getSurface());
			builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			captureSession.capture(builder.build(), null, null);
		} catch (CameraAccessException e) {
			Log.e(TAG, "Exception in takePicture()");
			Toast.makeText(Camera2Activity.this, e.getMessage(), Toast.LENGTH_LONG).show();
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
				Camera2Activity.this.mostRecentResponse(mwcContainer);
			}
		});
		if (asyncHttpRequest.isConnected()) {
			asyncHttpRequest.execute(icContainer);
		} else {
			Utils.showNoConnectionDialog(getFragmentManager(), TAG);
		}
	}

	private void mostRecentResponse(MWCContainer mwcContainer) {
		if (pd != null) {
			pd.dismiss();
		}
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
