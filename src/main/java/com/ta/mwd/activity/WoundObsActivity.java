/*
 * Builds a wound documentation form at runtime from the observation list held by the application
 * object, prefilled from the server's earlier selections for this wound, and passes the gathered
 * input to the next screen. onCreate reads the ids from the intent, optionally shows patient
 * height, weight and allergy fields, then sends a GET_OBSERVATION_SELECTED request. Its callback,
 * woundObsResponse, fills obsSelMap and calls displayWoundObs, which adds one row per observation
 * by control type, then the tunnel and undermining lists. Edits build up in the shared maps
 * tempselectedids and tempFieldEntries and in the set newSelections, and multi-select rows make a
 * round trip through MultiSelectActivity and onActivityResult. The continue button turns this
 * state into an EvalCreateStageTwo stored on the application object and starts
 * WoundFormularyActivity.
 */
package com.ta.mwd.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ta.mwd.R;
import com.ta.mwd.application.AlertDialogGlobal;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.TunnelUndermineDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.EvalCreateStageTwo;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.Observation;
import com.ta.mwd.model.ObservationSelected;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.PatientDocumentation;
import com.ta.mwd.model.Setting;
import com.ta.mwd.model.SpinnerUtilContainer;
import com.ta.mwd.model.StatusEnum;
import com.ta.mwd.model.TunnelUndermineIntermed;
import com.ta.mwd.model.Wound;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * Implements the dialog callback so TunnelUndermineDialogFragment can hand back a tunnel or
 * undermining entry through onContinueClicked, and the spinner listener so every spinner built
 * here reports its picks to onItemSelected.
 */
public class WoundObsActivity extends AppCompatActivity
implements AdapterView.OnItemSelectedListener,NumberPicker.OnValueChangeListener,TunnelUndermineDialogFragment.IPassBackData{
	/**
	 * Sizes a ListView to show all its rows at once, so it does not scroll inside the scrolling
	 * form. Each row is measured at its natural height, the heights are summed, and one divider is
	 * added between each pair of rows. Example: three rows of 40 px with a 2 px divider give 120 +
	 * 2 × 2 = 124 px. The list's layout params must be LinearLayout.LayoutParams for the cast
	 * below to work.
	 */
	public static void justifyListViewHeightBasedOnChildren (ListView listView) {

	    ListAdapter adapter = listView.getAdapter();

	    // With no adapter there is nothing to measure, so the height is left as it is.
	    if (adapter == null) {
	        return;
	    }
	    int totalHeight = 0;
	    for (int i = 0; i < adapter.getCount(); i++) {
	        View listItem = adapter.getView(i, null, listView);
	        // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0 on both axes, so each row reports
	        // the height it wants.
	        listItem.measure(0, 0);
	        totalHeight += listItem.getMeasuredHeight();
	    }

	    LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) listView.getLayoutParams();
	    // Dividers sit only between rows, hence the count minus one, clamped at zero so an empty
	    // list gets height 0.
	    par.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
	    listView.setLayoutParams(par);
	    listView.requestLayout();
	}

	/**
	 * Any touch or key event on this screen restarts the shared idle timer.
	 */
	@Override
	public void onUserInteraction(){
		IdleTimeoutHandler.get().resetIdleTimeout();
	}

	@Override 
	protected void onResume(){
		super.onResume();
		// This also runs after onActivityResult and after returning from the next screen. The
		// continue handler rebuilds entries from tempselectedids and tempFieldEntries, so clearing
		// here drops only what addSelectedObservation added along the way. The set is null until
		// the first text edit, spinner pick or continue tap creates it.
		if (newSelections != null) {
			newSelections.clear();
		}
	}

	/**
	 * Used as the log tag and as the fragment tag for every dialog this screen shows.
	 */
	private static final String TAG = "JDH";
	private LinearLayout rootLayout;
    /**
     * Row container of the multi-select whose values box was tapped last; onActivityResult
     * rebuilds that row inside it.
     */
    LinearLayout selectedLinearLayout;
	private List<ObservationSelected> obsSelList;
	/**
	 * Earlier selections keyed by observation id. It stays null when the server sent none, or when
	 * mostRecentEvaluationId equals newEvaluationId.
	 */
	private Map<Integer,ObservationSelected> obsSelMap;
	/**
	 * Values typed into text fields and numeric fields, collected by addSelectedObservation and
	 * completed by the continue handler.
	 */
	private Set<ObservationSelected> newSelections;
	/**
	 * Row container for the observation being built in displayWoundObs; it is replaced on each
	 * pass of the loop.
	 */
	LinearLayout ll;
	private UUID patientId;
	private ListView tunnelListview;
	private ListView undermineListview;
	/**
	 * Maps a spinner's view id, which is its observation id, to the adapter and container that
	 * onItemSelected and removeChildSpinner need.
	 */
	private Map<Integer, SpinnerUtilContainer> spinnerUtilMap;
	/**
	 * Chosen option id mapped to its parent observation id (childOf). Keys are unique, and the
	 * parent values let the code find and drop sibling picks under the same parent.
	 */
	private Map<Integer, Integer> tempselectedids;
	/**
	 * Text and textarea observations mapped to their current non-blank text; the continue handler
	 * turns each entry into a numeric or text selection.
	 */
	private Map<Observation, String> tempFieldEntries;
	/**
	 * The three ids come from the launching intent, default to 0, and are passed on unchanged to
	 * WoundFormularyActivity.
	 */
	private int woundId;
	private int newEvaluationId;
	private int mostRecentEvaluationId;
	private float tunnelStartX;
	private float tunnelStartY;
	private float tunnelEndX;
	private float tunnelEndY;
	private float undermineStartX;
	private float undermineStartY;
	private float undermineEndX;
	private float undermineEndY;
	/**
	 * These back the two list adapters. Entries are added by onContinueClicked and removed by
	 * tapping a row, and the same list objects are handed to the stage object on continue.
	 */
	private final List<TunnelUndermineIntermed> tunnelIntermedList = new ArrayList<TunnelUndermineIntermed>();
	private final List<TunnelUndermineIntermed> undermineIntermedList = new ArrayList<TunnelUndermineIntermed>();
	private final TunnelAdapter tunnelAdapter = new TunnelAdapter();
	private final UndermineAdapter undermineAdapter = new UndermineAdapter();
	/**
	 * Parent spinner id mapped to the child spinners added beneath it, so a new pick on the parent
	 * can remove them.
	 */
	private final Map<Integer, List<Spinner>> childSpinnerMap = new HashMap<Integer, List<Spinner>>();
	private final ProgressDialog pd = null;
	private Integer pain;
	private TextView painLevelTextView;
    LinearLayout conversionLayout,noConversionLayout;
    TextView clearheight, clearweight, otherAllergiesTV;
    private EditText editTextFT,editTextInch,editTextCM,editTextKG,editTextLB, otherAllergiesET;
    private EditText weightNoConversion,   heightNoConversion;
    /**
     * Last parsed box values. fttext and inchText keep their value between calls (0.0 at first),
     * so a blank feet or inches box adds whatever was parsed before.
     */
    double cmtext =0.0, fttext =0.0,inchText=0.0, kgtext = 0.0, lbtext = 0.0;
    /**
     * Chooses between the single-unit layout (true) and the converting metric and imperial layout.
     */
    Boolean hideimperialUnits= false;

    /**
     * Direction of the next tap on the clear buttons: true converts metric to imperial, false
     * converts back.
     */
    Boolean convertft = true;
    Boolean convertlb = true;
    Boolean displayPatientInfo = false;
    /**
     * Names of the picked medications and allergies. They are filled at build time from patient
     * documentation, rebuilt on each pick by ifChildSelectionsMade, and written into
     * PatientDocumentation on continue.
     */
    List<String> finalmedicationList = new ArrayList<>();
    List<String> finalallergyList= new ArrayList<>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wound_obs);
		// The handler is installed for every thread in the process, not just this screen.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
		Toolbar toolbar = findViewById(R.id.wound_obs_toolbar);
		toolbar.setLogo(R.drawable.icon_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(" Wound Documentation");
		rootLayout = findViewById(R.id.activity_wound_obs);
		spinnerUtilMap = new HashMap<>();
		tempselectedids= new HashMap<>();
		tempFieldEntries = new HashMap<>();
		// A missing extra gives 0 for any of these ids.
		woundId = getIntent().getIntExtra("woundId", 0);
		newEvaluationId = getIntent().getIntExtra("newEvaluationId", 0);
		mostRecentEvaluationId = getIntent().getIntExtra("mostRecentEvaluationId", 0);

		patientId = MwcApplication.get().getPatientId();

        editTextCM = findViewById(R.id.cmET);
        editTextFT= findViewById(R.id.ftET);
        editTextInch= findViewById(R.id.inET);
        weightNoConversion= findViewById(R.id.kgETNoConversion);
        heightNoConversion= findViewById(R.id.cmETNoConversion);
        clearheight= findViewById(R.id.clearheight);

        editTextKG= findViewById(R.id.kgET);
        otherAllergiesET= findViewById(R.id.otherAllergiesET);
        editTextLB= findViewById(R.id.lbET);
        clearweight= findViewById(R.id.clearweight);
        otherAllergiesTV= findViewById(R.id.otherAllergiesTV);

        // Setting values go through Boolean.valueOf, so only "true" in any case turns an option
        // on. The imperial-units check sits inside the patient-info branch, so with patient info
        // off neither height and weight layout is shown.
        Map<String, Setting> map = MwcApplication.get().settingMap;
        if (map != null && map.get("display_patient_info_on_wounds")!=null && map.get("display_patient_info_on_wounds").getSettingValue()!=null) {
            displayPatientInfo =Boolean.valueOf(map.get("display_patient_info_on_wounds").getSettingValue());
            if (displayPatientInfo) {
                otherAllergiesTV.setVisibility(View.VISIBLE);
                otherAllergiesET.setVisibility(View.VISIBLE);
                if (MwcApplication.get().getPatientDocumentation()!=null && MwcApplication.get().getPatientDocumentation().getOtherAllergies()!=null){
                    otherAllergiesET.setText(MwcApplication.get().getPatientDocumentation().getOtherAllergies());
                }
                if (map != null && map.get("hide_imperial_units") != null&& map.get("hide_imperial_units").getSettingValue() != null) {
                    hideimperialUnits = Boolean.valueOf(map.get("hide_imperial_units").getSettingValue());
                    if (hideimperialUnits) {
                        noConversionLayout = findViewById(R.id.noConversionLayout);
                        noConversionLayout.setVisibility(View.VISIBLE);
                        calculationsNoConversion();
                    } else {
                        conversionLayout = findViewById(R.id.conversionLayout);
                        conversionLayout.setVisibility(View.VISIBLE);
                        weightCalculations();
                        heightCalculations();
                    }
                }
            }
            }

		// Request the current obs selections for this wound
		MWCContainer mwcContainer = new MWCContainer();
		// The container carries the session credentials and a wound holding the wound id, patient
		// id and most recent evaluation id that the server uses to find the saved selections.
		mwcContainer.setUser(MwcApplication.get().sessionUser);
		mwcContainer.setSession(MwcApplication.get().sessionSession);
		mwcContainer.setModule(ModuleEnum.WOUND);
		mwcContainer.setOperation(OpEnum.GET_OBSERVATION_SELECTED);
		mwcContainer.setInstallation(MwcApplication.get().sessionInstallation);
		mwcContainer.setSource(MwcApplication.get().source);
		mwcContainer.setDeviceSize(MwcApplication.get().deviceSize);
		mwcContainer.setApp(getString(R.string.Android_MWD_Provider));
		Wound wound = new Wound();
		wound.setWoundId(woundId);
		wound.setPatientId(patientId);
		wound.setMostRecentEvaluationId(mostRecentEvaluationId);
		mwcContainer.setWound(wound);
		// The dynamic form is built only from this callback, so until the request answers the
		// screen shows only the static layout.
		final AsyncHttpRequest request = new AsyncHttpRequest(new IAsyncHttpRequest(){
			@Override
			public void onResponse(MWCContainer container) {
				woundObsResponse(container);
			}
		});

		// With no connection the request is not sent and displayWoundObs is not reached; only the
		// no-connection dialog appears.
		if (request.isConnected()) {
			request.execute(mwcContainer);
		}else{
			Utils.showNoConnectionDialog(getFragmentManager(), TAG);
		}
	}

    /**
     * Copies the stored patient weight and height into the single-unit boxes as they are, with no
     * conversion.
     */
    private void calculationsNoConversion() {

        if (MwcApplication.get().getSelectedPatient() != null&&MwcApplication.get().getSelectedPatient().getWeight()!= null)
        {
            weightNoConversion.setText(String.valueOf(MwcApplication.get().getSelectedPatient().getWeight()));
        }
        if (MwcApplication.get().getSelectedPatient() != null&&MwcApplication.get().getSelectedPatient().getHeight()!= null)
        {
            heightNoConversion.setText(String.valueOf(MwcApplication.get().getSelectedPatient().getHeight()));
        }
    }

    /**
     * Wires the weight convert button and prefills the kg box. The first tap converts kg to whole
     * pounds: 70 kg / 0.45359237 = 154.32, which shows as 154 lb. The label then flips and the
     * next tap converts pounds back through convertLBToKG. Blank input or a lone "." is skipped,
     * and text that will not parse clears the kg box and leaves the direction as it was.
     */
    private void weightCalculations() {
        clearweight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (convertlb){
                    if (editTextKG.getText() != null && editTextKG.getText().toString() != null && !editTextKG.getText().toString().equals(".") && !editTextKG.getText().toString().trim().isEmpty()) {
                        try {
                            kgtext = Double.parseDouble(editTextKG.getText().toString());
                        // 0.45359237 is the exact number of kilograms in one pound, used in both
                        // directions.
                        double pounds = kgtext / .45359237;
                            int wholePounds = (int) Math.round(pounds);
                            editTextLB.setText(""+wholePounds);
                        convertlb=false;
                        clearweight.setText("Convert to kg");
                        }catch (NumberFormatException ignored){
                            editTextKG.getText().clear();
                        }
                    }
                }else{
                    if (editTextLB.getText() != null && editTextLB.getText().toString() != null && !editTextLB.getText().toString().equals(".") && !editTextLB.getText().toString().trim().isEmpty()) {
                        convertLBToKG();
                    }
                }
            }
        });
        if (MwcApplication.get().getSelectedPatient() != null&&MwcApplication.get().getSelectedPatient().getWeight()!= null)
        {
            editTextKG.setText(String.valueOf(MwcApplication.get().getSelectedPatient().getWeight()));
        }
    }

    /**
     * Parses the lb box, writes the rounded kilograms into the kg box and resets the button to
     * kg-to-lb. Example: 154 lb × 0.45359237 = 69.85, so 70 kg. It returns the whole kilograms, or
     * -1 when the lb text does not parse, in which case the lb box is cleared. It is called from
     * the button and from the continue handler when the kg box is empty or "0".
     */
    private int convertLBToKG() {
        int wholeKg =-1;
        try {
            lbtext = Double.parseDouble(editTextLB.getText().toString());

            double kg = lbtext * .45359237;
             wholeKg = (int) Math.round(kg);
            editTextKG.setText(""+wholeKg);
        convertlb=true;
        clearweight.setText("Convert to lb");
        }catch (NumberFormatException ignored){
            editTextLB.getText().clear();
        }
        return wholeKg;
    }

    private void heightCalculations() {
        clearheight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // convertft true means this tap turns the cm value into feet and inches; false
                // means it rebuilds cm from those boxes.
                if (convertft) {
            if (editTextCM.getText() != null && editTextCM.getText().toString() != null && !editTextCM.getText().toString().equals(".") && !editTextCM.getText().toString().trim().isEmpty()) {
                try {
                    cmtext = Double.parseDouble(editTextCM.getText().toString());
                    // Rounded to whole inches first, then split: 175 cm is 68.90 in, so 69 in,
                    // giving 5 ft 9 in; 182 cm is 71.65 in, so 72 in, giving 6 ft 0 in.
                    long totalInches = Math.round(cmtext / 2.54);
                    int ft = (int) (totalInches / 12);
                    int inch = (int) (totalInches % 12);
                    editTextFT.setText("" + ft);
                    editTextInch.setText("" + inch);
                    convertft = false;
                    clearheight.setText("Convert to cm");
                } catch (NumberFormatException e) {
                    System.out.println("not a number");
                    editTextCM.getText().clear();
                }
            }
                }else{
                    FtToCmConversion();
                }
            }
        });

        if (MwcApplication.get().getSelectedPatient() != null && MwcApplication.get().getSelectedPatient().getHeight() != null) {
            editTextCM.setText(String.valueOf(MwcApplication.get().getSelectedPatient().getHeight()));
        }
    }

    /**
     * Combines the feet and inches boxes into whole centimetres at 30.48 cm per foot and 2.54 cm
     * per inch, writes them to the cm box and resets the button to cm-to-ft. Example: 5 ft 9 in
     * gives 152.4 + 22.86 = 175.26, so 175 cm. A blank or unparsable box keeps the previous fttext
     * or inchText value; an unparsable one is also cleared.
     */
    private int FtToCmConversion() {
        if (editTextFT.getText() != null && editTextFT.getText().toString() != null && !editTextFT.getText().toString().equals(".") && !editTextFT.getText().toString().trim().isEmpty()) {
            try {
                fttext = Double.parseDouble(editTextFT.getText().toString());
            } catch (NumberFormatException e) {
                System.out.println("not a number");
                editTextFT.getText().clear();
            }
        }
        if (editTextInch.getText() != null && editTextInch.getText().toString() != null && !editTextInch.getText().toString().equals(".") && !editTextInch.getText().toString().trim().isEmpty()) {
            try {
                inchText = Double.parseDouble(editTextInch.getText().toString());
            } catch (NumberFormatException e) {
                System.out.println("not a number");
                editTextInch.getText().clear();
            }
        }
        int wholeCm = (int) Math.round(fttext*30.48 + inchText*2.54);
        editTextCM.setText("" + wholeCm);
        convertft = true;
        clearheight.setText("Convert to ft inch");
        return wholeCm;
    }

    /**
     * Handles the selections reply. An expired or invalid session only shows a dialog, a null
     * reply or one with no status shows a communication error, and FAILURE is only logged. On
     * success the formulary and any earlier selections are stored and the form is built, whether
     * or not selections came back.
     */
    private void woundObsResponse(MWCContainer container){
		if ((container != null) && (container.getFaultCode() != null) && ((container.getFaultCode() == FaultCode.SESSION_EXPIRED) || (container.getFaultCode() == FaultCode.SESSION_INVALID))){
			FragmentManager fm = getFragmentManager();
			OkCancelDialogFragment alertDialog = new OkCancelDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
			args.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
			alertDialog.setArguments(args);
		    alertDialog.show(fm, TAG);
		}else{
			if ((container == null) || (container.getResponseStatus() == null)){
				AlertDialogGlobal.getIdleTimeoutAlert(WoundObsActivity.this, "Error", "Unable to communicate with the Example Health server. Please contact us for assistance.").show();
			}
			if ((container != null) && (container.getResponseStatus() != null)){
				// Communication Success.
				if (container.getResponseStatus() == StatusEnum.FAILURE){
					 Log.i(TAG, "GET_OBSERVATION_SELECTED failed");
				}else{
					// On success the reply must carry a wound; only the evaluation inside it is
					// null-checked.
					if ((container.getWound().getWoundEvaluation()!=null) &&
					    (container.getWound().getWoundEvaluation().getSelectedFormulary()!=null) &&
					    (!container.getWound().getWoundEvaluation().getSelectedFormulary().isEmpty())){
						MwcApplication.get().setSelectedFormulary(container.getWound().getWoundEvaluation().getSelectedFormulary());
					}
					// When the most recent and new evaluation ids are equal, saved selections are
					// not used to prefill, so the form starts empty.
					if ((container.getWound().getWoundEvaluation() != null) && 
						(container.getWound().getWoundEvaluation().getSelectedObservations() != null) &&
						(!container.getWound().getWoundEvaluation().getSelectedObservations().isEmpty()) &&
						(mostRecentEvaluationId != newEvaluationId)){
						// We've got selections.
						obsSelList = container.getWound().getWoundEvaluation().getSelectedObservations();
					}
					if ((obsSelList != null) && (!obsSelList.isEmpty())){
						// Keyed by observation id so each builder can find its earlier value
						// directly. A later entry with the same id replaces an earlier one.
						obsSelMap = new HashMap<Integer, ObservationSelected>();
						for (ObservationSelected obsSel : obsSelList){
							obsSelMap.put(obsSel.getObservationId(), obsSel);
						}
					}
					displayWoundObs();
				}
			}
		}		
	}
	
	/**
	 * Builds the form below the static fields in a fixed order: Medications, Allergies, the
	 * application's observation list, then the tunnel section, the undermining section and the
	 * continue button. It adds views on every call, so it runs once per successful reply.
	 */
	private void displayWoundObs(){
		List<Observation> allObs = new ArrayList<>();
        Observation manualMedicationObs = new Observation();
        manualMedicationObs.setObsControlTypeLabel("multi-select");
        // 1003000 and 1004000 route the Medications and Allergies rows. They must match the same
        // literals in buildControlTypeMultiSelect, ifChildSelectionsMade and onActivityResult.
        manualMedicationObs.setObsId(1003000);
        manualMedicationObs.setObsLabel("Medications");
        // The children are the application's list of names, and picks for this row are indexes
        // into that list.
        manualMedicationObs.setCreatedChildren(MwcApplication.get().getMedications());
        allObs.add(manualMedicationObs);		
		
        Observation manualAllergiesObs = new Observation();
        manualAllergiesObs.setObsControlTypeLabel("multi-select");
        manualAllergiesObs.setObsId(1004000);
        manualAllergiesObs.setObsLabel("Allergies");
        manualAllergiesObs.setCreatedChildren(MwcApplication.get().getAllergies());
        allObs.add(manualAllergiesObs);		
		
        allObs.addAll(MwcApplication.get().observationList);
        
		// The control type label chooses the builder. Any other label, and multi-select or
		// textarea without a label, leaves an empty row container.
		for (final Observation obs : allObs){
			ll = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(20, 20, 20, 20);
			ll.setLayoutParams(params);
			ll.setWeightSum((float) 1);
			rootLayout.addView(ll);
			if (obs.getObsControlTypeLabel() != null && obs.getObsControlTypeLabel().equals("text")){
				ll.setOrientation(LinearLayout.VERTICAL);
				buildControlTypeText(obs, ll);		
			}
			if (obs.getObsControlTypeLabel() != null && obs.getObsControlTypeLabel().equals("single-select")){
				// Single option
				ll.setOrientation(LinearLayout.VERTICAL);
				buildControlTypeSingleSelect(obs, ll);				
			}	
			if (obs.getObsControlTypeLabel() != null && obs.getObsControlTypeLabel().equals("multi-select") && obs.getObsLabel() != null  ){
				ll.setOrientation(LinearLayout.VERTICAL);
				// A position of -1 asks for the first build, with a header and prefill.
				buildControlTypeMultiSelect(obs, ll, null, Integer.valueOf(-1));			
			}
			if (obs.getObsControlTypeLabel() != null && obs.getObsControlTypeLabel().equals("textarea") && obs.getObsLabel() != null ){
				ll.setOrientation(LinearLayout.VERTICAL);
				buildControlTypeTextArea(obs, ll);
			}

		}
		
		LinearLayout ll2 = new LinearLayout(this);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params3.setMargins(20, 20, 20, 20);
		ll2.setLayoutParams(params3);
		ll2.setOrientation(LinearLayout.VERTICAL);
		ll2.setWeightSum((float) 1);

		LinearLayout l = new LinearLayout(this);
		l.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		l.setGravity(Gravity.START);
		l.setOrientation(LinearLayout.HORIZONTAL);
		final TextView tv = new TextView(this);
		tv.setText("Wound Tunnels: ");
		tv.setGravity(Gravity.START);
		tv.setTextSize(18);
		tv.setPadding(0, 0, 0, 8);
		tv.setTextColor(getResources().getColor(R.color.black));
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		TextView tv1 = new TextView(this);
		tv1.setText("Add...");
		tv1.setTextColor(getResources().getColor(R.color.mwd_black));
		tv1.setTextSize(18);
		tv1.setPadding(8, 8, 8, 8);
		tv1.setGravity(Gravity.START);
		tv1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			addTunnel();
			}
		});
		// The ListView is kept if one exists; only its adapter, params and listener are set again.
		if (this.tunnelListview == null){
			this.tunnelListview = new ListView(this);
		}
		tunnelListview.setAdapter(this.tunnelAdapter);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);			
		tunnelListview.setLayoutParams(params1);
		// Fits the list to its current rows, which is none on the first build.
		justifyListViewHeightBasedOnChildren(tunnelListview);

		// Tapping a row deletes that entry. Labels come from the row position, so removing Tunnel
		// 1 of three renumbers the others as 1 and 2.
		tunnelListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, final View v,
					int position, long id) {
				TunnelUndermineIntermed removeObj = tunnelIntermedList.get(position);
				if (removeObj != null){
					tunnelIntermedList.remove(position);
					tunnelAdapter.notifyDataSetChanged();
					justifyListViewHeightBasedOnChildren(tunnelListview);
				}
			}
		});		
		l.addView(tv);
		l.addView(tv1);
		ll2.addView(l);
		ll2.addView(tunnelListview);
		rootLayout.addView(ll2);



		LinearLayout ll3 = new LinearLayout(this);
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params4.setMargins(20, 20, 20, 20);
		ll3.setLayoutParams(params4);
		ll3.setOrientation(LinearLayout.VERTICAL);
		ll3.setWeightSum((float) 1);

		LinearLayout l2 = new LinearLayout(this);
		l2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		l2.setGravity(Gravity.START);
		l2.setOrientation(LinearLayout.HORIZONTAL);
		final TextView tv2 = new TextView(this);
		tv2.setText("Regions of Undermining: ");
		tv2.setGravity(Gravity.START);
		tv2.setTextSize(18);
		tv2.setPadding(0, 0, 0, 8);
		tv2.setTextColor(getResources().getColor(R.color.black));
		tv2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		TextView tv3 = new TextView(this);
		tv3.setText("Add...");
		tv3.setTextColor(getResources().getColor(R.color.mwd_black));
		tv3.setTextSize(18);
		tv3.setPadding(8, 8, 8, 8);
		tv3.setGravity(Gravity.START);
		tv3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tv3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			addUndermine();
			}
		});
		if (this.undermineListview == null){
			this.undermineListview = new ListView(this);
		}
		undermineListview.setAdapter(this.undermineAdapter);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		undermineListview.setLayoutParams(params2);
		justifyListViewHeightBasedOnChildren(this.undermineListview);

		undermineListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				TunnelUndermineIntermed removeObj = undermineIntermedList.get(position);
				if (removeObj != null){
					undermineIntermedList.remove(position);
					undermineAdapter.notifyDataSetChanged();					
					justifyListViewHeightBasedOnChildren(undermineListview);
				}
			}
		});
		l2.addView(tv2);
		l2.addView(tv3);
		ll3.addView(l2);
		ll3.addView(undermineListview);
		rootLayout.addView(ll3);

		
		Button continueButton = findViewById(R.id.obs_continue_button);
		continueButton.setVisibility(View.VISIBLE);
		// Gathers the form into the stage object. Each tempselectedids key becomes a selection
		// holding only the option id, and each tempFieldEntries entry becomes a numeric or text
		// selection. Patient fields are updated only when patient info is shown, and the next
		// screen then starts.
		continueButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				EvalCreateStageTwo stage = new EvalCreateStageTwo();
				// The stage receives the same list objects the adapters use, not snapshots.
				stage.setTunnelIntermedList(tunnelIntermedList);
				stage.setUndermineIntermedList(undermineIntermedList);
				stage.setWoundEvaluationId(newEvaluationId);
				if (newSelections == null){
					newSelections = new HashSet<>();
				}
				for(Entry<Integer, Integer> entry : tempselectedids.entrySet()) {
					  Integer key = entry.getKey();
					  ObservationSelected selection = new ObservationSelected();
					  selection.setObservationId(key);
					  newSelections.add(selection);
				}
				
				for(Entry<Observation, String> entry : tempFieldEntries.entrySet()) {
					  ObservationSelected selection = new ObservationSelected();
					  selection.setObservationId(entry.getKey().getObsId());
					  // When Utils.isNumeric accepts the text it is stored as a number, for
					  // example "12.5" as 12.5; otherwise it is stored as text.
					  if (Utils.isNumeric(entry.getValue())){
						  BigDecimal value = new BigDecimal(entry.getValue());
						  selection.setNumericValue(value.doubleValue());
						  newSelections.add(selection);
					  }else{
						  selection.setTextValue(entry.getValue());
						  newSelections.add(selection);
					  }
					}				
				stage.setNewlySelectedObs(newSelections);
				MwcApplication.get().setStageTwo(stage);
                Patient selectedPatient;
                // The stored patient is updated in place, or a new Patient is used when none is
                // selected.
                if (MwcApplication.get().getSelectedPatient() != null) {
                    selectedPatient = MwcApplication.get().getSelectedPatient();
                } else {
                    selectedPatient = new Patient();
                }
                // With the setting off, height, weight, medications and allergies are left
                // untouched and only the stage and navigation happen.
                if(WoundObsActivity.this.displayPatientInfo){
                    if (hideimperialUnits) {
                        if (weightNoConversion.getText() != null && weightNoConversion.getText().toString() != null && !weightNoConversion.getText().toString().equals(".") && !weightNoConversion.getText().toString().trim().isEmpty()) {
                                // Single-unit values are rounded to whole numbers, so "72.6" is
                                // stored as 73.
                                selectedPatient.setWeight((int) Math.round(Double.parseDouble(weightNoConversion.getText().toString())));
                            }
                            if (heightNoConversion.getText() != null && heightNoConversion.getText().toString() != null && !heightNoConversion.getText().toString().equals(".") && !heightNoConversion.getText().toString().trim().isEmpty()) {
                                selectedPatient.setHeight((int) Math.round(Double.parseDouble(heightNoConversion.getText().toString())));
                            }
                    }else{

                        // The kg box wins unless it is blank, "." or exactly "0"; only then is the
                        // lb box converted through convertLBToKG, which also rewrites the kg box.
                        if (editTextKG.getText() != null && editTextKG.getText().toString() != null && !editTextKG.getText().toString().equals(".") && !editTextKG.getText().toString().trim().isEmpty() && !editTextKG.getText().toString().equals("0")) {
                            selectedPatient.setWeight((int) Math.round(Double.parseDouble(editTextKG.getText().toString())));
                        }else if (editTextLB.getText() != null && editTextLB.getText().toString() != null && !editTextLB.getText().toString().equals(".") && !editTextLB.getText().toString().trim().isEmpty()) {
                            selectedPatient.setWeight(convertLBToKG());
                        }
                        // Height follows the same rule: cm first, otherwise feet and inches
                        // through FtToCmConversion when either box has a value.
                        if (editTextCM.getText() != null && editTextCM.getText().toString() != null && !editTextCM.getText().toString().equals(".") && !editTextCM.getText().toString().trim().isEmpty() && !editTextCM.getText().toString().equals("0")) {
                            selectedPatient.setHeight((int) Math.round(Double.parseDouble(editTextCM.getText().toString())));
                        }else if ((editTextFT.getText() != null && editTextFT.getText().toString() != null && !editTextFT.getText().toString().equals(".") && !editTextFT.getText().toString().trim().isEmpty())|| (editTextInch.getText() != null && editTextInch.getText().toString() != null && !editTextInch.getText().toString().equals(".") && !editTextInch.getText().toString().trim().isEmpty())) {
                            selectedPatient.setHeight(FtToCmConversion());

                        }
                    }
                    // document medications and allergies
                    PatientDocumentation selectedtPatientDocumentation;
                    // Existing documentation is reused only when a patient is selected; otherwise
                    // a new PatientDocumentation is filled.
                    if (MwcApplication.get().getSelectedPatient() != null && MwcApplication.get().getPatientDocumentation() != null) {
                        selectedtPatientDocumentation = MwcApplication.get().getPatientDocumentation();
                    } else {
                        selectedtPatientDocumentation = new PatientDocumentation();
                    }
                    // An empty pick list stores null, which clears the documented entries, and so
                    // does an empty other allergies box.
                    if (finalmedicationList != null &&  finalmedicationList.size() != 0) {
                        selectedtPatientDocumentation.setMedications(finalmedicationList.toArray(new String[finalmedicationList.size()]));

                    }else{selectedtPatientDocumentation.setMedications(null);}

                    if (finalallergyList != null &&  finalallergyList.size() != 0) {
                        selectedtPatientDocumentation.setMedicationAllergies(finalallergyList.toArray(new String[finalallergyList.size()]));
                        }else{selectedtPatientDocumentation.setMedicationAllergies(null);}

                    if (otherAllergiesET != null && otherAllergiesET.getText() != null && !otherAllergiesET.getText().toString().isEmpty()) {
                        selectedtPatientDocumentation.setOtherAllergies(otherAllergiesET.getText().toString());
                    }else{selectedtPatientDocumentation.setOtherAllergies(null);}

                    // Both objects are written back to the application object so later screens
                    // read the updated values.
                    MwcApplication.get().setSelectedPatient(selectedPatient);
                    MwcApplication.get().setPatientDocumentation(selectedtPatientDocumentation);
                }

				// The same three ids are passed on so the next screen works on the same wound and
				// evaluation.
				Intent intent = new Intent(WoundObsActivity.this, WoundFormularyActivity.class);
				intent.putExtra("woundId", woundId);
				intent.putExtra("newEvaluationId", newEvaluationId);
				intent.putExtra("mostRecentEvaluationId", mostRecentEvaluationId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Builds or refreshes a multi-select row. A position of -1 means the first build: a header is
	 * added and the prefilled text comes from patient documentation or obsSelMap. Any other
	 * position is the id of the existing child TextView to update with the picks in selectedPositions.
	 * selectedPositions holds indexes into the child list (the created children for Medications and
	 * Allergies), not ids.
	 */
	private void buildControlTypeMultiSelect(final Observation obs, final LinearLayout ll, ArrayList<Integer> selectedPositions, Integer position){
        // Newline-joined names of the picked entries, shown in the values box.
        String labels="";
		TextView textView = new TextView(this);
		textView.setText(obs.getObsLabel() + ": ");
		textView.setTextSize(18);
		textView.setGravity(Gravity.START);
		textView.setPadding(0, 0, 0, 8);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, 1));
		textView.setTextColor(getResources().getColor(R.color.black));
		// On a refresh the header TextView is created but not added, so the row keeps its one
		// header.
		if (position == -1){
			ll.addView(textView);
		}
		Integer obsId = obs.getObsId();
		// Drops every recorded option whose parent is this observation, so the picks applied below
		// replace the old ones rather than adding to them.
		for (Iterator<Map.Entry<Integer, Integer>> it = tempselectedids.entrySet().iterator(); it.hasNext(); ) {
		    Map.Entry<Integer, Integer> entry = it.next();
			if (entry.getValue().equals(obsId)){
		        it.remove();
			}
		}
		if ((position != -1)){
            ifChildSelectionsMade(ll, position, selectedPositions, obs);
		} else {
			// Medications and Allergies are prefilled from patient documentation by name; every
			// other observation is prefilled from obsSelMap by option id.
			if (obs.getObsId() == 1003000){

				//get medications if there is something
				if( (MwcApplication.get().getPatientDocumentation() != null && MwcApplication.get().getPatientDocumentation().getMedications() != null ) && (  MwcApplication.get().getPatientDocumentation().getMedications().length != 0)){

					// selectedPositions might be null
					if(selectedPositions == null){
						selectedPositions = new ArrayList<Integer>();
					}
					// Documented names are matched to the app's list by exact string equality. A
					// name not in that list is neither shown nor kept in finalmedicationList. For
					// example, the list [A, B, C] with documented [C, A] gives selectedPositions [0,
					// 2].
					for (int i = 0; i< MwcApplication.get().getMedications().size(); i++) {
						for (String patMedication : MwcApplication.get().getPatientDocumentation().getMedications()) {
							if (patMedication.equals(MwcApplication.get().getMedications().get(i))) {
								selectedPositions.add(i);
                                finalmedicationList.add(patMedication);
                                Log.v("devmed",i+"/"+MwcApplication.get().getMedications().get(i));
								if (labels.equals("")) {
									labels = patMedication;
								} else {
									labels = labels + "\n" + patMedication;
								}
							}
						}
					}
				}
			} else if (obs.getObsId() == 1004000){

				//get allergies if there is something
				if( (MwcApplication.get().getPatientDocumentation() != null && MwcApplication.get().getPatientDocumentation().getMedicationAllergies() != null ) && (  MwcApplication.get().getPatientDocumentation().getMedicationAllergies().length != 0)){

					// selectedPositions might be null
					if(selectedPositions == null){
						selectedPositions = new ArrayList<Integer>();
					}
					// Allergies use the same exact-name matching as medications, with the
					// positions indexing the application's allergy list.
					for (int i = 0; i< MwcApplication.get().getAllergies().size(); i++) {
						for (String allergy : MwcApplication.get().getPatientDocumentation().getMedicationAllergies()) {
							if (allergy.equals(MwcApplication.get().getAllergies().get(i))) {
								selectedPositions.add(i);
                                Log.v("devaller",i+"/"+MwcApplication.get().getAllergies().get(i));
                                finalallergyList.add(allergy);
								if (labels.equals("")) {
									labels = allergy;
								} else {
									labels = labels + "\n" + allergy;
								}
							}
						}
					}
				}
			} else {
				// Prepopulate from the previously selected ids
				List<Integer> previouslySelectedIds = new ArrayList<>();
				// Only the selectedIds of the saved entry matter here; its text or numeric value
				// is ignored.
				if ((obsSelMap != null) && (!obsSelMap.isEmpty()) && obsSelMap.get(obs.getObsId()) != null) {
					ObservationSelected previous = obsSelMap.get(obs.getObsId());
					if ((previous.getSelectedIds() != null) && (!previous.getSelectedIds().isEmpty())) {
						previouslySelectedIds = previous.getSelectedIds();
					}
				}

				// Labels follow the order of the option list, not the saved order. Each prefilled
				// option is also recorded in tempselectedids with its parent, so pressing continue
				// without changes submits it again.
				if (obs != null && obs.getObsList() != null && labels != null) {

					for (int i = 0; i < obs.getObsList().size(); i++) {
						for (int x = 0; x < previouslySelectedIds.size(); x++) {
							if (obs.getObsList().get(i).getObsId().equals(previouslySelectedIds.get(x))) { 		// This element is selected
								if (selectedPositions == null) {
									selectedPositions = new ArrayList<Integer>();
								}
								selectedPositions.add(i);
								tempselectedids.put(obs.getObsList().get(i).getObsId(), obs.getObsList().get(i).getChildOf());
								if (labels.equals("")) {
									labels = obs.getObsList().get(i).getObsLabel();
								} else {
									labels = labels + "\n" + obs.getObsList().get(i).getObsLabel();
								}
							}
						}
					}
				}
			}
			// selectedPositions can still be null when nothing matched; the values box listener
			// captures whatever list object is here.
			createNewChildObs(ll, labels, obs, selectedPositions);
		}
	}

	/**
	 * Adds the grey, tappable values box. Its view id is the observation id, which is how
	 * ifChildSelectionsMade finds it later and what MultiSelectActivity returns as "position". The
	 * click listener captures selectedPositions as it is at build time.
	 */
	public void createNewChildObs(final LinearLayout ll, String prepopChildName, final Observation obs, final ArrayList<Integer> selectedPositions){
		final TextView childTextView = new TextView(this);
		if(!prepopChildName.isEmpty()){
			childTextView.setText(prepopChildName);
		}
		else{
			// The placeholder resource is read through Html.fromHtml so any markup in it is
			// rendered.
			childTextView.setText(Html.fromHtml(getString(R.string.no_value_selected)));
		}
		childTextView.setPadding(0, 0, 0, 8);
		childTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, 1));
		childTextView.setId(obs.getObsId());
		childTextView.setPadding(8, 8, 8, 8);
		childTextView.setTextSize(16);
		childTextView.setBackgroundColor(getResources().getColor(R.color.LightGrey));
		childTextView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				childObsClicked(ll, childTextView, obs.getObsLabel(), selectedPositions, obs);
			}
		});
		ll.addView(childTextView);	
	}
	/**
	 * Finds the child of ll whose id equals position and rewrites its text from selectedPositions. For
	 * Medications and Allergies, the final lists are rebuilt from scratch, so they always match
	 * the latest picks.
	 */
	public void ifChildSelectionsMade(final LinearLayout ll, Integer position, ArrayList<Integer> selectedPositions, final Observation obs){
		int childCount = ll.getChildCount();
		for (int i=0; i < childCount; i++) {

			View v = ll.getChildAt(i);
			int prevId = ll.getChildAt(i).getId();
			// In a multi-select row only the values box carries the observation id; the header
			// keeps the default view id.
			if ((prevId == position) && (v instanceof TextView)){
				// A non-empty pick list rewrites the box and the records; an empty one clears the
				// medication or allergy list and shows the placeholder.
				if(selectedPositions != null && selectedPositions.size() != 0){

					TextView newTextView = (TextView) v;
					newTextView.setGravity(Gravity.START);
					if(obs.getObsId() == 1003000){
						if(this.finalmedicationList != null && this.finalmedicationList.size() != 0){

						 this.finalmedicationList.clear();
						}else{
						this.finalmedicationList = new ArrayList<String>();
						}
					}else if(obs.getObsId() == 1004000){
						if(this.finalallergyList != null && this.finalallergyList.size() != 0){
							
							 this.finalallergyList.clear();
							}else{
							this.finalallergyList = new ArrayList<String>();
							}
					}
					String labels="";
					for (Integer pos: selectedPositions){
						// For server observations the positions index obs.getObsList(); for
						// Medications and Allergies they index the created children. Example:
						// picks [0, 2] over options A, B, C show "A\nC" and record A and C under
						// their parent.
						if (obs.getObsId() != 1003000 && obs.getObsId() != 1004000){
							
							tempselectedids.put(obs.getObsList().get(pos).getObsId(), obs.getObsList().get(pos).getChildOf());						    
						    labels = labels=="" ? obs.getObsList().get(pos).getObsLabel() : labels + "\n" + obs.getObsList().get(pos).getObsLabel();
						}else{
							   labels = labels=="" ? obs.getCreatedChildren().get(pos) : labels + "\n" + obs.getCreatedChildren().get(pos);
							   if (obs.getObsId() == 1003000){
								this.finalmedicationList.add(obs.getCreatedChildren().get(pos));   
							   }else if (obs.getObsId() == 1004000){
								this.finalallergyList.add(obs.getCreatedChildren().get(pos));    
							   }
						}
					}
					newTextView.setText(labels);
					// Looks up the parent recorded under this observation's own id (0 when it has
					// none), then drops every other entry with that parent id.
					int currentObsId = obs.getObsId();
					int currentChildOf = 0;
					if (this.tempselectedids != null){
						for(Entry<Integer, Integer> entry : this.tempselectedids.entrySet()) {
							  Integer keyObsId = entry.getKey();
							  Integer obsTempChildOf = entry.getValue();
							  if(keyObsId == currentObsId){
								  currentChildOf = obsTempChildOf;
							  }
						}
						for (Iterator<Map.Entry<Integer, Integer>> it = this.tempselectedids.entrySet().iterator(); it.hasNext(); ) {
						    Map.Entry<Integer, Integer> entry = it.next();
						    if ((entry.getValue() == currentChildOf) && (entry.getKey() != currentObsId)) {
						        it.remove();
						    }
						}
					}
				} else {
					if(obs.getObsId() == 1003000){
						if(this.finalmedicationList != null && this.finalmedicationList.size() != 0){

							 this.finalmedicationList.clear();
							}else{
							this.finalmedicationList = new ArrayList<String>();
							}
					}else if(obs.getObsId() == 1004000){
						if(this.finalallergyList != null && this.finalallergyList.size() != 0){
							
							 this.finalallergyList.clear();
							}else{
							this.finalallergyList = new ArrayList<String>();
							}
					}
					((TextView) v).setText(getString(R.string.no_value_selected));
				}
				// The values box's listener is bound again so the next MultiSelectActivity starts
				// from the picks just made rather than those captured at build time.
				v.setOnClickListener(new OnClickListener() {
	
					public void onClick(View v) {
						childObsClicked(ll, (TextView)v, obs.getObsLabel(), selectedPositions,obs);
					}
				});
			}
			}				
	}

	/**
	 * Opens MultiSelectActivity for a values box. The row container is kept in a field for
	 * onActivityResult and also stored on the application object. Medications and Allergies send
	 * only "which", because the result handler rebuilds those observations itself. Other rows also
	 * send the Observation as a serializable extra. The box's id goes out as "position", and
	 * request code 1 identifies the reply.
	 */
	public void childObsClicked(LinearLayout ll, TextView tv, String which, List<Integer> selectedObsList, Observation obsSel){
		MwcApplication.get().setLinearLayout(ll);
        selectedLinearLayout = ll;
		Integer clickedId = tv.getId();
		Intent intent = new Intent(WoundObsActivity.this, MultiSelectActivity.class);
		if (which.equals("Medications")){
			intent.putExtra("which", "Medications");
			// The cast needs an ArrayList; the list handed in comes from
			// buildControlTypeMultiSelect and may be null.
			intent.putIntegerArrayListExtra("selectedObsList", (ArrayList<Integer>) selectedObsList);
		}else if(which.equals("Allergies")){
			intent.putExtra("which", "Allergies");
			intent.putIntegerArrayListExtra("selectedObsList", (ArrayList<Integer>) selectedObsList);
		} else{
			intent.putExtra("which", "");
			intent.putExtra("selectedObs", obsSel);
			intent.putIntegerArrayListExtra("selectedObsList", (ArrayList<Integer>) selectedObsList);
		}
		intent.putExtra("position", clickedId);
		startActivityForResult(intent, 1);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the row as it was.
		if (resultCode == Activity.RESULT_CANCELED){
		    return;
		}
		if ( requestCode == 1) {
		    if(resultCode == Activity.RESULT_OK){
		        if (data != null){
		        	// "selectedMulti" holds the picked indexes, in the same index space as
		        	// selectedPositions.
		        	ArrayList<Integer> selectedPositions = data.getIntegerArrayListExtra("selectedMulti");
					String which = data.getStringExtra("which");
					Integer selPosition = -1;
					Observation selectedObs;
					if (which.equals("Medications")){
						selectedObs = new Observation();
						selectedObs.setObsControlTypeLabel("multi-select");
						selectedObs.setObsId(1003000);
						selectedObs.setObsLabel("Medications");
		            	selectedObs.setCreatedChildren(MwcApplication.get().getMedications());						
					}else if (which.equals("Allergies")){
						selectedObs = new Observation();
						selectedObs.setObsControlTypeLabel("multi-select");
						selectedObs.setObsId(1004000);
						selectedObs.setObsLabel("Allergies");
		            	selectedObs.setCreatedChildren(MwcApplication.get().getAllergies());						
					} else{
		            	selectedObs = (Observation) data.getSerializableExtra("selectedObs");					
					}
		        	// This is the view id sent by childObsClicked, so the refresh finds that
		        	// values box in selectedLinearLayout.
		        	Integer observationId = data.getIntExtra("position", -1);
					buildControlTypeMultiSelect(selectedObs, selectedLinearLayout, selectedPositions, observationId);
		        }
		    }
		}
	}
	/**
	 * The dialog receives the wound and new evaluation ids plus which="tunnel"; its result comes
	 * back through onContinueClicked.
	 */
	private void addTunnel(){
		FragmentManager fm = getFragmentManager();
		TunnelUndermineDialogFragment alertDialog = new TunnelUndermineDialogFragment();
		Bundle args = new Bundle();
		args.putInt("woundId", woundId);
		args.putInt("woundEvaluationId", newEvaluationId);
		args.putString("which","tunnel");
		alertDialog.setArguments(args);
	    alertDialog.show(fm, TAG);
	}
	/**
	 * Same dialog as addTunnel with which="undermine", so the result goes to the undermining list.
	 */
	private void addUndermine(){
		FragmentManager fm = getFragmentManager();
		TunnelUndermineDialogFragment alertDialog = new TunnelUndermineDialogFragment();
		Bundle args = new Bundle();
		args.putInt("woundId", woundId);
		args.putInt("woundEvaluationId", newEvaluationId);
		args.putString("which","undermine");
		alertDialog.setArguments(args);
	    alertDialog.show(fm, TAG);
	}
	/**
	 * Adapter over tunnelIntermedList. Each row is a TextView numbered by its 1-based position,
	 * and the item id is the position.
	 */
	private final class TunnelAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return tunnelIntermedList.size();
		}
		@Override
		public Object getItem(int position) {
			return tunnelIntermedList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    TextView v = (TextView)convertView;
		    if(v == null){
		        v = new TextView(WoundObsActivity.this);
		        v.setPadding(10, 10, 10, 10);
		    }
		   int posDisplay = position + 1;
		   // The red X marks the row as tap-to-delete, matching the item click listener in
		   // displayWoundObs.
		   v.setText(Html.fromHtml("<font color=#ff0000>X</font> Tunnel " +posDisplay));
		    return v;
		}
	}
	/**
	 * Mirrors TunnelAdapter for undermineIntermedList, labelling rows as regions.
	 */
	private final class UndermineAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return undermineIntermedList.size();
		}
		@Override
		public Object getItem(int position) {
			return undermineIntermedList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    TextView v = (TextView)convertView;
		    if(v == null){
		        v = new TextView(WoundObsActivity.this);
		        v.setPadding(10, 10, 10, 10);
		    }
		   int posDisplay = position + 1;
		   v.setText(Html.fromHtml("<font color=#ff0000>X</font> Region " +posDisplay));
		    return v;
		}
	}	

	/**
	 * Receives a finished entry from TunnelUndermineDialogFragment. A tunnel is kept only when its
	 * start X is above 0, and an undermining entry only when it has coordinates. Any other value
	 * of "which" is ignored. After adding, the list is notified and resized.
	 */
	public void onContinueClicked(TunnelUndermineIntermed tunnelUndermine){
		String which = tunnelUndermine.getWhich();
		switch(which){
			case "tunnel":
				if (tunnelUndermine != null && tunnelUndermine.getStartX() > 0){
				    this.tunnelIntermedList.add(tunnelUndermine);
				    this.tunnelAdapter.notifyDataSetChanged();
				    justifyListViewHeightBasedOnChildren(this.tunnelListview);
				}
				break;
			case "undermine":
				if (tunnelUndermine != null && tunnelUndermine.getUnderminingCoords() != null && !tunnelUndermine.getUnderminingCoords().isEmpty()){
					this.undermineIntermedList.add(tunnelUndermine);
				    this.undermineAdapter.notifyDataSetChanged();
				    justifyListViewHeightBasedOnChildren(this.undermineListview);
				}			
				break;
			default:
				break;				
		}
	}
	
	public static void createTunnelUndermine(TunnelUndermineIntermed tunnelUndermineObj){
	}

	/**
	 * Back shows a confirmation dialog instead of leaving; super is not called, so the screen
	 * stays unless the dialog acts.
	 */
	@Override
	public void onBackPressed(){
		FragmentManager fm = getFragmentManager();
		OkCancelDialogFragment alertDialog = new OkCancelDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", OkCancelEnum.AFTER_IMAGE_CAPTURE_BACK.name());
		args.putString("message", "The wound image has been saved. If you go back, you will not be able to add additional documentation to the current evaluation unless you use the web portal.");
		alertDialog.setArguments(args);
	    alertDialog.show(fm, TAG);
	}

	/**
	 * Builds a labelled multi-line text box prefilled from the saved text value only. Text edits
	 * keep tempFieldEntries and newSelections up to date.
	 */
	private void buildControlTypeTextArea(final Observation obs, LinearLayout ll) {
		String value = null;
		Integer obsId = obs.getObsId();
		if ((obsSelMap != null) && (!obsSelMap.isEmpty()) && (obsSelMap.get(obsId) != null)){
			ObservationSelected previous = obsSelMap.get(obsId);
			// We need to check for a text value
			if (previous.getTextValue() != null){
				value = previous.getTextValue();
				// Recorded straight away so an untouched prefilled value is still submitted on
				// continue.
				tempFieldEntries.put(obs, value);
			}
		}

		
		TextView textView = new TextView(this);
		textView.setId(obs.getObsId());
		textView.setText(obs.getObsLabel() + ": ");
		textView.setGravity(Gravity.START);
		textView.setTextSize(18);
		textView.setPadding(0, 0, 0, 8);
		textView.setTextColor(getResources().getColor(R.color.black));
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.addView(textView);

		LinearLayout ll1 = new LinearLayout(this);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(20, 20, 20, 20);
		final EditText editText = new EditText(this);
		editText.setGravity(Gravity.START);
		// The box has a fixed height of 300 px with 6 to 8 lines, and its content scrolls inside
		// it.
		editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  300));
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// The text is set before the watcher is attached, so prefilling does not fire it.
		editText.setText(value);
		//Must to able to scroll within the text area
		editText.setMinLines(6);
		editText.setLines(8);
		editText.setTextSize(16);
		editText.setHorizontallyScrolling(false);
		editText.setVerticalScrollBarEnabled(true);
		editText.setMovementMethod(new ScrollingMovementMethod());
		editText.setBackground(getResources().getDrawable(R.drawable.completegrey_background));
		editText.setOnTouchListener(new OnTouchListener(){
		    public boolean onTouch(View v, MotionEvent event) {
		        // While a finger is on the box the scrolling parent may not take the gesture, so
		        // the text scrolls; ACTION_UP hands control back.
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
		            v.getParent().requestDisallowInterceptTouchEvent(false);
		        }
		        return false;
		    }
		});	
		editText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged (Editable s) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Non-blank text other than a lone "." is recorded and filed by type id. Clearing the
			// box removes the entry for this observation id from tempFieldEntries and its
			// selection from newSelections.
			public void onTextChanged (CharSequence s, int start, int before, int count) {
				if ((editText.getText() != null) && (editText.getText().toString() != null) && (!editText.getText().toString().equals(".")) && (!editText.getText().toString().trim().isEmpty())){
					tempFieldEntries.put(obs, editText.getText().toString());
					addSelectedObservation(obs, obs.getObsId(), editText.getText().toString(), obs.getObsTypeId());
				}else{
					for (Iterator<Map.Entry<Observation, String>> it = tempFieldEntries.entrySet().iterator(); it.hasNext(); ) {
					    Map.Entry<Observation, String> entry = it.next();
						if (entry.getKey().getObsId().equals(obs.getObsId())){
					        it.remove();
							ObservationSelected select = new ObservationSelected();
							select.setObservationId(obs.getObsId());
							if (newSelections != null){
								newSelections.remove(select);
							}
						}
					}
					if (tempFieldEntries.containsKey(obs.getObsId())){
						tempFieldEntries.remove(obs.getObsId());
						ObservationSelected select = new ObservationSelected();
						select.setObservationId(obs.getObsId());
						if (newSelections != null){
							newSelections.remove(select);
						}
					}
				}
			}
		});
		editText.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Done on the keyboard files the current text again; returning false lets the
		        // default action run too.
		        if ((actionId == EditorInfo.IME_ACTION_DONE)){
		            if ((editText.getText() != null) && (editText.getText().toString() != null) && (!editText.getText().toString().trim().isEmpty())){
						addSelectedObservation(obs, obs.getObsId(),  editText.getText().toString(), obs.getObsTypeId());
		            }
		        }
		        return false;
		    }
		});
		ll1.addView(editText);
		ll.addView(ll1);
	}

	/**
	 * Builds a labelled one-line field. It uses a decimal number keyboard when the observation
	 * type label is "number" and a text keyboard otherwise, and is prefilled from the saved value.
	 */
	private void buildControlTypeText(final Observation obs, LinearLayout ll) {
		String value = null;
		Integer obsId = obs.getObsId();
		if ((obsSelMap != null) && (!obsSelMap.isEmpty()) && (obsSelMap.get(obsId) != null)){
			ObservationSelected previous = obsSelMap.get(obsId);
			// We need to check for a numeric value first
			if (previous.getNumericValue() != null){
				if (previous.getNumericValue() != null){
					// A numeric value becomes its Double text, so a saved 12 shows as "12.0".
					value = previous.getNumericValue().toString();
					tempFieldEntries.put(obs, value);
				}
			}
			// A text value takes precedence over a numeric value
			if (previous.getTextValue() != null){
				value = previous.getTextValue();
				tempFieldEntries.put(obs, value);
			}
		}
		
		
		TextView textView = new TextView(this);
		textView.setId(obs.getObsId());
		textView.setText(obs.getObsLabel() + ": ");
		textView.setGravity(Gravity.START);
		textView.setTextSize(18);
		textView.setPadding(0, 0, 0, 8);
		textView.setTextColor(getResources().getColor(R.color.black));
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.addView(textView);

		final EditText editText = new EditText(this);
		editText.setGravity(Gravity.START);
		editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));		
		// Only the keyboard changes here; the type id passed to addSelectedObservation decides how
		// the value is stored.
		if ((obs.getObsTypeLabel() != null) && (obs.getObsTypeLabel().equals("number"))){
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}else{
			editText.setInputType(InputType.TYPE_CLASS_TEXT);			
		}
		editText.setText(value);
		editText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged (Editable s) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Same rule as the text area: non-blank text is recorded and filed, and blank text
			// removes this observation's entries.
			public void onTextChanged (CharSequence s, int start, int before, int count) {
				if ((editText.getText() != null) && (editText.getText().toString() != null) && (!editText.getText().toString().equals(".")) && (!editText.getText().toString().trim().isEmpty())){
					tempFieldEntries.put(obs, editText.getText().toString());
					addSelectedObservation(obs, obs.getObsId(), editText.getText().toString(), obs.getObsTypeId());
				}else{
					for(Iterator<Entry<Observation, String>> it = tempFieldEntries.entrySet().iterator(); it.hasNext(); ) {
					    Entry<Observation, String> entry = it.next();
						if (entry.getKey().getObsId().equals(obs.getObsId())){
					        it.remove();
							ObservationSelected select = new ObservationSelected();
							select.setObservationId(obs.getObsId());
							if (newSelections != null){
								newSelections.remove(select);
							}
						}
					}
					if (tempFieldEntries.containsKey(obs.getObsId())){
						tempFieldEntries.remove(obs.getObsId());
						ObservationSelected select = new ObservationSelected();
						select.setObservationId(obs.getObsId());
						if (newSelections != null){
							newSelections.remove(select);
						}
					}
				}
			}
		});	
		editText.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if ((actionId == EditorInfo.IME_ACTION_DONE)){
		            if ((editText.getText() != null) && (editText.getText().toString() != null) && (!editText.getText().toString().trim().isEmpty())){
						addSelectedObservation(obs, obs.getObsId(), editText.getText().toString(), obs.getObsTypeId());
		            }
		        }
		        return false;
		    }
		});		
		ll.addView(editText);
	}
	/**
	 * Builds a labelled grey container holding one spinner of the observation's options. Picks go
	 * to onItemSelected, which may add child spinners to the same container.
	 */
	private void buildControlTypeSingleSelect(Observation obs, LinearLayout ll) {
		Integer obsId = obs.getObsId();
		TextView textView = new TextView(this);
		textView.setId(obs.getObsId());
		textView.setText(obs.getObsLabel() + ": ");
		textView.setTextSize(18);
		textView.setGravity(Gravity.START);;
		textView.setPadding(0, 0, 0, 8);
		textView.setTextColor(getResources().getColor(R.color.black));
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, 1));
		ll.addView(textView);
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setId(View.generateViewId());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, 1));
		linearLayout.setGravity(Gravity.START);
		linearLayout.setBackgroundColor(getResources().getColor(R.color.LightGrey));
		ll.addView(linearLayout);
		
		if ((obs.getObsLabel() != null) && (obs.getObsList() != null) && (!obs.getObsList().isEmpty())){
			List<Integer> childObsIds = new ArrayList<>();
			for (Observation elementObs : obs.getObsList()){
				childObsIds.add(elementObs.getObsId());
			}
		}
						
		// Adds spinner element to currently generated layout in for loop
		Spinner spinner = new Spinner(this);


		// The spinner id is the observation id, which is the key into spinnerUtilMap and
		// childSpinnerMap.
		spinner.setId(obs.getObsId());

		if (obs.getObsList() != null && !obs.getObsList().isEmpty()){
			List<Observation> tempObs = obs.getObsList();

			// Add an unspecified option if no obs with id 0 is present
			boolean foundZero = false;
			// The "[Unspecified]" entry with id 0 is inserted into the observation's own list. It
			// therefore stays for later builds, and this check stops it being added twice.
			for (Observation tempCheck : tempObs){
				if (tempCheck.getObsId() == 0){
					foundZero = true;
					break;
				}
			}
			if (!foundZero){
				Observation unspecifiedObs = new Observation();
				unspecifiedObs.setObsId(0);
				unspecifiedObs.setObsLabel("[Unspecified]");
				unspecifiedObs.setChildOf(obs.getObsId());
				tempObs.add(0, unspecifiedObs);
			}

			Observation[] tempFinalVals = obs.getObsList().toArray(new Observation[obs.getObsList().size()]);					
			SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this,
					android.R.layout.simple_spinner_item, tempFinalVals);
			SpinnerUtilContainer spinUtil = new SpinnerUtilContainer();
			spinUtil.setLinearLayout(linearLayout);
			spinUtil.setSpinnerAdapter(spinnerAdapter);
			spinnerUtilMap.put(Integer.valueOf(spinner.getId()), spinUtil);
			spinner.setAdapter(spinnerAdapter);
			spinner.setOnItemSelectedListener(this);

			// Preselects the first saved id; with none, id 0 selects "[Unspecified]". Spinner
			// reports its initial selection to onItemSelected once laid out, so the prefilled
			// choice is recorded through the same path as a user pick.
			int prepopulatedSelId = 0;
			if ((obsSelMap != null) && (!obsSelMap.isEmpty()) && (obsSelMap.get(obsId) != null)){
				ObservationSelected previous = obsSelMap.get(obsId);
				if ((previous.getSelectedIds() != null) && (!previous.getSelectedIds().isEmpty())){
					// We must check for a selection
					prepopulatedSelId = previous.getSelectedIds().get(0);
				}
			}
			int position = 0;
			for (int i = 0; i < tempFinalVals.length; i++) {
			    if (tempFinalVals[i].getObsId() == prepopulatedSelId) {
			        position = i;
			        spinner.setSelection(position);
			    }
			}
			linearLayout.addView(spinner);
		}
	}

	/**
	 * Records one value for an observation. With a null type id (spinner picks), other options
	 * under the same parent are dropped first, so each parent keeps one choice. Example: with 11
	 * already chosen under parent 5, picking 12 gives {11:5, 12:5}, and 11 is then removed. Id 0
	 * stops after that. Type 1 stores a number, type 2 stores text, and any other type only
	 * prunes.
	 */
	private void addSelectedObservation(Observation obs, int obsId, String value, Integer obtypeId){
		if (newSelections == null){
			newSelections = new HashSet<>();
		}
		if (obtypeId == null){
			int currentChildOf = obs.getChildOf();
			for (Iterator<Map.Entry<Integer, Integer>> it = this.tempselectedids.entrySet().iterator(); it.hasNext(); ) {
			    Map.Entry<Integer, Integer> entry = it.next();
				if (entry.getValue() == currentChildOf && entry.getKey() != obsId){
			    	it.remove();
			    }
			}
		}
		// Choosing "[Unspecified]" still clears the parent's other picks before returning here.
		if (obsId == 0){
			return;
		}
		// Second pruning pass, keyed on the parent recorded under obsId itself (0 if none).
		if (this.tempselectedids != null){
			int currentChildOf = 0;
			for(Entry<Integer, Integer> entry : this.tempselectedids.entrySet()) {
				  Integer keyObsId = entry.getKey();
				  Integer obsTempChildOf = entry.getValue();
				  if(keyObsId == obsId){
					  currentChildOf = obsTempChildOf;
				  }
			}
			for (Iterator<Map.Entry<Integer, Integer>> it = this.tempselectedids.entrySet().iterator(); it.hasNext(); ) {
			    Map.Entry<Integer, Integer> entry = it.next();
				if (entry.getValue() == currentChildOf && entry.getKey() != obsId){
			    	it.remove();
			    }
			}
		}
		
		if (obtypeId != null){
			switch(obtypeId){
				case 1: // Value is a number
					// Convert string -> BigDecimal -> double gets us the real numeric value
					try{
						if ((value.trim().equals(0)) || (value.trim().equals("."))){
							FragmentManager fm = getFragmentManager();
							OkCancelDialogFragment alertDialog = new OkCancelDialogFragment();
							Bundle args = new Bundle();
							args.putString("title", OkCancelEnum.NOTICE_GENERAL.name());
							args.putString("message", getString(R.string.enter_number_error));
							alertDialog.setArguments(args);
						    alertDialog.show(fm, TAG);						    
						}else{	
							// Going through BigDecimal parses the exact decimal text, for example
							// "3.50" becomes 3.5. Text that will not parse throws and leaves the
							// earlier entry in place.
							double realValue = new BigDecimal(value).doubleValue();
							ObservationSelected newObsSel = new ObservationSelected();
							newObsSel.setObservationId(obsId);
							newObsSel.setNumericValue(realValue);
							// HashSet.add keeps an existing equal element, so removing first makes
							// the new value the one stored.
							newSelections.remove(newObsSel);
							newSelections.add(newObsSel);
						}
					}catch(NumberFormatException ignored){
					}
					break;						
				case 2: // Value is a text value
					// Text values replace an earlier entry the same way as numbers.
					ObservationSelected newObsSel = new ObservationSelected();
					newObsSel.setObservationId(obsId);
					newObsSel.setTextValue(value);
					newSelections.remove(newObsSel);
					newSelections.add(newObsSel);
					break;				
			}
		}
	}
	
	/**
	 * Top-level spinners and the child spinners from addChildSpinner register this listener.
	 */
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
            int position, long id) {
		int parentId = parentView.getId();
		// Both top-level and child spinners are registered under their ids, so every spinner finds
		// its adapter and container here.
		SpinnerUtilContainer sc = spinnerUtilMap.get(parentId);
		final SpinnerAdapter adapter = sc.getSpinnerAdapter();
		final LinearLayout ll = sc.getLinearLayout();
		Observation obs = adapter.getItem(position);
		// Only options with a parent are recorded; the synthetic "[Unspecified]" entry has its
		// parent set, so it is recorded too.
		if (obs.getChildOf() != null){
			tempselectedids.put(obs.getObsId(), obs.getChildOf());
			addSelectedObservation(obs, obs.getObsId(), null, null);
		}
		// The child spinners added for this spinner before go; an option with its own children
		// shows a child spinner beneath it in their place.
		removeChildSpinner(parentId);
		if ((obs.getObsList() != null) && (!obs.getObsList().isEmpty())){
			addChildSpinner(obs, ll, parentId);
		}
	}
	
	/**
	 * Adds a spinner for the options under obs, using the option's id as its view id. It goes into
	 * the same container as its parent, so nested levels stack in one grey box. It is recorded
	 * under parentId in childSpinnerMap for later removal. No "[Unspecified]" entry is added here;
	 * with no saved choice, the first option is the initial selection reported.
	 */
	private void addChildSpinner(Observation obs, LinearLayout ll, Integer parentId){
		ArrayAdapter<Observation> tempAdapter;
		Integer obsId = obs.getObsId();
		List<Observation> tempObsList = obs.getObsList();
		Observation[] tempFinalVals;

		Spinner spinner = new Spinner(this);
		spinner.setId(obs.getObsId());
		if (tempObsList != null && !tempObsList.isEmpty()){
			tempFinalVals = tempObsList.toArray(new Observation[tempObsList.size()]);
			tempAdapter = new SpinnerAdapter(this,
					android.R.layout.simple_spinner_item, tempFinalVals);
	        spinner.setAdapter(tempAdapter);
			SpinnerUtilContainer spinUtil = new SpinnerUtilContainer();
			spinUtil.setLinearLayout(ll);
			spinUtil.setSpinnerAdapter((SpinnerAdapter) tempAdapter);
			spinnerUtilMap.put(obsId, spinUtil);
			spinner.setOnItemSelectedListener(this);

			int prepopulatedSelId = 0;
			if ((obsSelMap != null) && (!obsSelMap.isEmpty()) && (obsSelMap.get(obsId) != null)){
				ObservationSelected previous = obsSelMap.get(obsId);
				if ((previous.getSelectedIds() != null) && (!previous.getSelectedIds().isEmpty())){
					prepopulatedSelId = previous.getSelectedIds().get(0);
				}
			}

			int position = 0;
			for (int i = 0; i < tempFinalVals.length; i++) {
				if (tempFinalVals[i].getObsId() == prepopulatedSelId) {
					position = i;
					spinner.setSelection(position);
				}
			}
	        ll.addView(spinner);

			// The list for a parent is created on first use, so several children under one parent
			// accumulate.
			if (this.childSpinnerMap.get(parentId) == null){
				List<Spinner> tempList = new ArrayList<>();
				this.childSpinnerMap.put(parentId, tempList);
			}
			List<Spinner> spinnerList = this.childSpinnerMap.get(parentId);
			spinnerList.add(spinner);
		}
	}

	/**
	 * Removes every child spinner recorded under parentId from the parent's layout, and its
	 * recorded choice. parentId must be a key of spinnerUtilMap.
	 */
	private void removeChildSpinner(Integer parentId){
		LinearLayout ll = spinnerUtilMap.get(parentId).getLinearLayout();
		List<Spinner> spinnerList = this.childSpinnerMap.get(parentId);
		if (spinnerList != null){
			for (Spinner s : spinnerList){
				ll.removeView(s);
				// A removed spinner's choice is no longer recorded.
				tempselectedids.values().removeAll(Collections.singleton(s.getId()));
			}
		}
	}
		
	public void onNothingSelected(AdapterView<?> parent) {}	

	/**
	 * Adapter that shows each Observation by its label and returns it typed from getItem, which
	 * onItemSelected relies on.
	 */
	public class SpinnerAdapter extends ArrayAdapter<Observation>{
		private final Context context;
		private final Observation[] values;
		private final LayoutInflater inflator;
		public SpinnerAdapter(Context context, int textViewResourceId, Observation[] objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.values = objects;
			this.inflator = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return values.length;
		}
		@Override
		public Observation getItem(int position) {
			return values[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * A fresh row is inflated on every call and convertView is not reused; the inner TextView
		 * is returned rather than the inflated root.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// inflate the layout for each list row
			convertView = inflator.inflate(R.layout.spin_adapter, null);
			TextView text = convertView.findViewById(R.id.spinner_item);
			text.setText(values[position].getObsLabel());
			text.setPadding(8, 8, 8, 8);
			text.setTextSize(16);
		    return text;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			convertView = inflator.inflate(R.layout.spin_adapter, null);
			TextView text = convertView.findViewById(R.id.spinner_item);
			text.setText(values[position].getObsLabel());
			text.setPadding(8, 8, 8, 8);
		    return text;
		}
	}		

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.options_menu_obs, menu);
    	return super.onCreateOptionsMenu(menu); 
    }    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Returns true for every item, so any menu item counts as handled here.
	    if (item.getItemId() == R.id.action_wound_obs_logout) {
			logout();
	    }
	    return true;
	}
	
	/**
	 * Logging out only shows a confirmation dialog; the dialog's title enum tells
	 * OkCancelDialogFragment which action applies.
	 */
	private void logout() {
		FragmentManager fm = getFragmentManager();
		OkCancelDialogFragment alertDialog = new OkCancelDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", OkCancelEnum.LOGOUT_DOC_FORM.name());
		args.putString("message", "If you logout now, documentation will not be saved.");
		alertDialog.setArguments(args);
	    alertDialog.show(fm, TAG);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		//display the newly selected number from picker
		this.pain = newVal;
		painLevelTextView.setText(String.valueOf(newVal));		
	}

	/**
	 * Plain accessors for the eight coordinate fields, which this class reads and writes only
	 * through these methods.
	 */
	public float getTunnelStartX() {
		return tunnelStartX;
	}

	public void setTunnelStartX(float tunnelStartX) {
		this.tunnelStartX = tunnelStartX;
	}

	public float getTunnelStartY() {
		return tunnelStartY;
	}

	public void setTunnelStartY(float tunnelStartY) {
		this.tunnelStartY = tunnelStartY;
	}

	public float getTunnelEndX() {
		return tunnelEndX;
	}

	public void setTunnelEndX(float tunnelEndX) {
		this.tunnelEndX = tunnelEndX;
	}

	public float getTunnelEndY() {
		return tunnelEndY;
	}

	public void setTunnelEndY(float tunnelEndY) {
		this.tunnelEndY = tunnelEndY;
	}

	public float getUndermineStartX() {
		return undermineStartX;
	}

	public void setUndermineStartX(float undermineStartX) {
		this.undermineStartX = undermineStartX;
	}

	public float getUndermineStartY() {
		return undermineStartY;
	}

	public void setUndermineStartY(float undermineStartY) {
		this.undermineStartY = undermineStartY;
	}

	public float getUndermineEndX() {
		return undermineEndX;
	}

	public void setUndermineEndX(float undermineEndX) {
		this.undermineEndX = undermineEndX;
	}

	public float getUndermineEndY() {
		return undermineEndY;
	}

	public void setUndermineEndY(float undermineEndY) {
		this.undermineEndY = undermineEndY;
	}
}
