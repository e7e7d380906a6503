package com.ta.mwd.model;

/**
 * Represents the marital status of a patient in TraceySM
 */


public enum MaritalStatusEnum {
    /**
     * Indicates the patient is single and has never been married
     */
    Single,
    /**
     * Indicates the patient is legally married
     */
    Married,
    /**
     * Indicates the patient is legally divorced
     */
    Divorced
}
