/*
 * Groups six coordinate sets by category: black, red, yellow, other, total and dot. Each set is a
 * list of lists of BigDecimal arrays, and the class only stores and returns the references it is
 * given.
 */
package com.ta.mwd.model;

import java.math.BigDecimal;
import java.util.List;

public class WoundAnalysisCoordinate {

	/**
	 * Each inner list is a sequence of BigDecimal arrays. Array length and point order are not
	 * enforced here, so writers and readers must agree on them.
	 */
	private List<List<BigDecimal[]>> blackCoords;
	private List<List<BigDecimal[]>> redCoords;
	private List<List<BigDecimal[]>> yellowCoords;
	private List<List<BigDecimal[]>> otherCoords;
	private List<List<BigDecimal[]>> totalCoords;
	/**
	 * Dot coordinates use the same nested shape as the colour categories above.
	 */
	private List<List<BigDecimal[]>> dotCoords;
	
	public List<List<BigDecimal[]>> getBlackCoords() {
		return blackCoords;
	}
	public void setBlackCoords(List<List<BigDecimal[]>> blackCoords) {
		this.blackCoords = blackCoords;
	}
	public List<List<BigDecimal[]>> getRedCoords() {
		return redCoords;
	}
	public void setRedCoords(List<List<BigDecimal[]>> redCoords) {
		this.redCoords = redCoords;
	}
	public List<List<BigDecimal[]>> getYellowCoords() {
		return yellowCoords;
	}
	public void setYellowCoords(List<List<BigDecimal[]>> yellowCoords) {
		this.yellowCoords = yellowCoords;
	}
	public List<List<BigDecimal[]>> getOtherCoords() {
		return otherCoords;
	}
	public void setOtherCoords(List<List<BigDecimal[]>> otherCoords) {
		this.otherCoords = otherCoords;
	}
	public List<List<BigDecimal[]>> getTotalCoords() {
		return totalCoords;
	}
	public void setTotalCoords(List<List<BigDecimal[]>> totalCoords) {
		this.totalCoords = totalCoords;
	}
	public List<List<BigDecimal[]>> getDotCoords() {
		return dotCoords;
	}
	public void setDotCoords(List<List<BigDecimal[]>> dotCoords) {
		this.dotCoords = dotCoords;
	}
	
	
	
}
