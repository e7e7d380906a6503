/*
 * Plain holder of an installation string, a nullable wound evaluation ID and a primitive
 * evaluation date, with only getters and setters.
 */
package com.ta.mwd.model;

public class TraceyPending {

	private String installation;
	private Integer woundEvaluationId;
	/**
	 * Primitive long, so it reads as 0 rather than null when never set.
	 */
	private long  evaluationDate;
	
	
	public String getInstallation() {
		return installation;
	}
	public void setInstallation(String installation) {
		this.installation = installation;
	}
	public Integer getWoundEvaluationId() {
		return woundEvaluationId;
	}
	public void setWoundEvaluationId(Integer woundEvaluationId) {
		this.woundEvaluationId = woundEvaluationId;
	}
	public long getEvaluationDate() {
		return evaluationDate;
	}
	public void setEvaluationDate(long evaluationDate) {
		this.evaluationDate = evaluationDate;
	}
	
}
