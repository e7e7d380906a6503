/*
 * Holds every field that any exchange with the server may use, so one class serves all operations.
 * Routing and client fields say what is asked, the payload fields carry patients, wounds, notes,
 * emails and settings, and the response fields report the outcome. Renaming a field changes the
 * key the server reads and writes. Each getter and setter passes the reference straight through,
 * so lists and maps stay shared with the caller.
 */
package com.ta.mwd.model;

import java.util.List;
import java.util.Map;

/**
 * The one request and reply envelope exchanged with the server, serialised by Gson; the field
 * names are the JSON keys. A request fills the routing fields and whichever payload its operation
 * needs; a reply carries the response fields and the payload asked for. Unset fields are null.
 */
public class MWCContainer {
    /**
     * subOperation takes its values from the same OpEnum as operation, so a request names both
     * with one set of constants.
     */
    private ModuleEnum module;
    private OpEnum operation;
    private OpEnum subOperation;
    private User user;
    private Session session;
    private String installation;
    private Source source;
    private DeviceSize deviceSize;
    private String app;
    private OsEnum os;
    private String version;
    /**
     * errorCode and stackTrace are plain strings, so a trace must first be printed to text, for
     * example with printStackTrace into a StringWriter, before it is set.
     */
    private String errorCode;
    private String stackTrace;
    private Auth auth;
    private Patient patient;
    private PatientDocumentation patientDocumentation;
    private List<Patient> patientList;
    /**
     * patientCount, offset and limit are wrappers, so null means not set and is kept apart from 0;
     * an offset of 0 is a real value, not an absent one.
     */
    private Integer patientCount;
    private Integer offset;
    private Integer limit;
    private Wound wound;
    /**
     * woundList and patientList hold full objects, and Gson builds each element from its own JSON
     * form.
     */
    private List<Wound> woundList;
    private Note note;
    private ReportNotification reportNotification;
    /**
     * Gson writes these Integer keys as JSON strings and turns them back into Integer keys when it
     * reads, so the key 5 appears as "5" in the JSON.
     */
    private Map<Integer, EmailList> emailListMap;
    private Org org;
    /**
     * Settings are looked up by name; get returns null for a name the reply did not include, and
     * the whole map is null when the reply has none.
     */
    private Map<String, Setting> settingMap;
    private FaultCode faultCode;
    /**
     * responseStatus, the two messages and faultCode describe the outcome of a reply; like the
     * other fields, they stay null until set, as in a new request.
     */
    private StatusEnum responseStatus;
    private String responseUserMessage;
    private String responseDevMessage;
    /**
     * The only primitive field, so it reads false whenever the reply leaves it out, and a missing
     * value looks the same as an unsuccessful logout.
     */
    private boolean logoutSuccessful;

    public ModuleEnum getModule() {
        return module;
    }

    public void setModule(ModuleEnum module) {
        this.module = module;
    }

    public OpEnum getOperation() {
        return operation;
    }

    public void setOperation(OpEnum operation) {
        this.operation = operation;
    }

    public OpEnum getSubOperation() {
        return subOperation;
    }

    public void setSubOperation(OpEnum subOperation) {
        this.subOperation = subOperation;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public String getInstallation() {
        return installation;
    }

    public void setInstallation(String installation) {
        this.installation = installation;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public DeviceSize getDeviceSize() {
        return deviceSize;
    }

    public void setDeviceSize(DeviceSize deviceSize) {
        this.deviceSize = deviceSize;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public OsEnum getOs() {
        return os;
    }

    public void setOs(OsEnum os) {
        this.os = os;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public PatientDocumentation getPatientDocumentation() {
        return patientDocumentation;
    }

    public void setPatientDocumentation(PatientDocumentation patientDocumentation) {
        this.patientDocumentation = patientDocumentation;
    }

    public List<Patient> getPatientList() {
        return patientList;
    }

    public void setPatientList(List<Patient> patientList) {
        this.patientList = patientList;
    }

    public Integer getPatientCount() {
        return patientCount;
    }

    public void setPatientCount(Integer patientCount) {
        this.patientCount = patientCount;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Wound getWound() {
        return wound;
    }

    public void setWound(Wound wound) {
        this.wound = wound;
    }

    public List<Wound> getWoundList() {
        return woundList;
    }

    public void setWoundList(List<Wound> woundList) {
        this.woundList = woundList;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public ReportNotification getReportNotification() {
        return reportNotification;
    }

    public void setReportNotification(ReportNotification reportNotification) {
        this.reportNotification = reportNotification;
    }

    public Map<Integer, EmailList> getEmailListMap() {
        return emailListMap;
    }

    public void setEmailListMap(Map<Integer, EmailList> emailListMap) {
        this.emailListMap = emailListMap;
    }

    public Org getOrg() {
        return org;
    }

    public void setOrg(Org org) {
        this.org = org;
    }

    public Map<String, Setting> getSettingMap() {
        return settingMap;
    }

    public void setSettingMap(Map<String, Setting> settingMap) {
        this.settingMap = settingMap;
    }

    public FaultCode getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(FaultCode faultCode) {
        this.faultCode = faultCode;
    }

    public StatusEnum getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(StatusEnum responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getResponseUserMessage() {
        return responseUserMessage;
    }

    public void setResponseUserMessage(String responseUserMessage) {
        this.responseUserMessage = responseUserMessage;
    }

    public String getResponseDevMessage() {
        return responseDevMessage;
    }

    public void setResponseDevMessage(String responseDevMessage) {
        this.responseDevMessage = responseDevMessage;
    }

    public boolean isLogoutSuccessful() {
        return logoutSuccessful;
    }

    public void setLogoutSuccessful(boolean logoutSuccessful) {
        this.logoutSuccessful = logoutSuccessful;
    }
}
