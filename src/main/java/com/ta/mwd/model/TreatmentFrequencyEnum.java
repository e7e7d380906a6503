/*
 * Three frequency constants declared in order: DAILY, WEEKLY, then MONTHY.
 */
package com.ta.mwd.model;

public enum TreatmentFrequencyEnum {
	DAILY, 
	WEEKLY, 
	MONTHY;
}
