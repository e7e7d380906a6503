/*
 * Holds one patient's documentation form answers as plain mutable properties: a Boolean, four
 * Strings and three String arrays, each read and set only through its own getter and setter, with
 * no checks or defaults.
 */
package com.ta.mwd.model;

/**
 * The patient's documentation. The String arrays hold the labels of the chosen check boxes;
 * an empty choice is left null.
 */
public class PatientDocumentation {
    /**
     * Boxed, so it has three states: true, false, or null, which it keeps until a setter stores
     * something else.
     */
    private Boolean hypertension;
    private String maritalStatus;
    private String frequencyOfCare;
    /**
     * Arrays are stored and handed out as the same reference, so writing into an element of a
     * getter's result also changes what this object holds.
     */
    private String[] medications;
    private String[] medicationAllergies;
    private String[] caretaker;
    private String otherAllergies;
    /**
     * Free text with no format rule; setAddress stores whatever it is given, null included.
     */
    private String address;

    public Boolean getHypertension() {
        return hypertension;
    }

    public void setHypertension(Boolean hypertension) {
        this.hypertension = hypertension;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getFrequencyOfCare() {
        return frequencyOfCare;
    }

    public void setFrequencyOfCare(String frequencyOfCare) {
        this.frequencyOfCare = frequencyOfCare;
    }

    public String[] getMedications() {
        return medications;
    }

    public void setMedications(String[] medications) {
        this.medications = medications;
    }

    public String[] getMedicationAllergies() {
        return medicationAllergies;
    }

    public void setMedicationAllergies(String[] medicationAllergies) {
        this.medicationAllergies = medicationAllergies;
    }

    public String[] getCaretaker() {
        return caretaker;
    }

    public void setCaretaker(String[] caretaker) {
        this.caretaker = caretaker;
    }

    public String getOtherAllergies() {
        return otherAllergies;
    }

    public void setOtherAllergies(String otherAllergies) {
        this.otherAllergies = otherAllergies;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
