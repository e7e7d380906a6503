/*
 * Two constants giving ascending or descending order for sorting patients.
 */
package com.ta.mwd.model;

public enum PatientSortDirection {
    ASCENDING, DESCENDING;
}
