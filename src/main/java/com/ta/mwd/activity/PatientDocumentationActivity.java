/*
 * Collects optional documentation for the selected patient on one form and passes it on to the
 * wound list screen. onCreate reads the global patient, the documentation and the settings from
 * MwcApplication, builds the spinners, and picks the metric-only layout or the layout with kg/lb
 * and cm/ft-in converters. It then fills the widgets through displayPatientDoc. When Continue is
 * pressed, the widgets are read back into a fresh Patient and PatientDocumentation. An email check
 * runs first; if it passes, both objects go back into MwcApplication and some fields are copied
 * onto the selected patient. The converters and the unit flag are shared fields, so the form can
 * only be read back correctly after onCreate has set hideimperialUnits.
 */
package com.ta.mwd.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ta.mwd.R;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.FrequencyCareEnum;
import com.ta.mwd.model.MaritalStatusEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.PatientDocumentation;
import com.ta.mwd.model.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Activity where a practitioner can add optional information on a patient.
 */
public class PatientDocumentationActivity extends AppCompatActivity implements OkCancelDialogFragment.IPatientDocFocus {
    /**
     * Log tag taken from the application; it also tags the logout dialog fragment in logout.
     */
    private static final String TAG = MwcApplication.get().TAG;

    /**
     * References taken from MwcApplication in onCreate. Each stays null when nothing global is
     * stored, and displayPatientDoc then skips the fields it would have filled from it.
     */
    private PatientDocumentation patientDocumentation;
    private Patient patient;
    private EditText weightNoConversion;
    private EditText heightNoConversion;
    private Spinner hypertension;
    private Spinner gender;
    private Spinner sex;
    private Spinner maritalStatus;
    private Spinner frequencyOfCare;
    /**
     * Values loaded from stored documentation for display. displayPatientDoc replaces each list
     * only when the stored array has entries; otherwise it stays the empty list made in onCreate.
     */
    private List<String> medicationsArrayList;
    private List<String> medicationsAllergyList;
    private List<String> caretakerList;
    private TextView patientidTV;
    /**
     * Labels gathered from the checkboxes. The check*checked methods rebuild these before
     * getPatientDocumentationSelections turns them into arrays.
     */
    private List<String> selectmedicationsList;
    private List<String> selectmedicationsAllergyList;
    private List<String> selectcaretakerList;
    TextView clearweight;

    LinearLayout conversionLayout;
    /**
     * Last height values parsed by the converter. They are kept between clicks and start at 0.
     */
    double cmtext = 0;
    double fttext = 0;
    double inchText = 0;
    private EditText editTextCM;
    private EditText editTextFT;
    private EditText editTextInch;

    /**
     * Last weight values parsed by the converter, kept between clicks.
     */
    double kgtext = 0;
    double lbtext = 0;
    private EditText editTextKG;
    private EditText editTextLB;

    TextView clearheight;

    LinearLayout noConversionLayout;

    private EditText phoneET;
    private EditText emailET;
    private EditText otherAllergiesET;
    private EditText addressET;
    /**
     * Weight conversion direction: true converts the kg box into lb on the next click, false
     * converts lb back into kg.
     */
    Boolean convertlb;
    /**
     * Both flags start true, so the first click converts kg to lb and cm to ft/in. Each successful
     * conversion flips its flag.
     */
    Boolean convertft = convertlb = true;
    /**
     * Set from the "hide_imperial_units" setting in onCreate. It decides which pair of boxes
     * displayPatientDoc fills and getPatientSelections reads; it stays false when the setting is
     * absent.
     */
    Boolean hideimperialUnits = false;
    Boolean displayPatientInfo = false;
    private EditText phoneExtensionET;
    private CheckBox antibioticCheckBox;
    private CheckBox bloodpressuremedicineCheckBox;
    private CheckBox bloodthinnerCheckBox;
    private CheckBox diabetesCheckBox;
    private CheckBox heartmedicineCheckBox;
    private CheckBox steroidsCheckBox;

    private CheckBox penicillinCheckBox;
    private CheckBox sulfaCheckBox;
    private CheckBox iodineCheckBox;

    private CheckBox familymemberCheckBox;
    private CheckBox homehealthcareCheckBox;
    private CheckBox physicianCheckBox;
    private CheckBox selfCheckBox;

    /**
     * Called for every touch, key or trackball event in this activity, so any interaction pushes
     * back the application's idle timeout.
     */
    @Override
    public void onUserInteraction() {
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    /**
     * Taps outside the focused text box remove its focus and close the soft keyboard; taps inside
     * it, or with no text box focused, change nothing.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRec = new Rect();
                v.getGlobalVisibleRect(outRec);

                // The tap's raw coordinates are tested against the rectangle the focused box shows
                // on screen. Only a press that lands outside it hides the keyboard.
                if (!outRec.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
       // The event is always passed on, so the tap still reaches the view it landed on after the
       // keyboard is dismissed.
       return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the form. The steps must run in this order: the global objects are loaded first, the
     * unit setting is read second, and displayPatientDoc runs third because it branches on
     * hideimperialUnits. The Continue listener is wired last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_documentation);

        // Global objects are read once here, so the form shows their state at creation time. Later
        // changes made elsewhere are not picked up while this activity lives.
        if (MwcApplication.get().getPatientDocumentation() != null) {
            this.patientDocumentation = MwcApplication.get().getPatientDocumentation();
        }
        if (MwcApplication.get().getGlobalPatient()!= null) {
            this.patient = MwcApplication.get().getGlobalPatient();
        }

        // Installs a process-wide default handler, so uncaught exceptions on any thread without
        // its own handler go to DefaultExceptionHandler from now on.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        // load toolbar
        Toolbar toolbar = findViewById(R.id.patient_documentation_toolbar);
        toolbar.setLogo(R.drawable.icon_white);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Patient Documentation");
        // Keeps the soft keyboard closed when the screen opens, even though the form is full of
        // text boxes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The order of each array matters. displayPatientDoc selects entries by position (here 0
        // unspecified, 1 Yes, 2 No), and the selected text itself is what gets stored.
        String[] hypertensionstring = {"[Unspecified]", "Yes", "No"};
        ArrayAdapter<String> hypertensionAdapter =
                new ArrayAdapter<String>(this,
                        R.layout.patient_doc_spinner_layout,
                        hypertensionstring);

        String[] frequencystring = {"[Unspecified]", "Daily", "Weekly", "Monthly"};
        ArrayAdapter<String> frequencyAdapter =
                new ArrayAdapter<String>(this,
                        R.layout.patient_doc_spinner_layout,
                        frequencystring);

        String[] maritalstatusstring = {"[Unspecified]", "Single", "Married", "Divorced"};
        ArrayAdapter<String> maritalstatusAdapter =
                new ArrayAdapter<String>(this,
                        R.layout.patient_doc_spinner_layout,
                        maritalstatusstring);

        // These strings are stored verbatim as the patient's gender. displayPatientDoc matches
        // them ignoring case to restore positions 0 to 6.
        String[] genderstring = {"Male", "Female", "Female-to-male(FTM)/Transgender Male/Trans Man",
                "Male-to-female(MTF)/Transgender Female/Trans Woman",
                "Genderqueer, neither exclusively male nor female", "Unknown", "Choose not to disclose"};
        ArrayAdapter<String> genderAdapter =
                new ArrayAdapter<String>(this,
                        R.layout.patient_doc_spinner_layout,
                        genderstring);
        String[] sexstring = {"Male", "Female", "Unknown"};
        ArrayAdapter<String> sexAdapter =
                new ArrayAdapter<String>(this,
                        R.layout.patient_doc_spinner_layout,
                        sexstring);

        patientidTV = findViewById(R.id.patientid);
        // Requires a selected patient in MwcApplication; its medical record number is read without
        // a null check.
        patientidTV.setText(MwcApplication.get().getSelectedPatient().getMedicalRecordNumber());

        hypertension = findViewById(R.id.hypertension_values);
        hypertension.setAdapter(hypertensionAdapter);

        gender = findViewById(R.id.gender_values);
        gender.setAdapter(genderAdapter);
        sex = findViewById(R.id.sex_values);
        sex.setAdapter(sexAdapter);

        antibioticCheckBox = findViewById(R.id.medication_antibiotics);
        bloodpressuremedicineCheckBox = findViewById(R.id.medication_bloodPressureMedicine);
        bloodthinnerCheckBox = findViewById(R.id.medication_bloodThinner);
        diabetesCheckBox = findViewById(R.id.medication_diabeticsMedicine);
        heartmedicineCheckBox = findViewById(R.id.medication_heartMedicine);
        steroidsCheckBox = findViewById(R.id.medication_steroids);

        penicillinCheckBox = findViewById(R.id.allergy_penicillin);
        sulfaCheckBox = findViewById(R.id.allergy_sulfa);
        iodineCheckBox = findViewById(R.id.allergy_iodine);

        familymemberCheckBox = findViewById(R.id.caretaker_familymember);
        homehealthcareCheckBox = findViewById(R.id.caretaker_homeHealthcare);
        physicianCheckBox = findViewById(R.id.caretaker_physician);
        selfCheckBox = findViewById(R.id.caretaker_self);


        otherAllergiesET = findViewById(R.id.otherAllergies);
        addressET = findViewById(R.id.address);
        phoneET = findViewById(R.id.phone);
        phoneExtensionET = findViewById(R.id.phoneExtension);
        emailET = findViewById(R.id.email);

        // Formats the number as it is typed according to the device locale, so the text read back
        // on Continue includes the inserted formatting characters.
        phoneET.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        maritalStatus = findViewById(R.id.maritalStatus_values);
        maritalStatus.setAdapter(maritalstatusAdapter);
        frequencyOfCare = findViewById(R.id.frequencyCare_value);
        frequencyOfCare.setAdapter(frequencyAdapter);

        // Empty lists by default, so the display lists are never null even when no documentation
        // exists.
        medicationsArrayList = new ArrayList<>();
        medicationsAllergyList = new ArrayList<>();
        caretakerList = new ArrayList<>();

        editTextCM = findViewById(R.id.cmET);
        editTextFT = findViewById(R.id.ftET);
        editTextInch = findViewById(R.id.inET);

        weightNoConversion = findViewById(R.id.kgETNoConversion);
        heightNoConversion = findViewById(R.id.cmETNoConversion);
        clearheight = findViewById(R.id.clearheight);
        editTextKG =  findViewById(R.id.kgET);
        editTextLB = findViewById(R.id.lbET);
        clearweight = findViewById(R.id.clearweight);

        // Only a present "hide_imperial_units" setting with a non-null value picks a layout. If
        // the setting is missing, neither layout is made visible here, no converter is wired, and
        // hideimperialUnits stays false, so the kg and cm boxes are filled and read.
        Map<String, Setting> settingMap = MwcApplication.get().settingMap;
        if(settingMap != null && settingMap.get("hide_imperial_units") != null){
            if(settingMap.get("hide_imperial_units").getSettingValue() != null) {
                // Boolean.valueOf gives true only for "true" in any letter case; any other text,
                // such as "yes" or "1", chooses the converter layout.
                hideimperialUnits = Boolean.valueOf(settingMap.get("hide_imperial_units").getSettingValue());
                if (hideimperialUnits) {
                    noConversionLayout = findViewById(R.id.noConversionLayout);
                    noConversionLayout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    conversionLayout = findViewById(R.id.conversionLayout);
                    conversionLayout.setVisibility(LinearLayout.VISIBLE);
                    // Click listeners for the convert buttons are installed only in the converter
                    // layout; the metric-only boxes have no conversion.
                    weightCalculations();
                    heightCalculations();
                }
            }
        }
        // Fills the widgets now that the spinners have adapters and the unit choice is known.
        displayPatientDoc ();

        Button continueButton =  findViewById(R.id.page_one_continue_button);
        continueButton.setVisibility(View.VISIBLE);

        // Continue reads the whole form into new objects before any check, so a rejected attempt
        // changes no global state and the user can fix the form and retry.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PatientDocumentation tempPatientDocumentation = getPatientDocumentationSelections();
                Patient tempPatient = getPatientSelections();
                // The email rule applies only when the global patient has a non-null, non-zero
                // user id. A phone extension needs an email. Because getPatientSelections sets
                // email only for non-empty text, an empty email box arrives here as null. Example:
                // extension "12" with no email shows the notice and stays on this screen.
                if(patient != null && patient.getUserId() != null && patient.getUserId() != 0 &&
                        tempPatient != null && tempPatient.getPhoneExtension() != null &&
                        !tempPatient.getPhoneExtension().isEmpty() && (tempPatient.getEmail() == null ||
                        (tempPatient.getEmail() != null && tempPatient.getEmail().isEmpty()))){
                    AlertDialog.Builder builder = new AlertDialog.Builder(PatientDocumentationActivity.this);
                    builder.setTitle("Notice");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setMessage("An email address is required if a phone extension is entered.");
                    // Create the AlertDialog object and show it
                    builder.create();
                    builder.show();
                }
                else {
                    // Replaces the global patient and documentation with the objects just read.
                    // tempPatient holds only the fields gathered from this form.
                    MwcApplication.get().setGlobalPatient(tempPatient);
                    MwcApplication.get().setPatientDocumentation(tempPatientDocumentation);
                    // The edits of the patient's own fields also go to the selected patient,
                    // which the observation form shows and the formulary screen saves.
                    Patient selected = MwcApplication.get().getSelectedPatient();
                    selected.setWeight(tempPatient.getWeight());
                    selected.setHeight(tempPatient.getHeight());
                    selected.setSex(tempPatient.getSex());
                    selected.setGender(tempPatient.getGender());
                    selected.setPhone(tempPatient.getPhone());
                    selected.setPhoneExtension(tempPatient.getPhoneExtension());
                    selected.setEmail(tempPatient.getEmail());
                    // Moves on to the wound list. This activity stays on the back stack because it
                    // is not finished here.
                    Intent intent = new Intent(PatientDocumentationActivity.this, WoundListActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Wires the weight convert button. Each click converts in the direction given by convertlb,
     * writes the rounded result into the other box, and flips the direction and the button label.
     */
    private void weightCalculations () {
        clearweight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code here executes on main thread after user presses button
                if(convertlb){
                    // Empty text, blank text and a lone "." are skipped, so the click does nothing
                    // and the direction does not change.
                    if (editTextKG.getText() != null && editTextKG.getText().toString() != null &&
                            !editTextKG.getText().toString().equals(".") && !editTextKG.getText().toString().trim().isEmpty()) {
                        try {
                            kgtext = Double.parseDouble(editTextKG.getText().toString());
                           // Kilograms become whole pounds, e.g. 70 kg / 0.45359237 = 154.32,
                           // shown as 154 lb.
                           long conversion = Math.round (kgtext/.45359237);
                            editTextLB.setText (conversion + "");
                            // The flag and the label flip only after a successful parse, so a
                            // failed parse leaves the next click converting the same way.
                            convertlb = false;
                            clearweight.setText ("Convert to kg");
                        }
                        catch(NumberFormatException e) {
                            editTextKG.getText().clear();
                        }
                    }
                } else {
                    if (editTextLB.getText() != null && editTextLB.getText().toString() != null &&
                            !editTextLB.getText().toString().equals(".") && !editTextLB.getText().toString().trim().isEmpty()) {
                        try {
                            lbtext = Double.parseDouble(editTextLB.getText().toString());
                            // Pounds become whole kilograms, e.g. 154 lb * 0.45359237 = 69.85,
                            // shown as 70 kg.
                            long conversion = Math.round (lbtext * .45359237);
                            editTextKG.setText (conversion + "");
                            convertlb = true;
                            clearweight.setText ("Convert to lb");
                        }
                        catch(NumberFormatException e) {
                            editTextLB.getText().clear();
                        }
                    }
                }
            }
        });
    }

    /**
     * Wires the height convert button. Each click converts in the direction given by convertft,
     * writes the rounded result into the other box or boxes, and flips the direction and the
     * button label.
     */
    private void heightCalculations () {
        clearheight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code here executes on main thread after user presses button
                if(convertft){
                    if (editTextCM.getText() != null && editTextCM.getText().toString() != null &&
                            !editTextCM.getText().toString().equals(".") && !editTextCM.getText().toString().trim().isEmpty()) {
                        try {
                            cmtext = Double.parseDouble(editTextCM.getText().toString());
                            // Centimetres become total inches rounded to a whole number, then
                            // feet and the remaining inches, e.g. 175 cm gives 68.90 in, so 69 in,
                            // 5 ft 9 in; 182 cm gives 71.65 in, so 72 in, 6 ft 0 in.
                            long inches = Math.round(cmtext/2.54);
                            int feet = (int) (inches/12);
                            int actualInches = (int) (inches % 12);
                            editTextFT.setText (feet + "");
                            editTextInch.setText(actualInches + "");
                            convertft = false;
                            clearheight.setText ("Convert to cm");
                        }
                        catch(NumberFormatException e) {
                            System.out.println("not a number");
                            editTextCM.getText().clear();
                        }
                    }
                } else {
                    // Feet and inches are parsed separately. A box that is empty, blank or ".", or
                    // that fails to parse, keeps the value parsed on an earlier click (initially
                    // 0) in fttext or inchText.
                    if (editTextFT.getText() != null && editTextFT.getText().toString() != null &&
                            !editTextFT.getText().toString().equals(".") && !editTextFT.getText().toString().trim().isEmpty()) {
                        try {
                            fttext = Double.parseDouble(editTextFT.getText().toString());
                        }
                        catch(NumberFormatException e) {
                            System.out.println("not a number");
                            editTextFT.getText().clear();
                        }
                    }
                    if (editTextInch.getText() != null && editTextInch.getText().toString() != null &&
                            !editTextInch.getText().toString().equals(".") && !editTextInch.getText().toString().trim().isEmpty()) {
                        try {
                            inchText = Double.parseDouble(editTextInch.getText().toString());
                        }
                        catch(NumberFormatException e) {
                            System.out.println("not a number");
                            editTextInch.getText().clear();
                        }
                    }
                    // Combines feet and inches into whole centimetres, e.g. 5 ft 9 in gives 152.4
                    // + 22.86 = 175.26, shown as 175 cm. Unlike the cm-to-ft branch, this always
                    // writes a result and flips the direction.
                    int totalcms = (int) Math.round((fttext*30.48) + (inchText*2.54));
                    editTextCM.setText(totalcms+"");
                    convertft = true;
                    clearheight.setText ("Convert to ft inch");
                }
            }
        });
    }

    /**
     * Fills the form from the global objects. Height and weight come from the selected patient,
     * sex and gender from the global patient, and the remaining fields from the documentation.
     * The patient's own fields are filled whether or not documentation exists. Checkboxes are only
     * ever set to checked, never cleared.
     */
    private void displayPatientDoc () {
        // Fills the pair of boxes that getPatientSelections reads for the current unit choice.
        // Stored values are shown through toString, and a null value leaves its box as laid out.
        if(hideimperialUnits) {
            if (MwcApplication.get().getSelectedPatient() != null && MwcApplication.get().getSelectedPatient().getWeight() != null) {
                weightNoConversion.setText(MwcApplication.get().getSelectedPatient().getWeight().toString());
            }
            if (MwcApplication.get().getSelectedPatient() != null && MwcApplication.get().getSelectedPatient().getHeight() != null) {
                heightNoConversion.setText(MwcApplication.get().getSelectedPatient().getHeight().toString());
            }
        } else {
            if (MwcApplication.get().getSelectedPatient() != null && MwcApplication.get().getSelectedPatient().getHeight() != null) {
                editTextCM.setText (MwcApplication.get().getSelectedPatient().getHeight().toString());
            }
            if (MwcApplication.get().getSelectedPatient() != null && MwcApplication.get().getSelectedPatient().getWeight() != null) {
                editTextKG.setText (MwcApplication.get().getSelectedPatient().getWeight().toString());
            }
        }
        // Each matching string selects its position, ignoring case. A value matching none leaves
        // the spinner on its current entry, position 0 on a freshly set adapter.
        if (patient != null && patient.getSex() != null) {
            if (patient.getSex().equalsIgnoreCase("male")) {
                sex.setSelection(0);
            }
            if (patient.getSex().equalsIgnoreCase("female")) {
                sex.setSelection(1);
            }
            if (patient.getSex().equalsIgnoreCase("unknown")) {
                sex.setSelection(2);
            }
        }
        // The comparison strings match the genderstring entries ignoring case, so a value saved
        // from this form restores its position. Other text leaves the spinner at its current
        // entry.
        if (patient != null && patient.getGender() != null) {
            if (patient.getGender().equalsIgnoreCase("male")) {
                gender.setSelection(0);
            }
            if (patient.getGender().equalsIgnoreCase("female")) {
                gender.setSelection(1);
            }
            if (patient.getGender().equalsIgnoreCase("female-to-male(FTM)/Transgender Male/Trans Man")) {
                gender.setSelection(2);
            }
            if (patient.getGender().equalsIgnoreCase("male-to-female(MTF)/Transgender Female/Trans Woman")) {
                gender.setSelection(3);
            }
            if (patient.getGender().equalsIgnoreCase("genderqueer, neither exclusively male nor female")) {
                gender.setSelection(4);
            }
            if (patient.getGender().equalsIgnoreCase("unknown")) {
                gender.setSelection(5);
            }
            if (patient.getGender().equalsIgnoreCase("choose not to disclose")) {
                gender.setSelection(6);
            }
        }
        if(patientDocumentation != null) {
            // Null hypertension maps to 0 (unspecified), true to 1 (Yes) and false to 2 (No). It
            // is applied only when documentation exists.
            int hypertensionposition = 0;
            if(patientDocumentation.getHypertension() != null){
                if(patientDocumentation.getHypertension()){
                    hypertensionposition = 1;
                } else {
                    hypertensionposition = 2;
                }
            }
            // Stored marital status is compared with each enum's toString, ignoring case, and
            // selects positions 1 to 3. Any other text, including a stored "[Unspecified]", leaves
            // the spinner where it is.
            if(patientDocumentation.getMaritalStatus() != null) {
                if(patientDocumentation.getMaritalStatus().equalsIgnoreCase(MaritalStatusEnum.Single.toString())){
                    maritalStatus.setSelection(1);
                }
                if(patientDocumentation.getMaritalStatus().equalsIgnoreCase(MaritalStatusEnum.Married.toString())){
                    maritalStatus.setSelection(2);
                }
                if(patientDocumentation.getMaritalStatus().equalsIgnoreCase(MaritalStatusEnum.Divorced.toString())){
                    maritalStatus.setSelection(3);
                }
            }
            // Same rule as marital status: Daily, Weekly and Monthly select positions 1 to 3, and
            // anything else leaves the spinner unchanged.
            if(patientDocumentation.getFrequencyOfCare() != null) {
                if(patientDocumentation.getFrequencyOfCare().equalsIgnoreCase(FrequencyCareEnum.Daily.toString())){
                    frequencyOfCare.setSelection(1);
                }
                if(patientDocumentation.getFrequencyOfCare().equalsIgnoreCase(FrequencyCareEnum.Weekly.toString())){
                    frequencyOfCare.setSelection(2);
                }
                if(patientDocumentation.getFrequencyOfCare().equalsIgnoreCase(FrequencyCareEnum.Monthly.toString())){
                    frequencyOfCare.setSelection(3);
                }
            }
            // Null and empty arrays are treated alike and skipped. Otherwise each checkbox whose
            // exact, case-sensitive label is in the array is ticked.
            if(patientDocumentation.getMedications() != null && patientDocumentation.getMedications().length != 0) {
                medicationsArrayList = new ArrayList<>();
                String[] medicationsArray = patientDocumentation.getMedications();
                medicationsArrayList = new ArrayList<String>(Arrays.asList(medicationsArray));
                if(medicationsArrayList.contains("Antibiotics")) {
                    antibioticCheckBox.setChecked(true);
                }
                if(medicationsArrayList.contains("Blood Pressure Medicine")) {
                    bloodpressuremedicineCheckBox.setChecked(true);
                }
                if(medicationsArrayList.contains("Blood Thinner")) {
                    bloodthinnerCheckBox.setChecked(true);
                }
                if(medicationsArrayList.contains("Diabetes Medicine")) {
                    diabetesCheckBox.setChecked(true);
                }
                if(medicationsArrayList.contains("Heart Medicine")) {
                    heartmedicineCheckBox.setChecked(true);
                }
                if(medicationsArrayList.contains("Steroids")) {
                    steroidsCheckBox.setChecked(true);
                }
            }
            // Allergy labels must match exactly the strings added by
            // checkMedicationAllergieschecked, e.g. "Iodine and/or Shellfish".
            if(patientDocumentation.getMedicationAllergies() != null && patientDocumentation.getMedicationAllergies().length != 0) {
                medicationsAllergyList = new ArrayList<>();
                String[] allergiesArray = patientDocumentation.getMedicationAllergies();
                medicationsAllergyList = new ArrayList<String>(Arrays.asList(allergiesArray));
                if(medicationsAllergyList.contains("Penicillin")) {
                    penicillinCheckBox.setChecked(true);
                }
                if(medicationsAllergyList.contains("Sulfa")) {
                    sulfaCheckBox.setChecked(true);
                }
                if(medicationsAllergyList.contains("Iodine and/or Shellfish")) {
                    iodineCheckBox.setChecked(true);
                }
            }

            // Caretaker labels must match exactly the strings added by checkCaretakerschecked,
            // e.g. "Physician/Nurse".
            if(patientDocumentation.getCaretaker() != null && patientDocumentation.getCaretaker().length != 0) {
                caretakerList = new ArrayList<>();
                String[] caretakerArray = patientDocumentation.getCaretaker();
                caretakerList = new ArrayList<String>(Arrays.asList(caretakerArray));
                if(caretakerList.contains("Family Member")) {
                    familymemberCheckBox.setChecked(true);
                }
                if(caretakerList.contains("Home Healthcare")) {
                    homehealthcareCheckBox.setChecked(true);
                }
                if(caretakerList.contains("Physician/Nurse")) {
                    physicianCheckBox.setChecked(true);
                }
                if(caretakerList.contains("Self")) {
                    selfCheckBox.setChecked(true);
                }
            }
            // Free-text fields are filled only when a value is stored, so a null leaves the box as
            // laid out.
            if(patientDocumentation.getOtherAllergies() != null) {
                otherAllergiesET.setText(patientDocumentation.getOtherAllergies());
            }
            if(patientDocumentation.getAddress() != null) {
                addressET.setText(patientDocumentation.getAddress());
            }
            // The hypertension position computed above is applied after the other fields.
            hypertension.setSelection(hypertensionposition);
        }
        // Contact fields come from the global patient and are filled only when non-empty; they do
        // not depend on the documentation.
        if(patient != null){
            if(patient.getPhone() != null && !patient.getPhone().isEmpty()){
                phoneET.setText(patient.getPhone());
            }
            if(patient.getEmail() != null && !patient.getEmail().isEmpty()){
                emailET.setText(patient.getEmail());
            }
            if(patient.getPhoneExtension() != null && !patient.getPhoneExtension().isEmpty()){
                phoneExtensionET.setText(patient.getPhoneExtension());
            }
        }
    }

    /**
     * Callback required by OkCancelDialogFragment.IPatientDocFocus; here it only writes an info
     * log line and ignores the title.
     */
    @Override
    public void onSetPatientDocFocus (String title){
        Log.i(TAG, "this is where we are focusing");
    }

    /**
     * Builds a fresh list of the ticked medication labels in checkbox order. For example, ticking
     * Steroids and Antibiotics gives ["Antibiotics", "Steroids"].
     */
    public void checkMedicationschecked (){
        selectmedicationsList=new ArrayList<>();
        if(antibioticCheckBox.isChecked()){
            selectmedicationsList.add("Antibiotics");
        } else {
            selectmedicationsList.remove("Antibiotics");
        }

        if(bloodpressuremedicineCheckBox.isChecked()){
            selectmedicationsList.add("Blood Pressure Medicine");
        } else {
            selectmedicationsList.remove("Blood Pressure Medicine");
        }
        if(bloodthinnerCheckBox.isChecked()){
            selectmedicationsList.add("Blood Thinner");
        } else {
            selectmedicationsList.remove("Blood Thinner");
        }
       if(diabetesCheckBox.isChecked()){
           selectmedicationsList.add("Diabetes Medicine");
       } else {
           selectmedicationsList.remove("Diabetes Medicine");
       }

        if(heartmedicineCheckBox.isChecked()){
            selectmedicationsList.add("Heart Medicine");
        } else {
            selectmedicationsList.remove("Heart Medicine");
        }

        if(steroidsCheckBox.isChecked()){
            selectmedicationsList.add("Steroids");
        } else {
            selectmedicationsList.remove("Steroids");
        }
    }

    /**
     * Builds a fresh list of the ticked allergy labels in the order Penicillin, Sulfa, Iodine
     * and/or Shellfish.
     */
    public void checkMedicationAllergieschecked (){
        selectmedicationsAllergyList=new ArrayList<>();
        if(penicillinCheckBox.isChecked()){
            selectmedicationsAllergyList.add("Penicillin");
        } else {
            selectmedicationsAllergyList.remove("Penicillin");
        }
        if(sulfaCheckBox.isChecked()){
            selectmedicationsAllergyList.add("Sulfa");
        } else {
            selectmedicationsAllergyList.remove("Sulfa");
        }
        if(iodineCheckBox.isChecked()){
            selectmedicationsAllergyList.add("Iodine and/or Shellfish");
        } else {
            selectmedicationsAllergyList.remove("Iodine and/or Shellfish");
        }
    }

    /**
     * Builds a fresh list of the ticked caretaker labels in the order Family Member, Home
     * Healthcare, Physician/Nurse, Self.
     */
    public void checkCaretakerschecked (){
        selectcaretakerList=new ArrayList<>();
        if(familymemberCheckBox.isChecked()){
            selectcaretakerList.add("Family Member");
        } else {
            selectcaretakerList.remove("Family Member");
        }
        if(homehealthcareCheckBox.isChecked()){
            selectcaretakerList.add("Home Healthcare");
        } else {
            selectcaretakerList.remove("Home Healthcare");
        }
        if(physicianCheckBox.isChecked()){
            selectcaretakerList.add("Physician/Nurse");
        } else {
            selectcaretakerList.remove("Physician/Nurse");
        }
        if(selfCheckBox.isChecked()){
            selectcaretakerList.add("Self");
        } else {
            selectcaretakerList.remove("Self");
        }
    }

    /**
     * Takes a clicked medication checkbox and resets selectmedicationsList to hold at most that
     * one label. The list is rebuilt from every checkbox by checkMedicationschecked when Continue
     * is pressed, so the saved result does not depend on these clicks.
     */
    public void selectMedication(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        selectmedicationsList=new ArrayList<>();
        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.medication_antibiotics:
                if (antibioticCheckBox.isChecked()){
                    selectmedicationsList.add("Antibiotics");
                } else {
                    selectmedicationsList.remove("Antibiotics");
                }
                break;
            case R.id.medication_bloodPressureMedicine:
                if (checked) {
                    selectmedicationsList.add("Blood Pressure Medicine");
                } else {
                    selectmedicationsList.remove("Blood Pressure Medicine");
                }
                break;
            case R.id.medication_bloodThinner:
                if (checked) {
                    selectmedicationsList.add("Blood Thinner");
                } else {
                    selectmedicationsList.remove("Blood Thinner");
                }
                break;
            case R.id.medication_diabeticsMedicine:
                if (checked) {
                    selectmedicationsList.add("Diabetes Medicine");
                } else {
                    selectmedicationsList.remove("Diabetes Medicine");
                }
                break;
            case R.id.medication_heartMedicine:
                if (checked) {
                    selectmedicationsList.add("Heart Medicine");
                } else {
                    selectmedicationsList.remove("Heart Medicine");
                }
                break;
            case R.id.medication_steroids:
                if (checked) {
                    selectmedicationsList.add("Steroids");
                } else {
                    selectmedicationsList.remove("Steroids");
                }
                break;
        }
    }
    /**
     * Same pattern for allergy checkboxes: the list is reset and gets at most the clicked label,
     * and it is rebuilt by checkMedicationAllergieschecked on Continue.
     */
    public void selectAllergies(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        selectmedicationsAllergyList=new ArrayList<>();
        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.allergy_penicillin:
                if (checked){
                    selectmedicationsAllergyList.add("Penicillin");
                } else {
                    selectmedicationsAllergyList.remove("Penicillin");
                }
                break;
            case R.id.allergy_sulfa:
                if (checked) {
                    selectmedicationsAllergyList.add("Sulfa");
                } else {
                    selectmedicationsAllergyList.remove("Sulfa");
                }
                break;
            case R.id.allergy_iodine:
                if (checked) {
                    selectmedicationsAllergyList.add("Iodine and/or Shellfish");
                } else {
                    selectmedicationsAllergyList.remove("Iodine and/or Shellfish");
                }
                break;
        }
    }
    /**
     * Same pattern for caretaker checkboxes: the list is reset and gets at most the clicked label,
     * and it is rebuilt by checkCaretakerschecked on Continue.
     */
    public void selectCareTakers(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        selectcaretakerList=new ArrayList<>();
        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.caretaker_familymember:
                if (checked){
                    selectcaretakerList.add("Family Member");
                } else {
                    selectcaretakerList.remove("Family Member");
                }
                break;
            case R.id.caretaker_homeHealthcare:
                if (checked) {
                    selectcaretakerList.add("Home Healthcare");
                } else {
                    selectcaretakerList.remove("Home Healthcare");
                }
                break;
            case R.id.caretaker_physician:
                if (checked) {
                    selectcaretakerList.add("Physician/Nurse");
                } else {
                    selectcaretakerList.remove("Physician/Nurse");
                }
                break;
            case R.id.caretaker_self:
                if (checked) {
                    selectcaretakerList.add("Self");
                } else {
                    selectcaretakerList.remove("Self");
                }
                break;
        }
    }

    // extracts the Patient model
    private Patient getPatientSelections() {
        // Starts from a new Patient, so every field not set below stays at the model's default.
        // Spinner text is stored verbatim as sex and gender, and text fields are set only when
        // non-empty.
        Patient patient = new Patient();
        Spinner gender = findViewById(R.id.gender_values);
        patient.setGender(extractSpinnerValue(gender));
        Spinner sex = findViewById(R.id.sex_values);
        patient.setSex(extractSpinnerValue(sex));
        if(phoneExtensionET.getText() != null && !phoneExtensionET.getText().toString().isEmpty()){
            patient.setPhoneExtension(phoneExtensionET.getText().toString());
        }
        if(emailET.getText() != null && !emailET.getText().toString().isEmpty()){
            patient.setEmail(emailET.getText().toString());
        }
        if(phoneET.getText() != null && !phoneET.getText().toString().isEmpty()){
            patient.setPhone(phoneET.getText().toString());
        }
        // Reads the metric-only boxes when imperial units are hidden, and otherwise the kg and cm
        // boxes of the converter layout. Values shown in lb or ft/in are not read, so only what is
        // in kg and cm gets saved.
        if(hideimperialUnits){
            if (weightNoConversion.getText() != null && weightNoConversion.getText().toString() != null &&
                    !weightNoConversion.getText().toString().equals(".") && !weightNoConversion.getText().toString().trim().isEmpty()) {
                // Each box is read as a decimal and rounded, so stored weight and height are whole
                // numbers: 68.5 kg is stored as 69.
                patient.setWeight((int) Math.round(Double.parseDouble(weightNoConversion.getText().toString())));
            }
            if (heightNoConversion.getText() != null && heightNoConversion.getText().toString() != null &&
                    !heightNoConversion.getText().toString().equals(".") && !heightNoConversion.getText().toString().trim().isEmpty()) {
                patient.setHeight((int) Math.round(Double.parseDouble(heightNoConversion.getText().toString())));
            }
        } else {
            // Empty, blank or "." input leaves weight or height unset. Other text is parsed as a
            // decimal and rounded, e.g. "175.4" cm is stored as 175.
            if (editTextKG.getText() != null && editTextKG.getText().toString() != null &&
                    !editTextKG.getText().toString().equals(".") && !editTextKG.getText().toString().trim().isEmpty()) {
                patient.setWeight((int) Math.round(Double.parseDouble(editTextKG.getText().toString())));
            }
            if (editTextCM.getText() != null && editTextCM.getText().toString() != null &&
                    !editTextCM.getText().toString().equals(".") && !editTextCM.getText().toString().trim().isEmpty()) {
                patient.setHeight((int) Math.round(Double.parseDouble(editTextCM.getText().toString())));
            }
        }
        return patient;
    }


    // extracts the PatientDocumentation data
    private PatientDocumentation getPatientDocumentationSelections () {
        // Builds new documentation from the widgets. Spinner texts are stored as shown, and each
        // checkbox group becomes an array only when at least one box is ticked.
        PatientDocumentation tempPatientDocumentation = new PatientDocumentation();

        Spinner hypertension = findViewById(R.id.hypertension_values);
        String hypertensionvalues = extractSpinnerValue(hypertension);
        // "Yes" becomes true and "No" becomes false; "[Unspecified]" becomes null, which
        // displayPatientDoc shows again as position 0.
        tempPatientDocumentation.setHypertension(getBooleanFromSpinnerValue(hypertensionvalues));
        Spinner marital = findViewById(R.id.maritalStatus_values);
        String maritalvalues = extractSpinnerValue(marital);
        // The selected text is stored as is, so an unspecified choice is saved as "[Unspecified]"
        // rather than null; the same applies to frequency of care.
        tempPatientDocumentation.setMaritalStatus(maritalvalues);
        Spinner frequency = findViewById(R.id.frequencyCare_value);
        String frequencyvalues = extractSpinnerValue(frequency);
        tempPatientDocumentation.setFrequencyOfCare(frequencyvalues);
        String[] medicationsStringArray;
        String[] allergiesStringArray;
        String[] caretakerStringArray;
        // Each check method must run before its list is read, because it replaces the list with
        // one rebuilt from the checkboxes.
        checkMedicationschecked();
        // When no box is ticked, the array is left unset instead of being set to an empty array;
        // displayPatientDoc treats both the same.
        if(selectmedicationsList != null && selectmedicationsList.size() != 0) {
           medicationsStringArray = selectmedicationsList.toArray(new String[selectmedicationsList.size()]);
            tempPatientDocumentation.setMedications(medicationsStringArray);
        }
        checkMedicationAllergieschecked();
        if(selectmedicationsAllergyList != null && selectmedicationsAllergyList.size() != 0) {
            allergiesStringArray = selectmedicationsAllergyList.toArray(new String[selectmedicationsAllergyList.size()]);
            tempPatientDocumentation.setMedicationAllergies(allergiesStringArray);
        }
        checkCaretakerschecked();
        if(selectcaretakerList != null && selectcaretakerList.size() != 0) {
            caretakerStringArray = selectcaretakerList.toArray(new String[selectcaretakerList.size()]);
            tempPatientDocumentation.setCaretaker(caretakerStringArray);
        }
        // Empty free text leaves other allergies and address unset rather than storing an empty
        // string.
        if(otherAllergiesET.getText() != null && !otherAllergiesET.getText().toString().isEmpty()){
            tempPatientDocumentation.setOtherAllergies(otherAllergiesET.getText().toString());
        }
        if(addressET.getText() != null && !addressET.getText().toString().isEmpty()){
            tempPatientDocumentation.setAddress(addressET.getText().toString());
        }
        return tempPatientDocumentation;
    }

    /**
     * Returns the box's text as a String, or null when the box or its text is null; empty text is
     * returned as an empty string.
     */
    private String extractEditTextValue(EditText et) {

        String result = null;
        if (et != null && et.getText() != null) {
            result = et.getText().toString();
        }

        return result;
    }

    /**
     * Returns the selected item's text, or null when the spinner is null or has nothing selected.
     */
    private String extractSpinnerValue (Spinner s) {
        String result = null;
        if (s != null && s.getSelectedItem() != null) {
            result = s.getSelectedItem().toString();
        }
        return result;
    }

    /**
     * Maps "Yes" to true and "No" to false; null and any other text, such as "[Unspecified]", give
     * null. The match is case-sensitive.
     */
    private Boolean getBooleanFromSpinnerValue (String in) {
        if(in == null) return null;

        switch(in) {
            case "Yes": return true;
            case "No": return false;
            default: return null;
        }
    }

    /**
     * Inflates this screen's options menu, which holds the logout item, and then defers to the
     * superclass for its return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu theMenu) {
        getMenuInflater().inflate(R.menu.options_menu_patient_documentation, theMenu);
        return super.onCreateOptionsMenu(theMenu);
    }

    /**
     * Only the logout item triggers an action, and it opens the confirmation dialog rather than
     * logging out directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem theMenuItem) {
        if(theMenuItem.getItemId() == R.id.action_patient_documentation_logout) {
            logout();
        }

        // Returns true for every item, so any selection is reported as handled here and is not
        // passed to the superclass.
        return true;
    }

    /**
     * Shows an OkCancelDialogFragment through the framework FragmentManager. The dialog learns its
     * purpose from the "title" argument, and what happens on OK is handled inside that fragment.
     */
    private void logout() {
        FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment logoutDialog= new OkCancelDialogFragment();
        Bundle args = new Bundle();
        // The enum constant's name is passed, e.g. "LOGOUT", not a display string.
        args.putString("title", OkCancelEnum.LOGOUT.name());
        logoutDialog.setArguments(args);
        logoutDialog.show(fm, TAG);
    }
}
