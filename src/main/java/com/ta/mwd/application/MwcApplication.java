/*
 * Holds, for the whole process, the state that screens hand to each other: the login session, the
 * patient, wound and body model being worked on, the captured wound image, analysis results, and
 * fixed choice lists. Callers reach the one instance through get() and read or write its public
 * fields and setters directly, so a value stays until some screen overwrites it. For example,
 * Camera2Activity stores the JPEG bytes with setWoundImageBytes before starting
 * WoundImageActivity, and AnalysisFragmentPagerAdapter stores the analyses that its pages later
 * read.
 */
package com.ta.mwd.application;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.ta.mwd.R;
import com.ta.mwd.logic.PatientListAdapter;
import com.ta.mwd.model.DeviceSize;
import com.ta.mwd.model.EvalCreateStageTwo;
import com.ta.mwd.model.FormularyCategory2;
import com.ta.mwd.model.Installation;
import com.ta.mwd.model.Observation;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.PatientDocumentation;
import com.ta.mwd.model.Session;
import com.ta.mwd.model.Setting;
import com.ta.mwd.model.Source;
import com.ta.mwd.model.User;
import com.ta.mwd.model.Auth;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundAnalysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MwcApplication extends Application {

    /**
     * Static, so every caller of get() sees the same object; it is assigned in onCreate, which
     * Android runs before any activity of the app is created.
     */
    private static MwcApplication instance;

    /**
     * Log tags. Instance fields, so reading them through get() needs the application to exist.
     */
    public final String TAG = "MWC";
    public final String LOG_TAG = "MWC";

    /**
     * Session state, filled at login. All null until then.
     */
    public User sessionUser;
    /**
     * Camera2Activity copies sessionUser, sessionSession and sessionInstallation, along with
     * source and deviceSize, into each request container, so a request built before login carries
     * nulls in those slots.
     */
    public Session sessionSession;
    public String sessionInstallation;
    public Map<String, Setting> settingMap;
    public Auth auth;
    public List<Installation> installationList;
    public Installation selectedInstallation;
    public List<Observation> observationList;
    public List<FormularyCategory2> formularyList;
    public DeviceSize deviceSize;
    /**
     * Every request from this app says it comes from the mobile client.
     */
    public Source source = Source.MOBILE;
    /**
     * Public and also reachable through getSelectedPatient and setSelectedPatient; both paths read
     * and write this same field.
     */
    public Patient selectedPatient;

    /**
     * A body model the wound location is placed on.
     */
    public static class Item {
        /**
         * Key into modelMap, which turns it into the drawable for that model.
         */
        public int modelId;

        Item(int modelId) {
            this.modelId = modelId;
        }
    }

    /**
     * The body models in the order ChooseModelActivity shows them: front, then back.
     */
    public List<Item> modelItems = new ArrayList<Item>(Arrays.asList(new Item(1), new Item(2)));
    /**
     * The instance initializer below fills it with id 1 for the front drawable and id 2 for the
     * back drawable, matching the ids in modelItems; getModelMap hands out this map itself, so a
     * caller's change is seen by every other caller.
     */
    private Map<Integer, Integer> modelMap = new HashMap<Integer, Integer>();

    /**
     * The medication and allergy choices offered in WoundObsActivity. They are the labels of the
     * check boxes in PatientDocumentationActivity, since documented medications are matched to
     * them by exact string.
     */
    private List<String> medications = new ArrayList<String>(Arrays.asList("Antibiotics",
            "Blood Pressure Medicine", "Blood Thinner", "Diabetes Medicine", "Heart Medicine",
            "Steroids"));
    /**
     * getAllergies returns this list itself, so adding to or removing from it changes the choices
     * for every screen that reads it.
     */
    private List<String> allergies = new ArrayList<String>(Arrays.asList("Penicillin", "Sulfa",
            "Iodine and/or Shellfish"));

    private String versionNumber;
    private int dpi;
    private float density;
    private double physicalDisplayCategory;

    /**
     * Null until setPatientList or appendPatientList runs; the first call to appendPatientList
     * creates it.
     */
    private List<Patient> patientList;
    private PatientListAdapter patientListAdapter;
    private UUID patientId;
    private Patient globalPatient;
    private PatientDocumentation patientDocumentation;
    private Map<UUID, String> emergPatientMap;
    private UUID emergencyAttention;

    /**
     * Boxed, so null means setModelSelected has not been called yet.
     */
    private Integer modelSelected;
    /**
     * Null until set, like targetY.
     */
    private BigDecimal targetX;
    private BigDecimal targetY;
    private boolean debridement;
    /**
     * Creation time of the wound's most recent evaluation, epoch milliseconds; null when the
     * patient has no wounds.
     */
    private Long mostRecentEvalDate;
    private List<Wound> woundList;
    /**
     * The array reference is stored as given, not copied, so a later change to the caller's array
     * shows up here; it stays until the next capture overwrites it.
     */
    private byte[] woundImageBytes;
    private Bitmap resizedWoundImageBitmap;
    private List<Integer> selectedFormulary;
    private EvalCreateStageTwo stageTwo;
    private LinearLayout linearLayout;

    /**
     * Set by AnalysisFragmentPagerAdapter.setAnalysisData; null when the reply carried no
     * analysis.
     */
    private WoundAnalysis woundAnalysis;
    private WoundAnalysis priorWoundAnalysis;
    private String analysisImageBase64String;

    {
        // Runs when the object is constructed, before onCreate, so the map is filled by the time
        // get() can return it.
        modelMap.put(1, R.drawable.model_front);
        modelMap.put(2, R.drawable.model_back);
    }

    /**
     * Camera2Activity's static block requires this to be non-null, so that class can only load
     * after onCreate has run.
     */
    public static MwcApplication get(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get() returns null until this runs.
        this.instance = this;
    }

    public Installation getSelectedInstallation() {
        return selectedInstallation;
    }

    public void setSelectedInstallation(Installation selectedInstallation) {
        this.selectedInstallation = selectedInstallation;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public double getPhysicalDisplayCategory() {
        return physicalDisplayCategory;
    }

    public void setPhysicalDisplayCategory(double physicalDisplayCategory) {
        this.physicalDisplayCategory = physicalDisplayCategory;
    }

    public List<Patient> getPatientList() {
        return patientList;
    }

    /**
     * Replaces the whole list, while appendPatientList adds to what is already held.
     */
    public void setPatientList(List<Patient> patientList) {
        this.patientList = patientList;
    }

    public UUID getPatientId() {
        return patientId;
    }

    public void setPatientId(UUID patientId) {
        this.patientId = patientId;
    }

    public Patient getGlobalPatient() {
        return globalPatient;
    }

    public void setGlobalPatient(Patient globalPatient) {
        this.globalPatient = globalPatient;
    }

    public Patient getSelectedPatient() {
        return selectedPatient;
    }

    public void setSelectedPatient(Patient selectedPatient) {
        this.selectedPatient = selectedPatient;
    }

    public PatientDocumentation getPatientDocumentation() {
        return patientDocumentation;
    }

    public void setPatientDocumentation(PatientDocumentation patientDocumentation) {
        this.patientDocumentation = patientDocumentation;
    }

    public Map<UUID, String> getEmergPatientMap() {
        return emergPatientMap;
    }

    public void setEmergPatientMap(Map<UUID, String> emergPatientMap) {
        this.emergPatientMap = emergPatientMap;
    }

    public Integer getModelSelected() {
        return modelSelected;
    }

    public void setModelSelected(Integer modelSelected) {
        this.modelSelected = modelSelected;
    }

    public BigDecimal getTargetX() {
        return targetX;
    }

    public void setTargetX(BigDecimal targetX) {
        this.targetX = targetX;
    }

    public BigDecimal getTargetY() {
        return targetY;
    }

    public void setTargetY(BigDecimal targetY) {
        this.targetY = targetY;
    }

    public boolean isDebridement() {
        return debridement;
    }

    public void setDebridement(boolean debridement) {
        this.debridement = debridement;
    }

    /**
     * Camera2Activity sets it from the reply to its underlay request.
     */
    public Long getMostRecentEvalDate() {
        return mostRecentEvalDate;
    }

    public void setMostRecentEvalDate(Long mostRecentEvalDate) {
        this.mostRecentEvalDate = mostRecentEvalDate;
    }

    public List<Wound> getWoundList() {
        return woundList;
    }

    public void setWoundList(List<Wound> woundList) {
        this.woundList = woundList;
    }

    public byte[] getWoundImageBytes() {
        return woundImageBytes;
    }

    public void setWoundImageBytes(byte[] woundImageBytes) {
        this.woundImageBytes = woundImageBytes;
    }

    public Bitmap getResizedWoundImageBitmap() {
        return resizedWoundImageBitmap;
    }

    public void setResizedWoundImageBitmap(Bitmap resizedWoundImageBitmap) {
        this.resizedWoundImageBitmap = resizedWoundImageBitmap;
    }

    public EvalCreateStageTwo getStageTwo() {
        return stageTwo;
    }

    public void setStageTwo(EvalCreateStageTwo stageTwo) {
        this.stageTwo = stageTwo;
    }

    public WoundAnalysis getWoundAnalysis() {
        return woundAnalysis;
    }

    public void setWoundAnalysis(WoundAnalysis woundAnalysis) {
        this.woundAnalysis = woundAnalysis;
    }

    public WoundAnalysis getPriorWoundAnalysis() {
        return priorWoundAnalysis;
    }

    public void setPriorWoundAnalysis(WoundAnalysis priorWoundAnalysis) {
        this.priorWoundAnalysis = priorWoundAnalysis;
    }

    public String getAnalysisImageBase64String() {
        return analysisImageBase64String;
    }

    public void setAnalysisImageBase64String(String analysisImageBase64String) {
        this.analysisImageBase64String = analysisImageBase64String;
    }

    public PatientListAdapter getPatientListAdapter() {
        return patientListAdapter;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getMedications() {
        return medications;
    }

    public List<String> getAllergies() {
        return allergies;
    }

    public void setEmergencyAttention(UUID emergencyAttention) {
        this.emergencyAttention = emergencyAttention;
    }

    public void setSelectedFormulary(List<Integer> selectedFormulary) {
        this.selectedFormulary = selectedFormulary;
    }

    public void setLinearLayout(LinearLayout linearLayout) {
        this.linearLayout = linearLayout;
    }

    /**
     * Adds a further page of patients to the list already held.
     */
    public void appendPatientList(List<Patient> morePatients) {
        // The first page arrives before any list exists, so one is created here.
        if (patientList == null) {
            patientList = new ArrayList<Patient>();
        }
        // Pages are added in arrival order and duplicates are kept: a page of 20 after a page of
        // 20 leaves 40 entries. A null page throws NullPointerException from addAll.
        patientList.addAll(morePatients);
    }

    /**
     * Body model id to its drawable.
     */
    public Map<Integer, Integer> getModelMap() {
        return modelMap;
    }
}
