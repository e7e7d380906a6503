/*
 * Four status levels declared in order: FAILURE, NOTICE, WARNING, SUCCESS.
 */
package com.ta.mwd.model;

public enum StatusEnum {
	FAILURE,
	NOTICE,
	WARNING,
	SUCCESS
}
