/*
 * Shows a captured wound photo, shrunk and turned upright, and uploads it as a Base64 JPEG to
 * create a new wound evaluation. onCreate reads the image bytes that the camera step left in
 * MwcApplication. With no bytes it asks for a retake and starts CameraDelegateActivity; otherwise
 * loadBitmap decodes, rotates, displays and encodes them into imageBase64. The continue button
 * packs that string, the wound's site and model and the patient's contact fields into an
 * MWCContainer and sends it through AsyncHttpRequest. On success postWoundResponse opens
 * WoundObsActivity with the new evaluation id, and a progress dialog in pd spans the request.
 */
package com.ta.mwd.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ta.mwd.R;
import com.ta.mwd.application.AlertDialogGlobal;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.StatusEnum;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundEvaluation;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class WoundImageActivity extends Activity {

	/**
	 * Taken from the selected patient if one is set, else left null; it is sent with the upload
	 * and passed on to WoundObsActivity.
	 */
	private UUID patientId;
	/**
	 * Both ids come from the launching intent and default to 0. They are forwarded unchanged to a
	 * camera retake and to WoundObsActivity, and an evaluation id of 0 also suppresses the
	 * debridement prompt.
	 */
	private int woundId;
	private int mostRecentEvaluationId;
	private Bitmap mBitmap;
	/**
	 * Raw image bytes as held by MwcApplication; loadBitmap reads them again from MwcApplication.
	 */
	private byte[] mBytes;
	private ImageView woundImageView;
	/**
	 * The resized bitmap as a quality-70 JPEG, Base64 encoded. It stays null when there was no
	 * image, which keeps the continue button disabled.
	 */
	private String imageBase64;
	/**
	 * Created anew by each showProgress call; the offline branch of postWound dismisses it
	 * directly, so showProgress must run before postWound.
	 */
	private ProgressDialog pd = null;

	/**
	 * Returns the largest power of two for which both halved dimensions, divided by it, stay at or
	 * above the request, so the decode is never smaller than asked. Options must already hold
	 * outWidth and outHeight from a bounds-only decode. Example: a 4000x3000 image with a 1067x800
	 * request halves to 2000x1500; at 1 both fit so it doubles to 2, at 2 the height 750 is under
	 * 800, so 2 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		int inSampleSize = 1;

		// An image already within the request on both sides is decoded at full size, with a sample
		// size of 1.
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns date2 minus date1 in the given unit, and TimeUnit.convert truncates: 90 minutes in
	 * SECONDS gives 5400, and 59.9 seconds gives 59. The result is negative when date2 is earlier.
	 */
	public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
		long diffInMillis = date2.getTime() - date1.getTime();
		return timeUnit.convert(diffInMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onUserInteraction() {
		// Each touch or key event restarts the shared idle timer.
		IdleTimeoutHandler.get().resetIdleTimeout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wound_image);

		if (MwcApplication.get().getSelectedPatient() != null) {
			this.patientId = MwcApplication.get().getSelectedPatient()
					.getPatientId();
		}
		Intent intent = getIntent();
		this.woundId = intent.getIntExtra("woundId", 0);
		this.mostRecentEvaluationId = intent.getIntExtra(
				"mostRecentEvaluationId", 0);
		this.woundImageView = findViewById(R.id.fullCameraImage);
		// The image bytes reach this activity through the application singleton, not through the
		// intent.
		this.mBytes = MwcApplication.get().getWoundImageBytes();
		mBitmap = mBytes != null
				? BitmapFactory.decodeByteArray(mBytes, 0, mBytes.length)
				: null;

		// With no image the user is asked to retake and CameraDelegateActivity is started with the
		// same ids. This activity still finishes its setup, leaving imageBase64 null.
		if (this.mBytes == null || this.mBytes.length == 0) {
			android.app.FragmentManager fm = this.getFragmentManager();
			OkCancelDialogFragment okCancelDialogFragment = new OkCancelDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("title", OkCancelEnum.NOTICE_GENERAL.name());
			bundle.putString("message", "Please try taking the picture again!");
			okCancelDialogFragment.setArguments(bundle);
			okCancelDialogFragment.show(fm, "JDH");
			Intent loadCameraIntent = new Intent(this.getApplicationContext(),
					com.ta.mwd.activity.CameraDelegateActivity.class);
			loadCameraIntent.putExtra("woundId", woundId);
			loadCameraIntent.putExtra("mostRecentEvaluationId",
					mostRecentEvaluationId);
			startActivity(loadCameraIntent);
		} else {
			// Called on the main thread, runOnUiThread runs its work at once, so imageBase64 is
			// already set when the continue button's state is chosen below.
			loadBitmap();
		}

		// Runs whether or not an image was loaded, and always clears the debridement flag first.
		showDebridementDialog();

		Button retakeButton = findViewById(R.id.retake_button);
		Button continueButton = findViewById(R.id.continue_button);
		// Without a picture there is nothing to upload.
		continueButton.setEnabled(imageBase64 != null);

		// Retake starts a new camera capture for the same wound without finishing this activity.
		retakeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent retakeIntent = new Intent(getApplicationContext(),
						com.ta.mwd.activity.CameraDelegateActivity.class);
				retakeIntent.putExtra("woundId", woundId);
				retakeIntent.putExtra("mostRecentEvaluationId",
						mostRecentEvaluationId);
				startActivity(retakeIntent);
			}

		});

		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This spinner cannot be cancelled and is dismissed in postWoundResponse, or offline
				// in postWound.
				showProgress();
				// Session, installation and device fields come from MwcApplication's current
				// session; POST_WOUND_IMAGE2 selects the upload operation.
				MWCContainer wiContainer = new MWCContainer();
				wiContainer.setUser(MwcApplication.get().sessionUser);
				wiContainer.setSession(MwcApplication.get().sessionSession);
				wiContainer.setModule(ModuleEnum.WOUND);
				wiContainer.setOperation(OpEnum.POST_WOUND_IMAGE2);
				wiContainer
						.setInstallation(MwcApplication.get().sessionInstallation);
				wiContainer.setSource(MwcApplication.get().source);
				wiContainer.setDeviceSize(MwcApplication.get().deviceSize);
				wiContainer.setApp(getString(R.string.Android_MWD_Provider));

				// The wound carries the site position and model stored earlier in MwcApplication.
				// The evaluation carries the image, the uploading user and the debridement answer.
				Wound wiWound = new Wound();
				wiWound.setWoundId(woundId);
				wiWound.setSitex(MwcApplication.get().getTargetX());
				wiWound.setSitey(MwcApplication.get().getTargetY());
				wiWound.setModelId(MwcApplication.get().getModelSelected());

				WoundEvaluation wiEvaluation = new WoundEvaluation();
				wiEvaluation.setImageBase64(imageBase64);
				wiEvaluation.setUserId(MwcApplication.get().sessionUser
						.getUserId());
				wiEvaluation.setDebridement(MwcApplication.get()
						.isDebridement());
				wiWound.setWoundEvaluation(wiEvaluation);

				Patient wiPatient = new Patient();
				wiPatient.setPatientId(patientId);

				// Each contact field is copied from the global patient only when both the patient
				// and that field are non-null, so absent values stay unset on wiPatient.
				if (MwcApplication.get().getGlobalPatient() != null
						&& MwcApplication.get().getGlobalPatient().getGender() != null) {
					wiPatient.setGender(MwcApplication.get().getGlobalPatient().getGender());
				}

				if (MwcApplication.get().getGlobalPatient() != null
						&& MwcApplication.get().getGlobalPatient()
						.getPhoneExtension() != null) {
					wiPatient.setPhoneExtension(MwcApplication.get()
							.getGlobalPatient().getPhoneExtension());
				}

				if (MwcApplication.get().getGlobalPatient() != null
						&& MwcApplication.get().getGlobalPatient().getSex() != null) {
					wiPatient.setSex(MwcApplication.get().getGlobalPatient().getSex());
				}

				if (MwcApplication.get().getGlobalPatient() != null
						&& MwcApplication.get().getGlobalPatient().getPhone() != null) {
					wiPatient.setPhone(MwcApplication.get().getGlobalPatient().getPhone());
				}

				if (MwcApplication.get().getGlobalPatient() != null
						&& MwcApplication.get().getGlobalPatient().getEmail() != null) {
					wiPatient.setEmail(MwcApplication.get().getGlobalPatient().getEmail());
				}

				wiContainer.setWound(wiWound);
				wiContainer.setPatient(wiPatient);
				wiContainer.setPatientDocumentation(MwcApplication.get()
						.getPatientDocumentation());
				postWound(wiContainer);
			}
		});
	}

	/**
	 * Non-cancellable spinner, so back presses and outside touches do not dismiss it.
	 */
	private void showProgress() {
		pd = new ProgressDialog(this,
				R.style.progressSpinner);
		pd.setCancelable(false);
		pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		pd.show();
	}

	/**
	 * Runs the request on AsyncHttpRequest and routes its result to postWoundResponse. When
	 * isConnected reports no network, a no-connection dialog appears and the spinner is dismissed
	 * here, since no response will come.
	 */
	private void postWound(MWCContainer wiContainer) {
		IAsyncHttpRequest asyncResponse = new IAsyncHttpRequest() {
			@Override
			public void onResponse(MWCContainer returnContainer) {

				postWoundResponse(returnContainer);
			}
		};

		AsyncHttpRequest task = new AsyncHttpRequest(asyncResponse);
		if (task.isConnected()) {
			task.execute(wiContainer);
		} else {
			Utils.showNoConnectionDialog(this.getFragmentManager(), "JDH");
			pd.dismiss();
		}
	}

	/**
	 * Handles the upload reply in a fixed order: a session fault first, then a missing reply or
	 * status, then FAILURE, and only then success.
	 */
	private void postWoundResponse(MWCContainer wiContainer) {

		if (pd != null) {
			pd.dismiss();
		}

		// An expired or invalid session shows a login notice and skips all other handling.
		if (wiContainer != null && wiContainer.getFaultCode() != null
				&& (wiContainer.getFaultCode() == FaultCode.SESSION_EXPIRED || wiContainer
						.getFaultCode() == FaultCode.SESSION_INVALID)) {
			android.app.FragmentManager fm = this.getFragmentManager();
			OkCancelDialogFragment okCancelDialogFragment = new OkCancelDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
			bundle.putString(
					"message",
					"Your user session has expired or is invalid. Please login to establish a new session.");
			okCancelDialogFragment.setArguments(bundle);
			okCancelDialogFragment.show(fm, "JDH");
		} else {
			// A null container or null status means the server reply could not be read.
			if (wiContainer == null || wiContainer.getResponseStatus() == null) {
				AlertDialogGlobal
						.getIdleTimeoutAlert(
								this,
								"Error",
								"Unable to communicate with the Tissue Analytics server. Please contact us for assistance.")
						.show();
			}

			if (wiContainer != null && wiContainer.getResponseStatus() != null) {
				// A FAILURE status is logged and its message shown; the user stays here.
				if (wiContainer.getResponseStatus() == StatusEnum.FAILURE) {
					Log.i("jdh", "POST_WOUND_IMAGE2 failed");
					AlertDialogGlobal.getIdleTimeoutAlert(this, "Error", wiContainer.getResponseUserMessage()).show();
				} else {
					// Success navigates only when the reply includes the new evaluation id;
					// without it a warning is logged and the user stays here.
					if (wiContainer != null
							&& wiContainer.getWound() != null
							&& wiContainer.getWound().getWoundEvaluation() != null
							&& wiContainer.getWound().getWoundEvaluation()
									.getWoundEvaluationId() != null) {

						int woundEvalId = wiContainer.getWound()
								.getWoundEvaluation().getWoundEvaluationId();

						// WoundObsActivity receives the wound id, both the new and the previous
						// evaluation ids, and the patient id.
						Intent postIntent = new Intent(getApplicationContext(),
								com.ta.mwd.activity.WoundObsActivity.class);
						postIntent.putExtra("woundId", woundId);
						postIntent.putExtra("newEvaluationId", woundEvalId);
						postIntent.putExtra("mostRecentEvaluationId",
								mostRecentEvaluationId);
						postIntent.putExtra("patientId", this.patientId);
						startActivity(postIntent);

					} else {
						Log.w("JDH",
								"houston, we have a problem. no eval id");
					}
				}
			}
		}

	}

	/**
	 * Decodes the shared bytes at a reduced sample size, turns a wider-than-tall result upright,
	 * shows it, stores it in MwcApplication and encodes it for upload. Example, a 4000x3000
	 * landscape photo: the sides swap to 3000 by 4000. outWidth becomes round(4000*800/3000)=1067
	 * and outHeight 800, and since 1067 is over 800 there is no swap. inSampleSize is 2, the
	 * decode gives 2000x1500, and the rotation yields 1500x2000.
	 */
	private void loadBitmap() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBytes = MwcApplication.get().getWoundImageBytes();
				mBitmap = BitmapFactory.decodeByteArray(mBytes, 0,
						mBytes.length);

				int maxSize = 800;
				int outWidth;
				int outHeight;

				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// A bounds-only pass reads the size and type without allocating pixels.
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(mBytes, 0, mBytes.length,
						bmOptions);

				int inHeight = bmOptions.outHeight;
				int inWidth = bmOptions.outWidth;
				String inMimeType = bmOptions.outMimeType;

				boolean landscape;

				// A square image counts as portrait.
				if (inHeight < inWidth) {
					landscape = true;
				} else {
					landscape = false;
				}

				if (landscape) {
					outWidth = inHeight;
					outHeight = inWidth;
				} else {
					outHeight = inHeight;
					outWidth = inWidth;
				}

				// Scale the longer side relative to a fixed size for the shorter one
				outWidth = Math.round(outHeight * (float) maxSize / outWidth);
				outHeight = maxSize;

				// For a landscape image whose scaled width came out at or under 800, width and
				// height swap so the width becomes 800.
				if (landscape) {
					if (outWidth <= maxSize) {
						int b = outWidth;
						outWidth = maxSize;
						outHeight = b;
					}
				}

				// Calculate inSampleSize
				bmOptions.inSampleSize = calculateInSampleSize(bmOptions,
						outWidth, outHeight);

				// Decode bitmap with inSampleSize set
				bmOptions.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeByteArray(mBytes, 0, mBytes.length,
						bmOptions);

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				// Any result wider than tall is rotated 90 degrees clockwise, so the image both
				// shown and uploaded is portrait.
				if (width > height) {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
							bitmap.getHeight(), matrix, true);
				}

				woundImageView.setImageBitmap(bitmap);

				// Set the Bitmap data to be uploaded
				MwcApplication.get().setResizedWoundImageBitmap(bitmap);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				// this is where we can reduce the size of the upload
				// we can compress the image + change the quality
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
				byte[] b = baos.toByteArray();

				// Base64.DEFAULT inserts line breaks into the encoded string.
				imageBase64 = Base64.encodeToString(b, Base64.DEFAULT);
			}
		});
	}

	/**
	 * Each image starts as not post-debridement; only "Yes" to the prompt marks it. The prompt
	 * appears only for a wound with an earlier evaluation, when the most recent evaluation is less
	 * than an hour old. A future date gives a negative difference, which also shows it.
	 */
	private void showDebridementDialog() {
		MwcApplication.get().setDebridement(false);
		if (mostRecentEvaluationId == 0 || MwcApplication.get().getMostRecentEvalDate() == null) {
			return;
		}
		Date currentDate = new Date();
		Long rawMostRecentDate = MwcApplication.get()
				.getMostRecentEvalDate();
		// The stored raw timestamp is converted by Utils.formatDateFromTimezone; a null or
		// non-positive result skips the prompt.
		Date fmtMostRecentDate = Utils.formatDateFromTimezone(rawMostRecentDate);
		if (fmtMostRecentDate == null || fmtMostRecentDate.getTime() <= 0) {
			return;
		}

		long seconds = getDateDiff(fmtMostRecentDate, currentDate,
				TimeUnit.SECONDS);

		// Example: an evaluation 30 minutes old gives 1800 seconds and shows the prompt, while one
		// 2 hours old gives 7200 and does not.
		if (seconds < 3600) {
			android.app.FragmentManager fm = this.getFragmentManager();
			OkCancelDialogFragment okCancelDialogFragment = new OkCancelDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("title", OkCancelEnum.DEBRIDEMENT.name());
			bundle.putString("message", "Is this a post-debridement image?");
			okCancelDialogFragment.setArguments(bundle);
			okCancelDialogFragment.show(fm, "JDH");
		}
	}
}
