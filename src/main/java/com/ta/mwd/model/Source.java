/*
 * Two constants, MOBILE and PORTAL, with no fields or methods.
 */
package com.ta.mwd.model;

public enum Source {
	MOBILE,
	PORTAL
}
