/*
 * Mutable holder pairing a patient UUID and a report status with two lists of integer IDs, one for
 * email lists and one for wound evaluations. Setters store the given references as they are, and
 * getters return them, so the lists are shared with callers rather than copied.
 */
package com.ta.mwd.model;

import java.util.List;
import java.util.UUID;

public class ReportNotification {
	
	private UUID pateintId;
	private List<Integer> emailListIds;
	/**
	 * Null until set; otherwise ROUTINE or URGENT.
	 */
	private ReportStatusEnum reportStatus;
	private List<Integer> woundEvaluationIds;
	
	
	public List<Integer> getWoundEvaluationIds() {
		return woundEvaluationIds;
	}
	public void setWoundEvaluationIds(List<Integer> woundEvaluationIds) {
		this.woundEvaluationIds = woundEvaluationIds;
	}
	public UUID getPateintId() {
		return pateintId;
	}
	public void setPateintId(UUID pateintId) {
		this.pateintId = pateintId;
	}
	public List<Integer> getEmailListIds() {
		return emailListIds;
	}
	public void setEmailListIds(List<Integer> emailListIds) {
		this.emailListIds = emailListIds;
	}
	public ReportStatusEnum getReportStatus() {
		return reportStatus;
	}
	public void setReportStatus(ReportStatusEnum reportStatus) {
		this.reportStatus = reportStatus;
	}
}
