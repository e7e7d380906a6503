package com.ta.mwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.mwd.activity.DeptSelectActivity;
import com.ta.mwd.activity.PatientAddActivity;
import com.ta.mwd.activity.PatientDocumentationActivity;
import com.ta.mwd.activity.PatientListActivity;
import com.ta.mwd.activity.UrgentReportPromptActivity;
import com.ta.mwd.activity.WoundFormularyActivity;
import com.ta.mwd.activity.WoundListActivity;
import com.ta.mwd.activity.WoundObsActivity;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.Department;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.PatientDocumentation;
import com.ta.mwd.model.StatusEnum;
import com.ta.mwd.stub.server.StandInServer;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Patient list, search, department filter, adding a patient, a patient's documentation. */
@RunWith(RobolectricTestRunner.class)
public class PatientJobsTest extends WoundTestSupport {

    /**
     * The four seed patients as the list shows them: last name, first name and a middle initial
     * where there is one, sorted by last name.
     */
    private static final List<String> SEED = List.of("Alvarez, Maria", "Becker, Harold J", "Chen, Walter R", "Dubois, Eleanor");

    // ------------------------------------------------------------------ jobs

    @Test
    public void listShowsNameAndBirthDateAndReloadsFromMenu() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        ListView view = rows(list, 4);
        assertEquals(SEED, names(view));
        // Row 0 is Alvarez; her birth date is shown as year-month-day, the same form patients are
        // created with below.
        assertEquals("1958-11-03", ((TextView) row(view, 0).findViewById(R.id.patient_dob)).getText().toString());

        // another device adds a patient; the list only shows it after a reload
        Patient p = new Patient();
        p.setFirstName("Ann");
        p.setLastName("Aaron");
        p.setDateOfBirth("1990-01-01");
        p.setMedicalRecordNumber("NS-9");
        // The request carries the app's own user, session and installation, so the server takes it
        // as coming from the logged-in session without a second login.
        MWCContainer add = sessionRequest(ModuleEnum.PATIENT, OpEnum.CREATE_PATIENT);
        add.setPatient(p);
        assertEquals(StatusEnum.SUCCESS, post("api", add).getResponseStatus());
        // The post changed only the server; the shown list keeps its four rows until the app
        // itself reloads.
        assertEquals(4, view.getAdapter().getCount());
        shadowOf(list).clickMenuItem(R.id.action_patient_reload);
        waitFor("the reloaded list", () -> view.getAdapter() != null && view.getAdapter().getCount() == 5);
        // "Aaron" sorts before "Alvarez", so the new patient becomes row 0.
        assertEquals("Aaron, Ann", names(view).get(0));
    }

    /**
     * With 146 generated patients plus the four seeds there are 150 in all: a first page of 100
     * and a second of 50, which shows the next page is asked for by page index.
     */
    @Test
    public void scrollingToTheLastRowLoadsTheNextPageByIndex() throws Exception {
        reseed(seed -> {
            JsonArray patients = seed.getAsJsonArray("patients");
            // All 146 go to the northside installation's department 21, so the seed user sees them
            // alongside the seed patients.
            for (int i = 0; i < 146; i++) {
                JsonObject p = new JsonObject();
                // A UUID built from two fixed longs gives each generated patient a distinct id
                // that is the same on every run.
                p.addProperty("patientId", new java.util.UUID(7, i).toString());
                p.addProperty("firstName", "Test");
                // Zero padding makes the names sort in numeric order, Pat000 to Pat145, and all of
                // them after the seed last names.
                p.addProperty("lastName", String.format("Pat%03d", i));
                p.addProperty("dateOfBirth", "1950-01-01");
                p.addProperty("medicalRecordNumber", "GEN-" + i);
                JsonObject sp = new JsonObject();
                sp.addProperty("installation", "northside");
                sp.add("departmentIds", JsonParser.parseString("[21]"));
                sp.add("patient", p);
                patients.add(sp);
            }
        }, null, null);
        PatientListActivity list = login("jsmith", "Wound#123");
        ListView view = rows(list, 100);
        // Rows 0 to 3 are the seed patients, so row 99 holds the 96th generated patient, Pat095.
        assertEquals("Pat095, Test", names(view).get(99));
        scrollToEnd(view);
        // Only once the scroll has ended on the last row does the list ask for the second page.
        waitFor("the second page", () -> view.getAdapter().getCount() == 150);
        List<String> names = names(view);
        assertEquals("Pat096, Test", names.get(100));     // page index 1 = rows 100..149, not an item offset
        assertEquals("Pat145, Test", names.get(149));

        // a search after paging asks for the first page of its matches; the end of its rows loads no browse page
        searchView(list).setQuery("pat14", false);
        rows(list, 6);
        scrollToEnd(view);
        shadowOf(list).clickMenuItem(R.id.action_patient_reload);      // runs the search again
        rows(list, 6);
        // Rerunning the search gives the same six rows, starting with Pat140.
        assertEquals("Pat140, Test", names(view).get(0));
        // Closing the search box returns to browsing from its first page of 100, and scrolling to
        // its end again loads the second page.
        searchItem(list).collapseActionView();
        rows(list, 100);
        scrollToEnd(view);
        rows(list, 150);
    }

    @Test
    public void searchFromThreeCharactersShorterClearsEmptyReturnsToBrowsing() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        ListView view = rows(list, 4);
        SearchView search = searchView(list);
        // Three characters are enough to send a search; "bec" matches only Becker.
        search.setQuery("bec", false);
        waitFor("the search result", () -> view.getAdapter() != null && view.getAdapter().getCount() == 1);
        assertEquals(List.of("Becker, Harold J"), names(view));

        synchronized (StandInServer.class) {               // typed on once "ns-100" is sent, before its four rows come back
            search.setQuery("ns-100", false);
            // The check looks for any thread blocked on a lock this thread owns, which here means
            // the server is holding the ns-100 request; only then is the newer query typed, while
            // the older reply is still held back.
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            long me = Thread.currentThread().getId();
            waitFor("the server to hold the first query", () -> Arrays.stream(threads.getThreadInfo(threads.getAllThreadIds()))
                    .anyMatch(t -> t != null && t.getLockOwnerId() == me));
            search.setQuery("alv", false);
        }
        // Once the lock is released both replies can arrive; whatever their order, the list must
        // end with the rows of the latest query, alv, not the four rows of ns-100.
        waitFor("the latest query's rows", () -> view.getAdapter() != null && names(view).equals(List.of("Alvarez, Maria")));

        search.setQuery(" be ", false);                   // two characters once trimmed: cleared, nothing sent
        // Clearing drops both the adapter and the app's patient list, so no old rows stay on
        // screen.
        assertNull(view.getAdapter());
        assertNull(MwcApplication.get().getPatientList());

        search.setQuery("", false);
        // An empty query is not treated as a short search: it loads the browse page again.
        waitFor("browsing again", () -> view.getAdapter() != null && view.getAdapter().getCount() == 4);
        assertEquals(SEED, names(view));

        // closing the search box goes back to browsing too
        search.setQuery("bec", false);
        rows(list, 1);
        // Collapsing the search box while a result is shown goes back to the four browse rows.
        searchItem(list).collapseActionView();
        assertEquals(SEED, names(rows(list, 4)));
    }

    @Test
    public void aTappedRowOpensItsOwnPatientAfterASubmittedSearch() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        ListView view = rows(list, 4);
        // Before any search, a tap opens the row's own patient, Becker.
        assertEquals("Becker", opened(view, 1));
        // Two extra patients, both matched by "ols": Olsen at its start and Kolstad in its middle.
        for (String[] name : new String[][] {{"Petra", "Kolstad", "NS-11"}, {"Nils", "Olsen", "NS-12"}}) {
            Patient p = new Patient();
            p.setFirstName(name[0]);
            p.setLastName(name[1]);
            p.setDateOfBirth("1960-01-01");
            p.setMedicalRecordNumber(name[2]);
            MWCContainer add = sessionRequest(ModuleEnum.PATIENT, OpEnum.CREATE_PATIENT);
            add.setPatient(p);
            assertEquals(StatusEnum.SUCCESS, post("api", add).getResponseStatus());
        }
        searchView(list).setQuery("ols", false);  // typed
        waitFor("the search result", () -> view.getAdapter() != null && names(view).equals(List.of("Kolstad, Petra", "Olsen, Nils")));
        // the keyboard's search key: the platform hands ACTION_SEARCH to the singleTop list
        Intent submitted = new Intent(Intent.ACTION_SEARCH).setClass(app(), PatientListActivity.class).putExtra(SearchManager.QUERY, "ols");
        Instrumentation platform = InstrumentationRegistry.getInstrumentation();
        synchronized (StandInServer.class) {  // answered once the list has resumed, as a device's network would
            platform.callActivityOnPause(list);
            platform.callActivityOnNewIntent(list, submitted);
            platform.callActivityOnResume(list);
        }
        // The submit reloads the browse page, now six patients, into the app's patient list while
        // the view keeps showing the two search rows.
        waitFor("the browse page reloaded", () -> MwcApplication.get().getPatientList() != null && MwcApplication.get().getPatientList().size() == 6);
        assertEquals(List.of("Kolstad, Petra", "Olsen, Nils"), names(view));
        // A tap opens the patient of the row shown; in the six-row browse list index 0 would be
        // Alvarez and index 1 Becker.
        assertEquals("Kolstad", opened(view, 0));
        assertEquals("Olsen", opened(view, 1));
    }

    /** Taps the row, waits for the patient's documentation screen to be started; the chosen patient's last name. */
    private String opened(ListView view, int row) {
        view.performItemClick(row(view, row), row, row);
        // getNextStartedActivity also removes the intent, so the next tap's wait sees only its own
        // start.
        waitFor("the documentation screen", () -> shadowOf(app()).getNextStartedActivity() != null);
        // The tap sets the selected patient in the application's state, which is read here.
        return MwcApplication.get().getSelectedPatient().getLastName();
    }

    @Test
    public void departmentFilterKeepsChoicesAndFiltersListAndSearch() throws Exception {
        // Gives the second facility's second department a creation time, to check that login
        // parses it into a Date.
        reseed(seed -> seed.getAsJsonArray("facilities").get(1).getAsJsonObject().getAsJsonArray("departmentList")
                .get(1).getAsJsonObject().addProperty("created", "2021-03-04T05:06:07Z"), null, null);
        PatientListActivity list = login("jsmith", "Wound#123");
        // Department 22 in the user's second facility, found by id rather than by position.
        Department ward = MwcApplication.get().sessionUser.getFacilityList().get(1).getDepartmentList().stream()
                .filter(d -> d.getDepartmentId() == 22).findFirst().get();
        // The UTC ISO-8601 text must arrive as the same instant in epoch milliseconds.
        assertEquals(Instant.parse("2021-03-04T05:06:07Z").toEpochMilli(), ward.getCreated().getTime());
        rows(list, 4);
        shadowOf(list).clickMenuItem(R.id.filter);
        DeptSelectActivity dept = follow(DeptSelectActivity.class);
        RecyclerView depts = dept.findViewById(R.id.recyclerv_view);
        assertEquals(List.of("Northside Hospital-Wound Clinic", "Northside Hospital-Surgical Ward"), deptNames(depts));
        // Taps the Surgical Ward row, position 1.
        depts.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The preference stored for the choice has the key "1", the tapped position, not the
        // department id 22.
        assertEquals(java.util.Set.of("1"), app().getSharedPreferences("deptpreferences", 0).getAll().keySet());
        click(dept, R.id.formulary_continue_button);

        PatientListActivity filtered = follow(PatientListActivity.class);
        ListView view = rows(filtered, 2);
        // Only Alvarez and Chen belong to the chosen department.
        assertEquals(List.of("Alvarez, Maria", "Chen, Walter R"), names(view));
        // a search keeps the filter: all four record numbers match, two are in the department
        searchView(filtered).setQuery("ns-100", false);
        waitFor("the filtered search", () -> view.getAdapter() != null && view.getAdapter().getCount() == 2);
        assertEquals(List.of("Alvarez, Maria", "Chen, Walter R"), names(view));

        // the kept choice is shown again and applies without a new toggle
        shadowOf(filtered).clickMenuItem(R.id.filter);
        DeptSelectActivity second = follow(DeptSelectActivity.class);
        RecyclerView again = second.findViewById(R.id.recyclerv_view);
        // On opening, the screen shows the kept choice: row 0 unchecked, row 1 checked.
        assertFalse(checkBox(again, 0).isChecked());
        assertTrue(checkBox(again, 1).isChecked());
        click(second, R.id.formulary_continue_button);
        assertEquals(List.of("Alvarez, Maria", "Chen, Walter R"), names(rows(follow(PatientListActivity.class), 2)));

        // unchecking it forgets it: no department, every patient
        shadowOf(filtered).clickMenuItem(R.id.filter);
        DeptSelectActivity third = follow(DeptSelectActivity.class);
        ((RecyclerView) third.findViewById(R.id.recyclerv_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(app().getSharedPreferences("deptpreferences", 0).getAll().isEmpty());
        click(third, R.id.formulary_continue_button);
        assertEquals(SEED, names(rows(follow(PatientListActivity.class), 4)));
    }

    @Test
    public void rowTapOpensFilledDocumentationAndContinueKeepsEdits() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        ListView view = rows(list, 4);
        view.performItemClick(row(view, 0), 0, 0);
        PatientDocumentationActivity doc = waitAndFollow(PatientDocumentationActivity.class);
        // Row 0 is Alvarez; her record number, weight, height, spinner values, checked boxes and
        // address are filled from the server.
        assertEquals("NS-1002", text(doc, R.id.patientid));
        // Without the hide_imperial_units setting, the layout with the unit conversion buttons is
        // shown.
        assertEquals(View.VISIBLE, doc.findViewById(R.id.conversionLayout).getVisibility());
        assertEquals("64", text(doc, R.id.kgET));
        assertEquals("160", text(doc, R.id.cmET));
        assertEquals("No", selected(doc, R.id.hypertension_values));
        assertEquals("Single", selected(doc, R.id.maritalStatus_values));
        assertEquals("Daily", selected(doc, R.id.frequencyCare_value));
        assertEquals("Female", selected(doc, R.id.sex_values));
        assertTrue(((CheckBox) doc.findViewById(R.id.medication_diabeticsMedicine)).isChecked());
        assertTrue(((CheckBox) doc.findViewById(R.id.caretaker_homeHealthcare)).isChecked());
        assertEquals("7 Harbor Road, Northside", text(doc, R.id.address));

        // kg <-> lb: 64 kg = 141.1 lb -> 141; 150 lb = 68.04 kg -> 68
        click(doc, R.id.clearweight);
        assertEquals("141", text(doc, R.id.lbET));
        // After converting, the button's label offers the way back.
        assertEquals("Convert to kg", text(doc, R.id.clearweight));
        type(doc, R.id.lbET, "150");
        click(doc, R.id.clearweight);
        assertEquals("68", text(doc, R.id.kgET));
        // cm <-> ft/in: 160 cm = 62.99 in -> 5 ft 3 in; 182 cm = 71.65 in -> 72 in = 6 ft 0 in; 6 ft 0 in = 182.88 cm -> 183
        click(doc, R.id.clearheight);
        assertEquals("5", text(doc, R.id.ftET));
        assertEquals("3", text(doc, R.id.inET));
        // Back to centimetres first, so that 182 is typed into the cm field before the next
        // conversion.
        click(doc, R.id.clearheight);
        type(doc, R.id.cmET, "182");
        click(doc, R.id.clearheight);
        assertEquals(List.of("6", "0"), List.of(text(doc, R.id.ftET), text(doc, R.id.inET)));
        click(doc, R.id.clearheight);
        assertEquals("183", text(doc, R.id.cmET));
        type(doc, R.id.kgET, "68.5");  // decimals are rounded to whole kg and cm: 69, 173
        type(doc, R.id.cmET, "172.5");
        ((Spinner) doc.findViewById(R.id.gender_values)).setSelection(5);  // Unknown
        type(doc, R.id.phone, "5550100999");
        type(doc, R.id.email, "maria@mail.example");
        // The stored phone is later compared with this shown text, not with the typed digits.
        String phone = text(doc, R.id.phone);

        // Adds steroids next to the already checked diabetes medicine; the kept array lists both,
        // in that order.
        click(doc, R.id.medication_steroids);
        type(doc, R.id.address, "9 Pier Lane");
        click(doc, R.id.page_one_continue_button);
        WoundListActivity wounds = follow(WoundListActivity.class);
        Patient kept = MwcApplication.get().getGlobalPatient();
        // 68.5 kg rounds to 69 and 172.5 cm to 173.
        assertEquals(Integer.valueOf(69), kept.getWeight());
        assertEquals(Integer.valueOf(173), kept.getHeight());
        // Sex stays Female; the Unknown picked in the gender spinner is kept as gender, as the
        // stored check shows.
        assertEquals("Female", kept.getSex());
        PatientDocumentation keptDoc = MwcApplication.get().getPatientDocumentation();
        assertEquals("9 Pier Lane", keptDoc.getAddress());
        assertEquals(Boolean.FALSE, keptDoc.getHypertension());
        assertEquals(List.of("Diabetes Medicine", "Steroids"), Arrays.asList(keptDoc.getMedications()));
        // Alvarez's patient id from the seed.
        assertEquals("0b7e5d4c-2a19-4f38-9e27-1c6d5b4a3f22", MwcApplication.get().getPatientId().toString());

        // the edits show on the observation form of the next evaluation and are what the stand-in holds after its last save
        WoundObsActivity obs = documentationForm(wounds, 0, 1);
        assertEquals(List.of("69", "173"), List.of(text(obs, R.id.kgET), text(obs, R.id.cmET)));
        click(obs, R.id.obs_continue_button);
        click(follow(WoundFormularyActivity.class), R.id.formulary_continue_button);
        waitAndFollow(UrgentReportPromptActivity.class);
        // Read from the server after the evaluation's save has finished, so it shows what was
        // sent, not the app's copy.
        Patient stored = storedPatient(MwcApplication.get().getPatientId());
        assertEquals(List.of(69, 173, "Female", "Unknown", phone, "maria@mail.example"),
                Arrays.asList(stored.getWeight(), stored.getHeight(), stored.getSex(), stored.getGender(), stored.getPhone(), stored.getEmail()));
    }

    @Test
    public void addPatientThenDocumentIt() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        rows(list, 4);
        shadowOf(list).clickMenuItem(R.id.action_patient_add);
        PatientAddActivity add = follow(PatientAddActivity.class);
        fillPatient(add, "Nora", "Quinn", "NS-2001");
        // Facility row 2, whose department has id 22, as the created patient shows.
        chooseFacility(add, 2);
        // Makes the patient a user too, which asks for a contact; the phone is typed with
        // formatting.
        click(add, R.id.patient_user_checkbox);
        type(add, R.id.patient_user_phone_phone, "(555) 123-4567");
        click(add, R.id.patient_add_submit);
        OkCancelDialogFragment after = waitForDialog(add);
        assertEquals(OkCancelEnum.AFTER_PATIENT_ADD.name(), after.getArguments().getString("title"));
        Patient created = MwcApplication.get().getSelectedPatient();
        // The phone is stored as its ten digits only, with brackets, space and dash removed.
        assertEquals("5551234567", created.getPhone());
        assertEquals("1950-03-05", created.getDateOfBirth());
        assertEquals(Integer.valueOf(22), created.getDeptList().get(0).getDepartmentId());

        choose(after, 0);                                  // "Add patient documentation"
        // Choosing documentation finishes the add screen before the documentation screen opens.
        assertTrue(add.isFinishing());
        PatientDocumentationActivity doc = waitAndFollow(PatientDocumentationActivity.class);
        assertEquals("NS-2001", text(doc, R.id.patientid));
        // the patient is a user: an extension needs an e-mail
        type(doc, R.id.phoneExtension, "12");
        click(doc, R.id.page_one_continue_button);
        AlertDialog notice = alertDialog();
        assertTrue(notice.isShowing());
        assertEquals("An email address is required if a phone extension is entered.", shadowOf(notice).getMessage().toString());
        // The notice stops the continue: no activity is started while it shows.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Closing the notice and adding an e-mail lets the same continue go through.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        type(doc, R.id.email, "nora@mail.example");
        click(doc, R.id.page_one_continue_button);
        follow(WoundListActivity.class);
        // The extension typed on the documentation screen is kept on the patient.
        assertEquals("12", MwcApplication.get().getGlobalPatient().getPhoneExtension());
    }

    @Test
    public void aPatientWithoutDocumentationIsShownAndSavedWithNoneOfThePreviousOnes() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        ListView view = rows(list, 4);
        // Blood thinner, penicillin allergy, family caretaker, other allergies and address:
        // Becker's filled values, and the empty state of a patient without documentation.
        List<Object> becker = List.of(true, true, true, "Latex", "12 Elm Street, Northside"), none = List.of(false, false, false, "", "");
        // Arrays.toString gives the text "null" for a null array, so a patient saved with no
        // choices shows three "null" strings and two null Strings.
        List<Object> noneStored = Arrays.asList("null", "null", "null", null, null);
        // Becker is opened first, so Dubois, opened next, must not show his values.
        assertEquals(becker, shownDocumentation(openDocumentation(view, 1)));
        PatientDocumentationActivity dubois = openDocumentation(view, 3);
        assertEquals(none, shownDocumentation(dubois));
        // her own fields show from the patient: Female, 58 kg, 158 cm
        assertEquals(List.of("Female", "Female", "58", "158"), List.of(selected(dubois, R.id.sex_values),
                selected(dubois, R.id.gender_values), text(dubois, R.id.kgET), text(dubois, R.id.cmET)));
        click(dubois, R.id.page_one_continue_button);
        WoundListActivity wounds = follow(WoundListActivity.class);
        press(waitForDialog(wounds), AlertDialog.BUTTON_POSITIVE);  // no wounds yet
        addWound(wounds, 0.5f, 0.5f);
        // After her first wound is added, the server holds no documentation choices for Dubois.
        assertEquals(noneStored, storedDocumentation(MwcApplication.get().getPatientId()));  // Dubois
        assertEquals("Female", storedPatient(MwcApplication.get().getPatientId()).getSex());

        // Opening Becker again still shows his own values.
        assertEquals(becker, shownDocumentation(openDocumentation(view, 1)));
        shadowOf(list).clickMenuItem(R.id.action_patient_add);
        PatientAddActivity add = follow(PatientAddActivity.class);
        fillPatient(add, "Nora", "Quinn", "NS-2001");
        chooseFacility(add, 1);
        click(add, R.id.patient_add_submit);
        choose(waitForDialog(add), 0);                     // "Add patient documentation"
        PatientDocumentationActivity added = waitAndFollow(PatientDocumentationActivity.class);
        // A newly added patient also opens with nothing from the patient opened before.
        assertEquals(none, shownDocumentation(added));
        click(added, R.id.page_one_continue_button);
        wounds = follow(WoundListActivity.class);
        press(waitForDialog(wounds), AlertDialog.BUTTON_POSITIVE);
        addWound(wounds, 0.5f, 0.5f);
        assertEquals(noneStored, storedDocumentation(MwcApplication.get().getSelectedPatient().getPatientId()));
    }

    private PatientDocumentationActivity openDocumentation(ListView view, int row) {
        view.performItemClick(row(view, row), row, row);
        return waitAndFollow(PatientDocumentationActivity.class);
    }

    /** What the documentation screen shows of medications, allergies, caretaker, other allergies and address. */
    private List<Object> shownDocumentation(PatientDocumentationActivity doc) {
        return List.of(((CheckBox) doc.findViewById(R.id.medication_bloodThinner)).isChecked(), ((CheckBox) doc.findViewById(R.id.allergy_penicillin)).isChecked(),
                ((CheckBox) doc.findViewById(R.id.caretaker_familymember)).isChecked(), text(doc, R.id.otherAllergies), text(doc, R.id.address));
    }

    /** The same parts of the documentation the stand-in server holds for the patient. */
    private List<Object> storedDocumentation(java.util.UUID patientId) throws Exception {
        PatientDocumentation d = server(serverPatient(patientId), "documentation");
        return Arrays.asList(Arrays.toString(d.getMedications()), Arrays.toString(d.getMedicationAllergies()), Arrays.toString(d.getCaretaker()), d.getOtherAllergies(), d.getAddress());
    }

    /** The patient as the stand-in server holds it. */
    private Patient storedPatient(java.util.UUID patientId) throws Exception {
        return server(serverPatient(patientId), "patient");
    }

    @Test
    public void afterAddingAnotherPatientOrBackToTheList() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        rows(list, 4);
        shadowOf(list).clickMenuItem(R.id.action_patient_add);
        PatientAddActivity add = follow(PatientAddActivity.class);
        fillPatient(add, "Nora", "Quinn", "NS-2001");
        chooseFacility(add, 1);
        click(add, R.id.patient_add_submit);
        choose(waitForDialog(add), 1);                     // "Add another new patient"
        PatientAddActivity second = follow(PatientAddActivity.class);
        fillPatient(second, "Otto", "Ames", "NS-2002");
        chooseFacility(second, 1);
        click(second, R.id.patient_add_submit);
        choose(waitForDialog(second), 2);                  // "Return to patient list"
        Intent back = shadowOf(app()).peekNextStartedActivity();
        // The return to the list carries the name of the dialog that sent it as an extra.
        assertEquals("afterPatientAdd", back.getStringExtra("sourceDialog"));
        PatientListActivity again = follow(PatientListActivity.class);
        ListView view = rows(again, 6);
        // The list after returning includes both added patients in last-name order.
        assertEquals(List.of("Alvarez, Maria", "Ames, Otto", "Becker, Harold J", "Chen, Walter R", "Dubois, Eleanor", "Quinn, Nora"), names(view));
    }

    @Test
    public void emergencyStopMarksThePatientRow() throws Exception {
        // Row 1 is Becker.
        WoundListActivity wounds = openWoundList("jsmith", "Wound#123", 1);
        shadowOf(wounds).clickMenuItem(R.id.action_wound_add);
        OkCancelDialogFragment urgent = waitForDialog(wounds);
        // Adding a wound here first asks about seeking emergency attention.
        assertEquals(OkCancelEnum.MWD_SEEK_EMERG_ATTN2.name(), urgent.getArguments().getString("title"));
        ((AlertDialog) urgent.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // "Stop"
        ShadowLooper.idleMainLooper();
        PatientListActivity list = follow(PatientListActivity.class);
        ListView view = rows(list, 4);
        CharSequence becker = ((TextView) row(view, 1).findViewById(R.id.patient_name)).getText();
        // The marked row's name gets a "! " prefix.
        assertEquals("! Becker, Harold J", becker.toString());
        // The first character, the mark, is coloured red by a span.
        ForegroundColorSpan[] red = ((Spanned) becker).getSpans(0, 1, ForegroundColorSpan.class);
        assertEquals(android.graphics.Color.RED, red[0].getForegroundColor());
        // The mark does not change the order: Alvarez stays first.
        assertEquals("Alvarez, Maria", names(view).get(0));
    }

    // ------------------------------------------------------------------ rules and branches

    @Test
    public void addPatientValidationMessagesInOrderAndServerRefusal() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        rows(list, 4);
        shadowOf(list).clickMenuItem(R.id.action_patient_add);
        PatientAddActivity add = follow(PatientAddActivity.class);
        // The facility dropdown is shown on the add screen.
        assertEquals(View.VISIBLE, add.findViewById(R.id.facility_value).getVisibility());

        type(add, R.id.patient_add_firstname_value, "Nora");
        type(add, R.id.patient_add_lastname_value, "Quinn");
        type(add, R.id.patient_add_mrn_value, "NS-1001");     // no date of birth yet
        // Each submit shows only the first unmet rule, and fixing it reveals the next: required
        // fields, facility, contact, e-mail format, phone length.
        assertMessage(add, OkCancelEnum.MISSING_PATIENT_ADD_INFO, "First name, last name, PatientID and date of birth are required.");
        pickBirthDate(add);
        assertMessage(add, OkCancelEnum.MISSING_PATIENT_ADD_INFO, "Please select the Facility");
        chooseFacility(add, 0);                                          // opened, but left on "Select..."
        assertMessage(add, OkCancelEnum.MISSING_PATIENT_ADD_INFO, "Please select the Facility");
        chooseFacility(add, 1);
        click(add, R.id.patient_user_checkbox);
        // Checking the user box makes an e-mail or a phone required.
        assertMessage(add, OkCancelEnum.REQUIRES_AUTH_CONTACT_INFO, "Please enter either an e-mail address or a phone number.");
        type(add, R.id.patient_user_email_email, "nora@mail");
        assertMessage(add, OkCancelEnum.BAD_EMAIL, "Please check the e-mail address entered.");
        type(add, R.id.patient_user_phone_phone, "555-0199");           // typing the phone clears the e-mail
        assertEquals("", text(add, R.id.patient_user_email_email));
        // "555-0199" has seven digits, short of the ten required.
        assertMessage(add, OkCancelEnum.BAD_PHONE, "Please enter a 10 digit phone number.");
        type(add, R.id.patient_user_email_email, "Nora@Mail.Org");       // typing the e-mail clears the phone

        // all valid locally; the server refuses a record number already in use
        click(add, R.id.patient_add_submit);
        OkCancelDialogFragment refused = waitForDialog(add);
        assertEquals(OkCancelEnum.CREATE_PATIENT_FAILED.name(), refused.getArguments().getString("title"));
        // NS-1001 already belongs to a seed patient, so only the server can refuse it.
        assertEquals("A patient with patient ID NS-1001 already exists.", refused.getArguments().getString("message"));
    }

    @Test
    public void metricOnlyWhenImperialUnitsHidden() throws Exception {
        // Setting values are strings, so the flag is the text "true".
        reseed(seed -> seed.getAsJsonObject("settings").addProperty("hide_imperial_units", "true"), null, null);
        PatientListActivity list = login("jsmith", "Wound#123");
        ListView view = rows(list, 4);
        view.performItemClick(row(view, 1), 1, 1);
        PatientDocumentationActivity doc = waitAndFollow(PatientDocumentationActivity.class);
        assertEquals(View.VISIBLE, doc.findViewById(R.id.noConversionLayout).getVisibility());
        assertEquals(View.GONE, doc.findViewById(R.id.conversionLayout).getVisibility());
        // Becker's 82 kg and 178 cm show only in the metric-only fields.
        assertEquals("82", text(doc, R.id.kgETNoConversion));
        assertEquals("178", text(doc, R.id.cmETNoConversion));
        // The fields of the conversion layout stay empty.
        assertEquals("", text(doc, R.id.kgET));
        type(doc, R.id.kgETNoConversion, "80");
        click(doc, R.id.page_one_continue_button);
        follow(WoundListActivity.class);
        assertEquals(Integer.valueOf(80), MwcApplication.get().getGlobalPatient().getWeight());
        // The untouched height is kept as it was.
        assertEquals(Integer.valueOf(178), MwcApplication.get().getGlobalPatient().getHeight());
    }

    @Test
    public void noPatientsShowsNoPatientDataAndReloadOrSearchStillWork() throws Exception {
        // Gson's asList is a live view of the array, so removeIf deletes every northside patient
        // from the seed itself.
        reseed(seed -> seed.getAsJsonArray("patients").asList()
                .removeIf(p -> p.getAsJsonObject().get("installation").getAsString().equals("northside")), null, null);
        PatientListActivity list = login("jsmith", "Wound#123");
        // An empty first page shows the no-patient-data dialog.
        OkCancelDialogFragment none = waitForDialog(list);
        assertEquals(OkCancelEnum.NO_PATIENT_DATA.name(), none.getArguments().getString("title"));
        none.dismiss();
        searchView(list).setQuery("a", false);              // shorter than the minimum: clears
        shadowOf(list).clickMenuItem(R.id.action_patient_reload);
        // A reload after a short search has been cleared also reaches the empty browse page and
        // shows the dialog again.
        assertEquals(OkCancelEnum.NO_PATIENT_DATA.name(), waitForDialog(list).getArguments().getString("title"));
    }

    @Test
    public void emptyRepliesShowAnErrorAndTheListStays() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        ListView view = rows(list, 4);
        // Every request inside this block is answered with an empty body.
        withReply("", () -> {
            view.performItemClick(row(view, 1), 1, 1);  // the documentation's empty reply is passed over, the patient's is not
            waitFor("an error", () -> errors() == 1);
            Instrumentation platform = InstrumentationRegistry.getInstrumentation();
            platform.callActivityOnPause(list);
            platform.callActivityOnResume(list);  // the count and the first page
            // Resuming asks for the count and the first page, each giving one more error: three in
            // all.
            waitFor("two more errors", () -> errors() == 3);
        });
        // None of the failures started an activity, so the documentation screen never opened.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * Counts AlertDialogs that are showing and titled "Error"; String.valueOf turns a missing
     * title into "null", which never matches.
     */
    private static long errors() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
                && "Error".equals(String.valueOf(shadowOf(d).getTitle()))).count();
    }

    @Test
    public void endedSessionOnReloadAsksToLogInAgain() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        rows(list, 4);
        // Ends the session on the server as another device of that session would, and the app does
        // not learn of it until its next request.
        MWCContainer end = sessionRequest(ModuleEnum.AUTH, OpEnum.DELETE_SESSION);
        assertEquals(StatusEnum.SUCCESS, post("auth", end).getResponseStatus());
        shadowOf(list).clickMenuItem(R.id.action_patient_reload);
        OkCancelDialogFragment bad = waitForDialog(list);
        // The reload's reply makes the list ask the user to log in again.
        assertEquals(OkCancelEnum.SESSION_BAD_OR_EXPIRED.name(), bad.getArguments().getString("title"));
    }



    // ------------------------------------------------------------------ helpers

    private ListView rows(PatientListActivity list, int count) {
        ListView view = list.findViewById(R.id.patient_list_view);
        // Waits for exactly count rows, so a list that settles at any other size fails by timeout.
        waitFor(count + " patient rows", () -> view.getAdapter() != null && view.getAdapter().getCount() == count);
        return view;
    }

    private View row(ListView view, int i) {
        // Builds a new view for row i with no recycled view, so rows can be read and tapped
        // without a layout.
        return view.getAdapter().getView(i, null, view);
    }

    private List<String> names(ListView view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(((TextView) row(view, i).findViewById(R.id.patient_name)).getText().toString());
        }
        return names;
    }

    private MenuItem searchItem(PatientListActivity list) {
        return ((Toolbar) list.findViewById(R.id.patient_list_toolbar)).getMenu().findItem(R.id.action_patient_search);
    }

    private SearchView searchView(PatientListActivity list) {
        MenuItem item = searchItem(list);
        // Expands the item before taking its action view; collapsing the same item later is what
        // returns the list to browsing.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** Moves the list to its last row and reports the scroll as ended, as a finished fling does. */
    private void scrollToEnd(ListView view) throws Exception {
        // Selecting the last row does not by itself update the visible positions; the fixed 480 by
        // 800 measure and layout compute them, so the scroll listener sees the end.
        view.setSelection(view.getAdapter().getCount() - 1);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        assertEquals(view.getAdapter().getCount() - 1, view.getLastVisiblePosition());
        // reportScrollStateChange is private to AbsListView, so it is reached through reflection.
        java.lang.reflect.Method report = android.widget.AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
        report.setAccessible(true);
        // The listener is only told of a state that differs from the last one, so FLING comes
        // first to make IDLE a change.
        report.invoke(view, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        report.invoke(view, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private List<String> deptNames(RecyclerView depts) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < depts.getAdapter().getItemCount(); i++) {
            // Reads each holder by adapter position; a position without a bound holder would give
            // null here.
            names.add(((TextView) depts.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.formulary_dressing)).getText().toString());
        }
        return names;
    }

    private CheckBox checkBox(RecyclerView depts, int i) {
        return depts.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.dressing_check_box);
    }

    private String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String selected(android.app.Activity a, int id) {
        // The spinner's selected item, as text.
        return ((Spinner) a.findViewById(id)).getSelectedItem().toString();
    }

    private void fillPatient(PatientAddActivity add, String first, String last, String mrn) {
        type(add, R.id.patient_add_firstname_value, first);
        type(add, R.id.patient_add_lastname_value, last);
        type(add, R.id.patient_add_mrn_value, mrn);
        // Every patient added through this helper gets the same birth date.
        pickBirthDate(add);
    }

    /** The date picker: 5 March 1950. */
    private void pickBirthDate(PatientAddActivity add) {
        click(add, R.id.patient_add_dob_select);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March: 1950, 2, 5 gives 1950-03-05.
        picker.updateDate(1950, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1950-03-05", text(add, R.id.patient_add_dob_value));
    }

    /** Touches the facility dropdown and picks row i ("Select..." is row 0). */
    private void chooseFacility(PatientAddActivity add, int i) {
        Spinner facility = add.findViewById(R.id.facility_value);
        long now = SystemClock.uptimeMillis();
        // A touch down on the dropdown before the selection, as a user's tap would give; row 0
        // still counts as no facility.
        facility.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        facility.setSelection(i);
    }

    private void assertMessage(PatientAddActivity add, OkCancelEnum title, String message) {
        // Submits and reads the dialog at once, without waiting, since these checks run in the app
        // without a request.
        click(add, R.id.patient_add_submit);
        OkCancelDialogFragment d = dialog(add);
        assertNotNull("a dialog for " + message, d);
        assertEquals(title.name(), d.getArguments().getString("title"));
        assertEquals(message, d.getArguments().getString("message"));
        // The dialog is dismissed and its fragment transaction run now, so dialog() on the next
        // submit finds only the new one.
        d.dismiss();
        add.getFragmentManager().executePendingTransactions();
    }

    private void choose(OkCancelDialogFragment d, int option) {
        ListView options = ((AlertDialog) d.getDialog()).getListView();
        // Picks a list option of the dialog by position, then lets the main looper run what the
        // choice starts.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        ShadowLooper.idleMainLooper();
    }
}
