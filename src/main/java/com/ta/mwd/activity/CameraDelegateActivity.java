package com.ta.mwd.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.legacy.app.ActivityCompat;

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
import com.ta.mwd.model.Patient;

import java.util.Objects;

/**
 * <h1>CameraDelegateActivity</h1>
 * This Activity decides whether camera2 or camera is to be implemented. It invokes the proper API based on the Android
 * version and the device level of the back facing camera.
 * <p>
 * Android phones and tablets below Android M with the device level of LEVEL_LEGACY are to use camera1 API. Otherwise, they will use camera2
 */
public class CameraDelegateActivity extends AppCompatActivity {

    /** The Wound ID */
    private int woundId;
    /** The Wound EvaluationID */
    private int mostRecentEvaluationId;
    private Integer mLensFacingId;
    private CameraCharacteristics mCameraCharacteristics;
    private int mDeviceLevel;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String TAG;
    private String mBackFacingCameraId;

    static {
        // Class loading fails with NullPointerException unless the MwcApplication instance already
        // exists.
        Objects.requireNonNull(MwcApplication.get());
        TAG = "MWC";
    }


    @Override
    public void onUserInteraction() {
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        final Intent intent = getIntent();
         woundId = intent.getIntExtra("woundId", 0);
         mostRecentEvaluationId = intent.getIntExtra("mostRecentEvaluationId", 0);
        // init finds the back camera and then validates the session; a camera screen is opened
        // only from the session response.
        init();
     }

    /**
     * Displays an OKCancelDialogFragment asking to seek emergency medical attention.
     */
    private void showMwdEmergency() {
        // This requires a selected patient on MwcApplication.
        Patient p = MwcApplication.get().getSelectedPatient();
        FragmentManager fragmentManager = getFragmentManager();
        OkCancelDialogFragment ocd = new OkCancelDialogFragment();
        ocd.setEmergencyAttention(p.getPatientId());
        Bundle args = new Bundle();
        args.putString("title", OkCancelEnum.MWD_SEEK_EMERG_ATTN.name());
        // The message holds HTML tags and entities, so it reads correctly only where the dialog
        // renders it as HTML.
        args.putString("message", "If the patient is experiencing any of the following, <b>STOP</b> and seek emergency medical attention:<br />&#8226; fevers<br />&#8226; chills<br />&#8226; night sweats<br />&#8226; nausea<br />&#8226; vomiting<br />&#8226; chest pain<br />&#8226; shortness of breath");
        ocd.setArguments(args);
        ocd.show(fragmentManager, TAG);
    }
    private void delegate() {
        // The legacy API is used only when both conditions hold. If no back camera was found,
        // mDeviceLevel stays 0 (LIMITED), so the camera2 path is taken.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mDeviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            Intent intentLegacy = new Intent(CameraDelegateActivity.this, Camera1Activity.class);
            intentLegacy.putExtra("woundId", woundId);
            intentLegacy.putExtra("mostRecentEvaluationId", mostRecentEvaluationId);
            // No runtime permission request is made here; below M, the camera permission is
            // granted at install time.
            startActivity(intentLegacy);
        } else {
            // Request the camera permission if it has not been granted.
            if (ActivityCompat.checkSelfPermission(CameraDelegateActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            } else {
                startCamera2Intent();
            }
        }
    }
    // Callback received when a permissions request has been completed.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An interrupted request delivers empty arrays, which is treated as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera2Intent();
            } else {
                FragmentManager fm = getFragmentManager();
                // Pressing OK in this dialog finishes this activity.
                ErrorDialog.newInstance(getString(R.string.request_permission)).show(fm, TAG);

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startCamera2Intent() {
        Intent intentCamera2 = new Intent(CameraDelegateActivity.this, Camera2Activity.class);
        intentCamera2.putExtra("woundId", woundId);
        intentCamera2.putExtra("mostRecentEvaluationId", mostRecentEvaluationId);
        startActivity(intentCamera2);
    }
    private void init() {
        CameraManager mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // If several cameras face back, the last one listed wins. mLensFacingId and
            // mCameraCharacteristics end up holding whatever camera was enumerated last.
            for (String cameraId : mCameraManager.getCameraIdList()) {
                mCameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);
                mLensFacingId = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // Keep track of the back facing camera and skip the front facing
                if (mLensFacingId != null && mLensFacingId == CameraCharacteristics.LENS_FACING_BACK) {
                    mBackFacingCameraId = cameraId;
                    mDeviceLevel = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                }
            }
        } catch (CameraAccessException e) {
            // On an access error the device level stays 0, and the session check still runs.
            e.printStackTrace();
        }
        checkSessionState();
    }

    /**
     * Checks the state of the current user session. This makes an AsyncHttpRequest
     * validating the session cached on MwcApplication. This method is called in {@link #init}
     * to make sure the user is logged in before the camera is opened.
     */
    private void checkSessionState()
    {
        MWCContainer icContainer = new MWCContainer();
        icContainer.setUser(MwcApplication.get().sessionUser);
        icContainer.setSession(MwcApplication.get().sessionSession);
        icContainer.setModule(ModuleEnum.SESSION);
        icContainer.setOperation(OpEnum.VALIDATE_SESSION);
        icContainer.setInstallation(MwcApplication.get().sessionInstallation);
        icContainer.setSource(MwcApplication.get().source);
        icContainer.setDeviceSize(MwcApplication.get().deviceSize);
        icContainer.setApp(getString(R.string.Android_MWD_Provider));
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer mwcContainer) {
                CameraDelegateActivity.this.validateSessionResponse(mwcContainer);
            }
        });
        if (asyncHttpRequest.isConnected())
        {
            asyncHttpRequest.execute(icContainer);
        }else {Utils.showNoConnectionDialog(getFragmentManager(), TAG);}
    }

    /**
     * Handles the {@link MWCContainer} returned in the {@link #checkSessionState} {@link AsyncHttpRequest}.
     * @param mwcContainer the {@link MWCContainer} returned from the {@link #checkSessionState} {@link AsyncHttpRequest}.
     * Shows a dialog if the session is expired or invalid; otherwise opens the proper camera activity.
     */
    private void validateSessionResponse(MWCContainer mwcContainer)
    {
        // Any other fault code, including null, goes on to open a camera screen.
        if (mwcContainer.getFaultCode() != null &&
                (mwcContainer.getFaultCode() == FaultCode.SESSION_EXPIRED ||
                mwcContainer.getFaultCode() == FaultCode.SESSION_INVALID))
        {
            FragmentManager fragmentManager = getFragmentManager();
            OkCancelDialogFragment ocd = new OkCancelDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            args.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
            ocd.setArguments(args);
            ocd.show(fragmentManager, TAG);
        }
        else { delegate();
        }
    }
    /**
     * Shows an error message dialog.
     */
    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        /**
         * The message is kept in the arguments so it survives fragment recreation.
         */
        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // This closes the host activity, not just the dialog.
                            activity.finish();
                        }
                    })
                    .create();
        }

    }
}
