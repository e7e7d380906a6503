/*
 * One class serves both as a full patient record and, through searchTerm, as a search request
 * inside the server envelope. Names, contact details and measures are plain fields, and
 * facilityList and deptList link the patient to facilities and departments. Getters return the
 * stored references, so a caller that edits a returned list edits the patient.
 */
package com.ta.mwd.model;

import java.util.List;
import java.util.UUID;

/**
 * A patient. Every field is a wrapper or reference and stays null until set.
 */
public class Patient {
    /**
     * A UUID, unlike the Integer ids elsewhere; Gson writes it in its string form, so toString
     * gives the value the server sees.
     */
    private UUID patientId;
    private Integer userId;
    private String firstName;
    private String middleName;
    private String lastName;
    /**
     * Kept as text, so its format is whatever the sender supplies; no date parsing or checking
     * happens here.
     */
    private String dateOfBirth;
    /**
     * A Boolean wrapper with three states, true, false and null when unset; unboxing a null one in
     * a condition throws.
     */
    private Boolean isUser;
    private String email;
    private String phone;
    /**
     * The extension is held apart from phone, so a number that has one is stored in two fields.
     */
    private String phoneExtension;
    private String medicalRecordNumber;
    /**
     * gender and sex are independent fields; setting one leaves the other unchanged.
     */
    private String gender;
    private String sex;
    /**
     * Kilograms.
     */
    private Integer weight;
    /**
     * Centimetres.
     */
    private Integer height;
    /**
     * Lists keep their order and allow repeats, and nothing here ties deptList entries to
     * facilityList entries.
     */
    private List<Facility> facilityList;
    private List<Department> deptList;
    /**
     * Sent with a patient search; the server matches it against patients.
     */
    private String searchTerm;
    /**
     * Free text; nothing here limits it to a fixed set of methods.
     */
    private String preferredAuthMethod;

    public UUID getPatientId() {
        return patientId;
    }

    public void setPatientId(UUID patientId) {
        this.patientId = patientId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public Boolean getIsUser() {
        return isUser;
    }

    public void setIsUser(Boolean isUser) {
        this.isUser = isUser;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneExtension() {
        return phoneExtension;
    }

    public void setPhoneExtension(String phoneExtension) {
        this.phoneExtension = phoneExtension;
    }

    public String getMedicalRecordNumber() {
        return medicalRecordNumber;
    }

    public void setMedicalRecordNumber(String medicalRecordNumber) {
        this.medicalRecordNumber = medicalRecordNumber;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public List<Facility> getFacilityList() {
        return facilityList;
    }

    public void setFacilityList(List<Facility> facilityList) {
        this.facilityList = facilityList;
    }

    public List<Department> getDeptList() {
        return deptList;
    }

    public void setDeptList(List<Department> deptList) {
        this.deptList = deptList;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getPreferredAuthMethod() {
        return preferredAuthMethod;
    }

    public void setPreferredAuthMethod(String preferredAuthMethod) {
        this.preferredAuthMethod = preferredAuthMethod;
    }
}
