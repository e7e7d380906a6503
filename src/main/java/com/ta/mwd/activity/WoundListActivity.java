/*
 * Lists the selected patient's wounds from the server and offers adding a wound, reloading and
 * logging out. onCreate builds one GET_WOUND_LIST_FOR_PATIENT request container and sends it at
 * once through browseWoundList, which the reload menu item reuses. woundListResponse sorts the
 * reply into a session fault, an unreadable reply, no wounds, a failure or a list. A list is saved
 * in MwcApplication, and displayWoundList builds the adapter from there. A non-cancellable spinner
 * in pd spans each request.
 */
package com.ta.mwd.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ta.mwd.R;
import com.ta.mwd.application.AlertDialogGlobal;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.logic.WoundListAdapter2;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.StatusEnum;
import com.ta.mwd.model.Wound;

import java.util.List;
import java.util.UUID;

public class WoundListActivity extends AppCompatActivity {

	/**
	 * Built once in onCreate and resent unchanged on each reload; displayWoundList also reads the
	 * patient id back from it.
	 */
	private MWCContainer wlContainer;
	private UUID patientId;
	private ListView mListView;

	private WoundListAdapter2 woundListAdapter;

	/**
	 * Read from the application singleton when the class is initialized, so MwcApplication must
	 * exist by then.
	 */
	private static final String TAG = MwcApplication.get().TAG;

	private ProgressDialog pd = null;

	private Button documentButton;
	private String selectedPatientName;
	private String selectedPatientDob;

	@Override
	public void onUserInteraction() {
		IdleTimeoutHandler.get().resetIdleTimeout();
	}

	@Override
	public void onBackPressed() {
		// Back opens PatientListActivity with a new intent in place of the default back behavior.
		Intent patientListIntent = new Intent(this,
				PatientListActivity.class);
		startActivity(patientListIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wound_list);

		Toolbar mToolbar = findViewById(R.id.wound_list_toolbar);
		mToolbar.setLogo(R.drawable.icon_white);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setTitle(" Wounds");

		this.wlContainer = new MWCContainer();
		this.wlContainer.setUser(MwcApplication.get().sessionUser);
		this.wlContainer.setSession(MwcApplication.get().sessionSession);
		this.wlContainer.setModule(ModuleEnum.WOUND);
		this.wlContainer.setOperation(OpEnum.GET_WOUND_LIST_FOR_PATIENT);
		this.wlContainer.setInstallation(MwcApplication.get().sessionInstallation);
		this.wlContainer.setSource(MwcApplication.get().source);
		this.wlContainer.setDeviceSize(MwcApplication.get().deviceSize);
		this.wlContainer.setApp(getString(R.string.Android_MWD_Provider));
		
		// The request uses MwcApplication's patient id, while the header text below comes from the
		// selected patient object.
		this.patientId = MwcApplication.get().getPatientId();
		Patient wlPatient = new Patient();
		wlPatient.setPatientId(this.patientId);
		this.wlContainer.setPatient(wlPatient);

		TextView selectedPatientTextView = findViewById(R.id.wound_list_selected_patient);

		// A selected patient must be set before this activity starts. Its name and birth date are
		// read from it directly and also passed to the adapter.
		Patient matchedPat = MwcApplication.get().getSelectedPatient();
		String matchedPatFirstName = matchedPat.getFirstName();
		String matchedPatLastName = matchedPat.getLastName();
		this.selectedPatientDob = matchedPat.getDateOfBirth();
		this.selectedPatientName = matchedPatFirstName + " "
				+ matchedPatLastName;

		selectedPatientTextView.setText(this.selectedPatientName + ", "
				+ this.selectedPatientDob);

		// The spinner cannot be cancelled and is dismissed in woundListResponse, or offline in
		// browseWoundList.
		showProgressDialog();
		browseWoundList();
	}

	private void showProgressDialog() {
		pd = new ProgressDialog(this,
				R.style.progressSpinner);
		pd.setCancelable(false);
		pd.setProgressStyle(android.R.style.Widget_Material_ProgressBar_Large);
		pd.show();
	}

	private void browseWoundList() {
		IAsyncHttpRequest asyncResponse = new IAsyncHttpRequest() {
			@Override
			public void onResponse(MWCContainer returnContainer) {
				woundListResponse(returnContainer);
			}
		};

		// When offline, the no-connection dialog is shown and the spinner dismissed here, since no
		// response will arrive.
		AsyncHttpRequest task = new AsyncHttpRequest(asyncResponse);
		if (task.isConnected()) {
			task.execute(wlContainer);
		} else {
			Utils.showNoConnectionDialog(this.getFragmentManager(), TAG);
			pd.dismiss();
		}
	}

	/**
	 * Dismisses the spinner first, then checks in order: session fault, unreadable reply, empty
	 * list, FAILURE, and finally a non-empty list.
	 */
	private void woundListResponse(MWCContainer returnContainer) {
		if (pd != null) {
			pd.dismiss();
		}

		// An expired or invalid session shows a login notice in place of any list.
		if (returnContainer != null && returnContainer.getFaultCode() != null
				&& (returnContainer.getFaultCode() == FaultCode.SESSION_EXPIRED || returnContainer
						.getFaultCode() == FaultCode.SESSION_INVALID)) {
			android.app.FragmentManager fm = this.getFragmentManager();
			OkCancelDialogFragment okCancelDialogFragment = new OkCancelDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
			bundle.putString(
					"message",
					"Your user session has expired or is invalid. Please login to establish a new session.");
			okCancelDialogFragment.setArguments(bundle);
			okCancelDialogFragment.show(fm, TAG);
		} else {
			// After the error dialog nothing else is shown.
			if (returnContainer == null
					|| returnContainer.getResponseStatus() == null) {
				AlertDialogGlobal
						.getIdleTimeoutAlert(
								this,
								"Error",
								"Unable to communicate with the Tissue Analytics server. Please contact us for assistance.")
						.show();
				return;
			}

			// An empty or missing list, unless the request failed, reports no wounds. Clearing the
			// date makes WoundImageActivity skip its debridement prompt.
			if (returnContainer.getResponseStatus() != StatusEnum.FAILURE && (returnContainer.getWoundList() == null
					|| returnContainer.getWoundList().isEmpty())) {
				MwcApplication.get().setMostRecentEvalDate(null);
				android.app.FragmentManager fm = this.getFragmentManager();
				OkCancelDialogFragment okCancelDialogFragment = new OkCancelDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putString("title", OkCancelEnum.NO_WOUNDS_FOUND.name());
				okCancelDialogFragment.setArguments(bundle);
				okCancelDialogFragment.show(fm, TAG);
			} else {
				// FAILURE is logged and its message shown, and any list already shown is kept.
				if (returnContainer.getResponseStatus() == StatusEnum.FAILURE) {
					Log.i("jdh", "GET_WOUND_LIST_FOR_PATIENT failed");
					AlertDialogGlobal.getIdleTimeoutAlert(this, "Error", returnContainer.getResponseUserMessage()).show();
				} else {
					// The list is stored in MwcApplication, and displayWoundList reads it back
					// from there.
					MwcApplication.get().setWoundList(
							returnContainer.getWoundList());
					displayWoundList();
				}
			}
		}
	}

	/**
	 * Creates a new adapter on each call, replacing any earlier one. It uses the stored list, the
	 * request's patient id, and the header name and birth date.
	 */
	private void displayWoundList() {

		List<Wound> woundList = MwcApplication.get().getWoundList();

		UUID sPatId = this.wlContainer.getPatient().getPatientId();

		woundListAdapter = new WoundListAdapter2(this, woundList, sPatId,
				this.selectedPatientName, this.selectedPatientDob);

		mListView = findViewById(R.id.wound_list_view);
		mListView.setAdapter(woundListAdapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu_wound_list, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item, including unknown ones, is reported as handled by returning true.
		switch (item.getItemId()) {
			case R.id.action_wound_add : showMwdEmergency();
												break;
			case R.id.action_wound_list_logout : logout();
												break;
			// Reload shows a new spinner before resending the same container.
			case R.id.action_wound_list_reload : showProgressDialog();
												browseWoundList();
												break;
			default : break;
		}
		return true;
	}

	/**
	 * Only shows the LOGOUT dialog; nothing is cleared here.
	 */
	private void logout() {
		android.app.FragmentManager fm = this.getFragmentManager();
		OkCancelDialogFragment okCancelDialogFragment = new OkCancelDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", OkCancelEnum.LOGOUT.name());
		okCancelDialogFragment.setArguments(bundle);
		okCancelDialogFragment.show(fm, TAG);
	}
	
	/**
	 * Adding a wound first shows the emergency-symptoms notice, and the dialog is given the
	 * selected patient's id. The message text contains HTML tags and entities.
	 */
	private void showMwdEmergency() {

		Patient selectedPatient = MwcApplication.get().getSelectedPatient();

		android.app.FragmentManager fm = this.getFragmentManager();
		OkCancelDialogFragment okCancelDialogFragment = new OkCancelDialogFragment();
		okCancelDialogFragment.setEmergencyAttention(selectedPatient
				.getPatientId());
		Bundle bundle = new Bundle();
		bundle.putString("title", OkCancelEnum.MWD_SEEK_EMERG_ATTN2.name());
		bundle.putString(
				"message",
				"If the patient is experiencing any of the following, <b>STOP</b> and seek emergency medical attention:<br />&#8226; fevers<br />&#8226; chills<br />&#8226; night sweats<br />&#8226; nausea<br />&#8226; vomiting<br />&#8226; chest pain<br />&#8226; shortness of breath");

		okCancelDialogFragment.setArguments(bundle);
		okCancelDialogFragment.show(fm, TAG);

	}
}
