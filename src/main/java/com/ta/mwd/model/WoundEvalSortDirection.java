/*
 * Two sort orders, held by WoundEvaluation's evalSortDirection field.
 */
package com.ta.mwd.model;

public enum WoundEvalSortDirection {
    ASCENDING,
    DESCENDING;
}
