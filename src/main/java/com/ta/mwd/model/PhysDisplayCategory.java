/*
 * Three size constants declared in order: SMALL, MEDIUM, then LARGE.
 */
package com.ta.mwd.model;

public enum PhysDisplayCategory {
	SMALL,
	MEDIUM, 
	LARGE;
}
