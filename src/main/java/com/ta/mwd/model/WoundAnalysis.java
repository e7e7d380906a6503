/*
 * Carries one analysis result for a wound evaluation: identifiers, an image filename, a flash
 * flag, a depth and its delta, a confidence value and three outcome flags. It also holds a nested
 * measurement object, a nested coordinate object and a list of tunnels. Every method is a plain
 * getter or setter, so nothing here is computed or validated.
 */
package com.ta.mwd.model;

import java.math.BigDecimal;
import java.util.List;

public class WoundAnalysis {
	private Integer woundAnalysisId;
	private Integer woundEvaluationId;
	private String filename;
	private Boolean useFlash;
	/**
	 * Nullable BigDecimal, so an unset depth reads as null, not zero, unlike the primitive flags
	 * below.
	 */
	private BigDecimal depth;
	/**
	 * Primitive booleans default to false, so an analysis that never sets a flag reports it as
	 * false; their getters use the is prefix.
	 */
	private boolean noDot;
	private boolean noWound;
	private boolean exceedsMaxAngle;
	private BigDecimal depthDelta;
	/**
	 * Boxed Integer, so an absent confidence is null; no range is checked here.
	 */
	private Integer confidence;
	/**
	 * Nested objects are stored and returned by reference, so a caller that changes the returned
	 * object changes this analysis too.
	 */
	private WoundAnalysisMeasurement measurements;
	private WoundAnalysisCoordinate coordinates;
	/**
	 * Stays null until set; no empty list is created by default.
	 */
	private List<WoundTunnel> tunnels;
	public Integer getWoundAnalysisId() {
		return woundAnalysisId;
	}
	public void setWoundAnalysisId(Integer woundAnalysisId) {
		this.woundAnalysisId = woundAnalysisId;
	}
	public Integer getWoundEvaluationId() {
		return woundEvaluationId;
	}
	public void setWoundEvaluationId(Integer woundEvaluationId) {
		this.woundEvaluationId = woundEvaluationId;
	}
	public Boolean getUseFlash() {
		return useFlash;
	}
	public void setUseFlash(Boolean useFlash) {
		this.useFlash = useFlash;
	}
	public Integer getConfidence() {
		return confidence;
	}
	public void setConfidence(Integer confidence) {
		this.confidence = confidence;
	}
	/**
	 * @return the measurements
	 */
	public WoundAnalysisMeasurement getMeasurements() {
		return measurements;
	}
	/**
	 * @param measurements the measurements to set
	 */
	public void setMeasurements(WoundAnalysisMeasurement measurements) {
		this.measurements = measurements;
	}
	/**
	 * @return the coordinates
	 */
	public WoundAnalysisCoordinate getCoordinates() {
		return coordinates;
	}
	/**
	 * @param coordinates the coordinates to set
	 */
	public void setCoordinates(WoundAnalysisCoordinate coordinates) {
		this.coordinates = coordinates;
	}
	public List<WoundTunnel> getTunnels() {
		return tunnels;
	}
	public void setTunnels(List<WoundTunnel> tunnels) {
		this.tunnels = tunnels;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public BigDecimal getDepth() {
		return depth;
	}
	public void setDepth(BigDecimal depth) {
		this.depth = depth;
	}
	public boolean isNoDot() {
		return noDot;
	}
	public void setNoDot(boolean noDot) {
		this.noDot = noDot;
	}
	public boolean isNoWound() {
		return noWound;
	}
	public void setNoWound(boolean noWound) {
		this.noWound = noWound;
	}
	public boolean isExceedsMaxAngle() {
		return exceedsMaxAngle;
	}
	public void setExceedsMaxAngle(boolean exceedsMaxAngle) {
		this.exceedsMaxAngle = exceedsMaxAngle;
	}
	public BigDecimal getDepthDelta() {
		return depthDelta;
	}
	public void setDepthDelta(BigDecimal depthDelta) {
		this.depthDelta = depthDelta;
	}
}
