/*
 * Two report priorities, ROUTINE and URGENT, held by ReportNotification's reportStatus.
 */
package com.ta.mwd.model;

public enum ReportStatusEnum {
	ROUTINE, 
	URGENT;
}
