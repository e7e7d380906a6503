package com.ta.mwd.model;

/**
 * Indicates how often the information is used or acted upon for the patient.
 */
public enum FrequencyCareEnum {
    /**
     * Represents an action or event that happens daily for a patient
     */
    Daily,
    /**
     * Represents an action or event that happens weekly for a patient
     */
    Weekly,
    /**
     * Represents an action or event that happens monthly for a patient
     */
    Monthly
}
