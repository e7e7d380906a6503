/*
 * Collects a new patient's details on one screen, checks them, and sends a create-patient request
 * to the server, then reports the outcome in a dialog. onCreate wires the widgets, builds the
 * facility/department dropdown from the session user's facilities, and prepares a request
 * container with the session user, session and installation. Taps on the date-of-birth view and
 * the submit button both go through onClick. Submit validates the fields in a fixed order and
 * shows the first problem found; if there is none, it attaches a Patient to the container and
 * posts it with AsyncHttpRequest. patientAddResponse handles the reply and, on success, stores the
 * new patient in MwcApplication.
 */
package com.ta.mwd.activity;

import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.Department;
import com.ta.mwd.model.Facility;
import com.ta.mwd.model.FacilityDepartment;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.StatusEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatientAddActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Passed as the fragment tag for every dialog this screen shows.
     */
    private static final String TAG = "JDH";
    /**
     * Static, so it is shared by every instance of this activity. It is set by the facility
     * dropdown's touch listener and reset in onResume. Submit rejects a visible facility dropdown
     * that has not been touched since the last resume.
     */
    static Boolean touched = false;
    /**
     * False when the dropdown is hidden, either because the user has no facilities or only the
     * default one. Submit then skips the facility row and the facility check.
     */
    Boolean isFacilityVisible = true;
    private static final Pattern VALID_EMAIL_ADDRESS_REGEX =
        Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    private TextView selectDateOfBirth;
    private int year;
    private int month;
    private int day;
    private TextView patientUserPrompt;
    private TextView patientUserEmailLabel;
    private EditText patientUserEmail;
    private TextView patientUserPhoneLabel;
    private EditText patientUserPhone;
    Spinner facilityDropdown;
    private TextView facility_label;
    /**
     * Each array is used both as the spinner's items and, through the selected position, as the
     * value sent to the server, so the order here decides what is stored.
     */
    String[] sexStrings = {
            "Male", "Female", "Unknown"
    };

    String[] genderStrings = {
            "Male", "Female", "Female-to-male(FTM)/Transgender Male/Trans Man", "Male-to-female(MTF)/Transgender Female/Trans Woman", "Genderqueer, neither exclusively male nor female", "Unknown", "Choose not to disclose"
    };

    private Spinner sex;
    private Spinner gender;

    private Button patientAddButton;
    private MWCContainer paContainer;

    /**
     * Rebuilt on each submit from the selected dropdown row, holding only that one department.
     */
    Facility selectedFacility;
    // holds the single facility built from the selected facility/department row
    List<Facility> selectedFacilityList;

    // Facility/department rows backing the facility dropdown
    List<FacilityDepartment> appendFacilityDepartment;

    // Display strings for the facility dropdown
    String[] facilityDepartmentNames;

    /**
     * Mirrors the "patient is a user" checkbox. It decides whether contact info is validated and
     * is sent as the patient's isUser flag.
     */
    private Boolean showPatientUserPrompt = false;

    /**
     * find() with an anchored pattern succeeds only when the entire string is an address, so it
     * behaves like a full match.
     */
    private static boolean validateEmailAddress(final String emailStr) {
        final Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return matcher.find();
    }

    // User Idle handler support
    //
    @Override
    public void onUserInteraction() {
        // Any touch or key event on this screen pushes back the idle logout deadline.
        IdleTimeoutHandler.get().resetIdleTimeout();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag on every resume forces the user to touch the facility dropdown again
        // after leaving and returning, before submit accepts a facility.
        touched = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every widget lookup below depends on the layout set here, so setContentView must come
        // before them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_add);

        // Register our default global exception handler to deal with any exception reaching
        // the top level uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

        Toolbar myToolbar = findViewById(R.id.patient_add_toolbar);
        myToolbar.setLogo(R.drawable.icon_white);
        setSupportActionBar(myToolbar);
        // Needs setSupportActionBar first, or getSupportActionBar would have no toolbar to return.
        getSupportActionBar().setTitle("Add Patient");


        // Set up the submit button
        patientAddButton = findViewById(R.id.patient_add_submit);
        // The activity itself is the click listener for both submit and the date-of-birth view;
        // onClick tells them apart by view id.
        patientAddButton.setOnClickListener(this);

        // Set up date picker
        selectDateOfBirth = findViewById(R.id.patient_add_dob_select);
        selectDateOfBirth.setOnClickListener(this);

        // Set up the checkbox prompt for patient to be user
        CheckBox patientUserCheckbox = findViewById(R.id.patient_user_checkbox);
        patientUserPrompt = findViewById(R.id.patient_user_prompt);
        patientUserEmailLabel = findViewById(R.id.patient_user_email_label);
        patientUserEmail = findViewById(R.id.patient_user_email_email);
        patientUserPhoneLabel = findViewById(R.id.patient_user_phone_label);
        patientUserPhone = findViewById(R.id.patient_user_phone_phone);

        // Both spinners use the same row layout, and selected positions index straight into
        // sexStrings and genderStrings.
        ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(this, R.layout.patient_doc_spinner_layout, sexStrings);
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, R.layout.patient_doc_spinner_layout, genderStrings);

        // female sex = 1
        // male sex = 0
        // unspecified sex=2

        sex = findViewById(R.id.sex_values);
        sex.setAdapter(sexAdapter);

        gender = findViewById(R.id.gender_values);
        gender.setAdapter(genderAdapter);

        facility_label = findViewById(R.id.facility_label);

        facilityDropdown = findViewById(R.id.facility_value);

        // Any touch on the dropdown sets the static touched flag, which submit requires, with a
        // row other than the "Select.." placeholder chosen, when the facility dropdown is visible.
        // Returning false leaves the event unconsumed so the spinner still opens normally.
        facilityDropdown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touched = true;
                // Not consuming the event lets the spinner open its list as usual.
                return false;
            }
        });

        // If no facilities exist then hide facility visibility
        if(MwcApplication.get().sessionUser.getFacilityList() != null && !MwcApplication.get().sessionUser.getFacilityList().isEmpty()) {

            // if we have a list of facilities...
            facilityList = MwcApplication.get().sessionUser.getFacilityList();

            // if the facility list contains only one entry for the default facility (id 1) created by the server...
            if(this.facilityList.size() == 1 && this.facilityList.get(0).getFacilityId().intValue() == 1) {
                // The server's default facility (id 1) is never offered, so a user who has only
                // that facility gets no dropdown.
                isFacilityVisible = false;
                facility_label.setVisibility(View.GONE);
                facilityDropdown.setVisibility(View.GONE);

            } else {
                //  with actual facilities so display the facility Spinner
                isFacilityVisible = true;
                facility_label.setVisibility(View.VISIBLE);
                facilityDropdown.setVisibility(View.VISIBLE);
            }

            // object to store the name and id of facilities
            appendFacilityDepartment = new ArrayList<FacilityDepartment>();
            // put the "Select.." option on the list
            FacilityDepartment prependSelectOption = new FacilityDepartment();
            // Placeholder row at index 0, with no facility or department id. Submit rejects
            // position 0 when the dropdown is visible.
            Facility selectOptionFacility = new Facility();
            selectOptionFacility.setFacilityName("Select..");
            prependSelectOption.setFacility(selectOptionFacility);
            Department selectOptionDepertment = new Department();
            selectOptionDepertment.setDepartmentName("");
            prependSelectOption.setDepartment(selectOptionDepertment);
            // The placeholder is added first, so list index i and dropdown position i refer to the
            // same row.
            appendFacilityDepartment.add(prependSelectOption);

            // Add one row for each department of each facility
            for (Facility facilityItem : this.facilityList) {
                // One dropdown row per (facility, department) pair. A facility with no departments
                // adds no rows.
                Set<Department> departmentSet = facilityItem.getDepartmentList();
                for (Department departmentItem : departmentSet) {
                    // Default-facility rows are skipped. If the default facility is the only one,
                    // the list holds just the placeholder.
                    if (facilityItem.getFacilityId().intValue() == 1) {
                        continue; // don't show the Default Facility
                    }
                    FacilityDepartment appendItem = new FacilityDepartment();
                    appendItem.setFacility(facilityItem);
                    appendItem.setDepartment(departmentItem);
                    appendFacilityDepartment.add(appendItem);
                }
            }

            // Strings for display in the dropdown List
            facilityDepartmentNames = new String[appendFacilityDepartment.size()];
            // Row 0 joins with "." and an empty department name, so it shows as "Select..." (the
            // two dots plus one more).
            facilityDepartmentNames[0] = appendFacilityDepartment.get(0).getFacility().getFacilityName() + "." +
                    appendFacilityDepartment.get(0).getDepartment().getDepartmentName();

            // Construct a Strings list from the List
            for (int i = 1; i < appendFacilityDepartment.size(); i++) {
                // Real rows join with a hyphen, e.g. facility "North" and department "Lab" give
                // "North-Lab". Index i here matches appendFacilityDepartment index i.
                facilityDepartmentNames[i] = appendFacilityDepartment.get(i).getFacility().getFacilityName() + "-" +
                        appendFacilityDepartment.get(i).getDepartment().getDepartmentName();
            }

            // Set the facility list in the dropdown
            ArrayAdapter<String> facilityAdapter = new ArrayAdapter<String>(this, R.layout.patient_doc_spinner_layout, facilityDepartmentNames);
            // The adapter takes the array as built, so the positions stay in step with
            // appendFacilityDepartment.
            facilityDropdown.setAdapter(facilityAdapter);

        } else {
            // With no facility list at all, the dropdown is hidden and facility data is never read
            // at submit.
            isFacilityVisible = false;
            facility_label.setVisibility(View.GONE);
            facilityDropdown.setVisibility(View.GONE);
        }



        // Checking the box only shows the email and phone inputs; their content is validated at
        // submit time while the flag is true.
        patientUserCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Is the view now checked?
                showPatientUserPrompt = patientUserCheckbox.isChecked();
                if(showPatientUserPrompt) {
                    showPatientUser();
                } else {
                    hidePatientUser();
                }
            }
        });

        // Typing in either contact field clears the other one, through these two watchers.
        patientUserEmail.addTextChangedListener(new GenericTextWatcher(patientUserEmail));
        patientUserPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Prepare the request container for adding the new patient
        paContainer = new MWCContainer();
        // The container is built once here and reused. Each successful submit only replaces its
        // patient, and the session data is the data present when the screen was created.
        paContainer.setUser(MwcApplication.get().sessionUser); // session user
        paContainer.setSession(MwcApplication.get().sessionSession); // session
        paContainer.setModule(ModuleEnum.PATIENT);
        paContainer.setOperation(OpEnum.CREATE_PATIENT);
        paContainer.setInstallation(MwcApplication.get().sessionInstallation); // session installation
        paContainer.setSource(MwcApplication.get().source);
        paContainer.setDeviceSize(MwcApplication.get().deviceSize);
        // The app name comes from a string resource so the server can tell which client sent the
        // request.
        paContainer.setApp(this.getString(R.string.Android_MWD_Provider)); // app name
    }

    /**
     * Shows the prompt and both contact fields together; hidePatientUser reverses all five.
     */
    private void showPatientUser() {
        patientUserPrompt.setVisibility(View.VISIBLE);
        patientUserEmailLabel.setVisibility(View.VISIBLE);
        patientUserEmail.setVisibility(View.VISIBLE);
        patientUserPhoneLabel.setVisibility(View.VISIBLE);
        patientUserPhone.setVisibility(View.VISIBLE);
    }

    private void hidePatientUser() {
        patientUserPrompt.setVisibility(View.GONE);
        patientUserEmailLabel.setVisibility(View.GONE);
        patientUserEmail.setVisibility(View.GONE);
        patientUserPhoneLabel.setVisibility(View.GONE);
        patientUserPhone.setVisibility(View.GONE);
    }

    /**
     * Assigned in onCreate only when the session user has a non-empty facility list, and read only
     * in that branch.
     */
    private List<Facility> facilityList;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning the superclass result lets the inflated menu be displayed.
        getMenuInflater().inflate(R.menu.options_menu_patient_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        // View.findViewById returns the view itself when its own id matches, so this test is true
        // only when the tapped view is the date-of-birth selector.
        if (v == v.findViewById(R.id.patient_add_dob_select)) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // The picker opens on today's date; DateSetListener writes the chosen date into the
            // date-of-birth field.
            DatePickerDialog picker = new DatePickerDialog(this,
                    R.style.dobDatePicker, new DateSetListener(), year, month, day);
            picker.show();
        }

        Spinner genderSpinner = findViewById(R.id.gender_values);
        Spinner sexSpinner = findViewById(R.id.sex_values);

        // Same self-id test as above, for the submit button; every validation step and the request
        // live in this branch.
        if (v == v.findViewById(R.id.patient_add_submit)) {
            // See if the required fields have valid input.
            EditText firstNameField = findViewById(R.id.patient_add_firstname_value);
            EditText middleNameField = findViewById(R.id.patient_add_middlename_value);
            EditText lastNameField = findViewById(R.id.patient_add_lastname_value);
            TextView dateOfBirthField = findViewById(R.id.patient_add_dob_value);
            EditText medicalRecordNumberField = findViewById(R.id.patient_add_mrn_value);

            // Fields stay null when their widget or text is missing, and badInput treats null as
            // missing.
            String firstName = null;
            String lastName = null;
            String middleName = null;
            String email = null;
            String phone = null;
            String medicalRecordNumber = null;
            String dateOfBirth = null;

            // Extract the fields from the UI
            if(firstNameField != null && firstNameField.getText() != null) {
                firstName = firstNameField.getText().toString();
            }
            // An empty middle name stays null rather than "", so the patient gets no middle name.
            if(middleNameField != null && middleNameField.getText() != null && middleNameField.getText().length() > 0) {
                middleName = middleNameField.getText().toString();
            }
            if(lastNameField != null && lastNameField.getText() != null) {
                lastName = lastNameField.getText().toString();
            }
            if(dateOfBirthField != null && dateOfBirthField.getText() != null) {
                dateOfBirth = dateOfBirthField.getText().toString();
            }
            if(patientUserEmail != null && patientUserEmail.getText() != null && patientUserEmail.getText().length() > 0) {
                // The email is lowercased before it is validated and sent.
                email = patientUserEmail.getText().toString().toLowerCase();
            }
            if(patientUserPhone != null && patientUserPhone.getText() != null && patientUserPhone.getText().length() > 0) {
                // Strips every character except digits and dots, so "(555) 123-4567" becomes
                // "5551234567".
                phone = patientUserPhone.getText().toString().replaceAll("[^\\d.]", "");
            }
            if(medicalRecordNumberField != null && medicalRecordNumberField.getText() != null) {
                medicalRecordNumber = medicalRecordNumberField.getText().toString();
            }


            // Cause a dialog if no contact info is provided when the user patient is checked
            boolean showInfoDialog = false;
            // These three flags are only computed here. The if/else chain below shows at most one
            // dialog, in a fixed priority order.
            boolean showBadEmailDialog = false;
            boolean showBadPhoneDialog = false;
            // Contact info is checked only when the patient is also to be a user; otherwise email
            // and phone are sent as entered or null.
            if(showPatientUserPrompt) {
                if ((phone == null || phone.isEmpty()) && (email == null || email.isEmpty())) {
                    // missing contact info for the patient-user
                    showInfoDialog = true;
                }
                // Cause a dialog if a non-null, non-empty e-mail address is provided but is invalid
                if((phone == null || phone.isEmpty()) && (email != null && email.isEmpty() == false)) {
                    // An email is validated only when the phone is empty. Because editing one
                    // field clears the other, normally only one holds text.
                    if (!validateEmailAddress(email)) {
                        showBadEmailDialog = true;
                    }
                }
                // Cause a dialog if a non-null, non-empty phone number is provided but is invalid
                if((email == null || email.isEmpty()) && (phone != null && phone.isEmpty() == false)) {
                    // Repeats the strip from extraction, so dots survive. For example
                    // "555.123.4567" keeps its dots, fails \d+, and triggers the bad-phone dialog.
                    String numberOnly = phone.replaceAll("[^\\d.]", "");
                    // Needs exactly 10 digits and nothing else. "5551234567" passes; "15551234567"
                    // has 11 digits and fails.
                    if(!numberOnly.matches("\\d+") || numberOnly.length() != 10) { //not a number and not matching 10 digits
                        showBadPhoneDialog = true;
                    }
                }
            }

            // Populate custom facility row
            if(isFacilityVisible) {
              // Runs before the validation chain, so selectedFacilityList is rebuilt even when a
              // dialog rejects this submit.
              if(facilityDropdown.getSelectedItem() != null) {
                // The spinner position indexes appendFacilityDepartment directly, because both
                // were built in the same order.
                Integer facilityIndex = extractSpinnerValue(facilityDropdown);

                //  get the facility and department id from the position of the selected item
                FacilityDepartment appendItem = appendFacilityDepartment.get(facilityIndex);

                // create the new facility object with the facility id and facility name
                selectedFacility = new Facility();
                // A new Facility is built instead of reusing the session one, so that it carries
                // only the chosen department.
                selectedFacility.setFacilityName(appendItem.getFacility().getFacilityName());
                selectedFacility.setFacilityId(appendItem.getFacility().getFacilityId());
                selectedFacility.setFacilityDescription(appendItem.getFacility().getFacilityDescription());
                // place the new department into the facility
                Integer departmentInt = appendItem.getDepartment().getDepartmentId();
                // The department id is sent both as a one-element id set and as a one-element
                // department set.
                Set<Integer> departmentIdSet = new HashSet<Integer>();
                departmentIdSet.add(departmentInt);
                selectedFacility.setDepartmentIds(departmentIdSet);
                // place the department in the facility list as well
                Department department = appendItem.getDepartment();
                Set<Department> departmentSet = new HashSet<Department>();
                departmentSet.add(department);
                for (Department departmentItem : departmentSet) {
                }
                selectedFacility.setDepartmentList(departmentSet);

                // Only one facility/department pair can be sent per patient.
                selectedFacilityList = new ArrayList<Facility>();
                selectedFacilityList.add(selectedFacility);
              }
            }

            // First check: first name, last name and date of birth must pass badInput, and the
            // record number must be non-empty. This dialog wins over every later check.
            if ((badInput(firstName)) ||
                    (badInput(lastName)) ||
                    (badInput(dateOfBirth)) ||
                    (medicalRecordNumber == null || medicalRecordNumber.isEmpty()) )
            {
                FragmentManager fragmentManager = getFragmentManager();
                OkCancelDialogFragment okCancelDialog = new OkCancelDialogFragment();
                Bundle b = new Bundle();
                b.putString("title", OkCancelEnum.MISSING_PATIENT_ADD_INFO.name());  // send the type
                b.putString("message", "First name, last name, PatientID and date of birth are required.");
                okCancelDialog.setArguments(b);
                okCancelDialog.show(fragmentManager, TAG);
            } else if (isFacilityVisible && (!touched || facilityDropdown.getSelectedItemPosition() == 0)) {


            // Second check: a visible dropdown must have been touched since resume and must not
            // still be on the "Select.." row.
            FragmentManager fragmentManager = getFragmentManager();
                OkCancelDialogFragment okCancelDialog = new OkCancelDialogFragment();
                Bundle b = new Bundle();
                b.putString("title", OkCancelEnum.MISSING_PATIENT_ADD_INFO.name());  // send the type
                b.putString("message", "Please select the Facility");
                okCancelDialog.setArguments(b);
                okCancelDialog.show(fragmentManager, TAG);
            }
            else if (showBadEmailDialog) {
                // Third check: reached only when the required fields and facility passed.
                FragmentManager fragmentManager = getFragmentManager();
                OkCancelDialogFragment okCancelDialog = new OkCancelDialogFragment();
                Bundle b = new Bundle();
                b.putString("title", OkCancelEnum.BAD_EMAIL.name());
                b.putString("message", "Please check the e-mail address entered.");
                okCancelDialog.setArguments(b);
                okCancelDialog.show(fragmentManager, TAG);
            }
            else if (showBadPhoneDialog) {
                // Fourth check: a phone number that is not 10 digits.
                FragmentManager fragmentManager = getFragmentManager();
                OkCancelDialogFragment okCancelDialog = new OkCancelDialogFragment();
                Bundle b = new Bundle();
                b.putString("title", OkCancelEnum.BAD_PHONE.name());
                b.putString("message", "Please enter a 10 digit phone number.");
                okCancelDialog.setArguments(b);
                okCancelDialog.show(fragmentManager, TAG);
            }
            else if (showInfoDialog) {
                // Last check: the patient is a user but neither email nor phone was given.
                FragmentManager fragmentManager = getFragmentManager();
                OkCancelDialogFragment okCancelDialog = new OkCancelDialogFragment();
                Bundle b = new Bundle();
                b.putString("title", OkCancelEnum.REQUIRES_AUTH_CONTACT_INFO.name());
                b.putString("message", "Please enter either an e-mail address or a phone number.");
                okCancelDialog.setArguments(b);
                okCancelDialog.show(fragmentManager, TAG);
            } else { // Passed muster
                // Create and initialize a Patient object
                Patient patient = new Patient();
                patient.setFirstName(firstName);
                patient.setMiddleName(middleName);
                patient.setLastName(lastName);
                patient.setDateOfBirth(dateOfBirth);
                // isUser follows the checkbox; email and phone are sent even when the box is
                // unchecked, if anything was typed.
                patient.setIsUser(showPatientUserPrompt);
                patient.setEmail(email);
                patient.setPhone(phone);
                patient.setMedicalRecordNumber(medicalRecordNumber);
                // The selected spinner positions map back to the same strings that were shown, and
                // those strings are what the server stores.
                Integer genderInt = extractSpinnerValue(genderSpinner);
                patient.setGender(genderStrings[genderInt]);
                Integer sexInt = extractSpinnerValue(sexSpinner);
                patient.setSex(sexStrings[sexInt]);

                // When the dropdown is hidden, no facility list is set on the patient.
                if(isFacilityVisible) {
                patient.setFacilityList(selectedFacilityList);
                }

                // Replaces any patient left on the shared container by an earlier submit.
                paContainer.setPatient(patient);

                // Create the HTTP thread
                AsyncHttpRequest ahr = new AsyncHttpRequest(new IAsyncHttpRequest() {
                    @Override
                    public void onResponse(MWCContainer response) {
                        // The reply, which may be null, is handed to patientAddResponse.
                        patientAddResponse(response);
                    }
                });

                // Send the HTTP request
                if (ahr.isConnected()) {
                    // The container is sent only when AsyncHttpRequest reports a connection;
                    // otherwise a no-connection dialog is shown and nothing is sent.
                    ahr.execute(paContainer);
                } else {
                    Utils.showNoConnectionDialog(getFragmentManager(), TAG);
                }
            }
        }
    }

    /**
     * Returns the selected position, or null when the spinner is null or has no selected item.
     */
    private Integer extractSpinnerValue(Spinner spinner) {
        Integer position = null;
        if (spinner != null && spinner.getSelectedItem() != null) {
            position = spinner.getSelectedItemPosition();
        }
        return position;
    }

    /**
     * Checks in this order: an expired or invalid session, a missing response or status, then
     * FAILURE versus success. Exactly one outcome dialog follows for a non-null reply with a
     * status.
     */
    private void patientAddResponse(MWCContainer patientContainer) {
        // See if session expired
        if (patientContainer != null && patientContainer.getFaultCode() != null &&
                (patientContainer.getFaultCode() == FaultCode.SESSION_EXPIRED ||
                        patientContainer.getFaultCode() == FaultCode.SESSION_INVALID)) {
            // A session fault takes precedence, and the status fields are not examined in this
            // case.
            FragmentManager fragmentManager = getFragmentManager();
            OkCancelDialogFragment okDialog = new OkCancelDialogFragment();
            Bundle b = new Bundle();
            b.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());  // send the type
            b.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
            okDialog.setArguments(b);
            okDialog.show(fragmentManager, TAG);
        } else {
            // Make sure we can communicate with the server - response could be null
            if(patientContainer == null || patientContainer.getResponseStatus() == null) {
                // Covers a null container as well as a reply without a status.
                AlertDialogGlobal.getIdleTimeoutAlert(this, "Error",
                        "Unable to communicate with the Meridex server. Please contact us for assistance.")
                        .show();
            }

            // Any status other than FAILURE is treated as success.
            if (patientContainer != null && patientContainer.getResponseStatus() != null) {
                if (patientContainer.getResponseStatus() == StatusEnum.FAILURE) {
                    // Get the text from the failure response. If it exists then present it to the
                    // user. Otherwise, provide a generic failure message with contact information.
                    String responseUserPrompt = patientContainer.getResponseUserMessage();
                    // Fallback text with line-break markup and contact details, used when the
                    // server sends no user message.
                    String contactInfoPrompt = "Unable to create patient:<br/>" +
                            getResources().getString(R.string.contactEmail) + "<br/>" +
                            getResources().getString(R.string.contactPhone);
                    // Only a null message triggers the fallback; an empty server message is shown
                    // as is.
                    if (responseUserPrompt == null) {
                        responseUserPrompt = contactInfoPrompt;
                    }
                    // Inform the user that creating the patient failed
                    FragmentManager fragmentManager = getFragmentManager();
                    OkCancelDialogFragment okDialog = new OkCancelDialogFragment();
                    Bundle b = new Bundle();
                    b.putString("title", OkCancelEnum.CREATE_PATIENT_FAILED.name());  // send the type
                    b.putString("message", responseUserPrompt);
                    okDialog.setArguments(b);

                    okDialog.show(fragmentManager, TAG);
                } else {
                    // Success
                    // store the newly created patient ID
                    UUID patientId = patientContainer.getPatient().getPatientId();
                    // Set the patient id so that the patient list can be updated after the new patient is created.
                    MwcApplication.get().setPatientId(patientContainer.getPatient().getPatientId());
                    // The new patient becomes the app's patient id, selected patient and global
                    // patient, so later screens can show and refresh it.
                    MwcApplication.get().setSelectedPatient(patientContainer.getPatient());

                    // Set the global patient to this new patient
                    MwcApplication.get().setGlobalPatient(patientContainer.getPatient());

                    // Inform the user the patient was successfully added
                    FragmentManager fragmentManager = getFragmentManager();
                    OkCancelDialogFragment okDialog = new OkCancelDialogFragment();
                    Bundle b = new Bundle();
                    // The success dialog gets the new id as a string, or null when the server
                    // returned no id.
                    b.putString("title", OkCancelEnum.AFTER_PATIENT_ADD.name());  // send the type
                    b.putString("patientId", (patientId == null) ? null : patientId.toString());

                    okDialog.setArguments(b);
                    okDialog.show(fragmentManager, TAG);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Only the logout item has an action here.
        if (id == R.id.action_patient_add_logout)  {
            logout();

        }
        // Returns true for every item, so each menu selection counts as handled, even items this
        // method ignores.
        return true;
    }

    /**
     * Ask for confirmation from the user that logout is what they want to do
     */
    private void logout() {
        // Show the logout confirmation dialog
        FragmentManager fragmentManager = getFragmentManager();
        // Only shows a LOGOUT confirmation dialog; the dialog's type decides what happens next.
        OkCancelDialogFragment okCancelDialog = new OkCancelDialogFragment();
        Bundle b = new Bundle();
        b.putString("title", OkCancelEnum.LOGOUT.name());  // send the type
        okCancelDialog.setArguments(b);
        okCancelDialog.show(fragmentManager, TAG);
    }

    /**
     * The literal "[Unspecified]" is rejected just like null or an empty string.
     */
    private boolean badInput(String input) {
        return (input == null || input.isEmpty() == true || input.equals("[Unspecified]") == true);
    }

    /**
     * Writes the chosen date into the date-of-birth field as yyyy-MM-dd; that text is what submit
     * reads and sends.
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // The picker uses months 0 to 11; adding one gives 1 to 12 for display.
            monthOfYear += 1; // convert from 0-11 value
            String strMonth;
            String strDay;
            String strYear = String.valueOf(year);
            // Zero-padding gives a fixed width, e.g. year 1980, month index 2 and day 5 become
            // "1980-03-05".
            if(monthOfYear < 10) {
                strMonth = "0" + monthOfYear;
            } else {
                strMonth = String.valueOf(monthOfYear);
            }
            if(dayOfMonth < 10) {
                strDay = "0" + dayOfMonth;
            } else {
                strDay = String.valueOf(dayOfMonth);
            }
            TextView dobValue = findViewById(R.id.patient_add_dob_value);
            String dob = strYear + "-" + strMonth + "-" + strDay;
            dobValue.setText(dob);
        }
    }

    /**
     * Its only effect is that any edit to the phone field first empties the email field.
     */
    private class PhoneNumberFormattingTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Runs before each phone edit, so the email is empty before the new phone text is
            // applied.
            patientUserEmail.getText().clear(); // editing the phone number clears the e-mail
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Despite the stored view, its only effect is clearing the phone field whenever the email is
     * edited.
     */
    private class GenericTextWatcher implements TextWatcher {
        private final View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Runs before each email edit, so the phone is empty before the new email text is
            // applied.
            patientUserPhone.getText().clear(); // editing the e-mail clears the phone number
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
