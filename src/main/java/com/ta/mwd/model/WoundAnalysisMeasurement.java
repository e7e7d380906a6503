/*
 * Mutable holder for one set of analysis figures: eight BigDecimal values plus three
 * WoundMeasurement objects, used as maxLength, ellipse and compass. Every field has a getter and a
 * setter that only store or return the reference, so fields stay null until set and nothing is
 * validated, computed or copied.
 */
package com.ta.mwd.model;

import java.math.BigDecimal;

public class WoundAnalysisMeasurement {
    /**
     * No unit or scale is fixed here, and BigDecimal keeps whatever scale the caller supplies, so
     * 1.50 and 1.5 are unequal by equals but equal by compareTo.
     */
    private BigDecimal dotDiameter;
    private BigDecimal totalArea;
    private BigDecimal perimeterLength;
    /**
     * The three axis-based results share the WoundMeasurement type, so each keeps its own
     * endpoints and lengths. Each setter stores the very object passed in, so later changes to
     * that object show through the getter.
     */
    private WoundMeasurement maxLength;
    private WoundMeasurement ellipse;
    private WoundMeasurement compass;
    /**
     * The four colour-named areas are stored independently of totalArea and woundBoundArea, and
     * nothing here checks that they add up to either one.
     */
    private BigDecimal yellowArea;
    private BigDecimal otherArea;
    private BigDecimal redArea;
    private BigDecimal blackArea;
    private BigDecimal woundBoundArea;

    public BigDecimal getPerimeterLength() {
        return perimeterLength;
    }

    public void setPerimeterLength(BigDecimal perimeterLength) {
        this.perimeterLength = perimeterLength;
    }

    public BigDecimal getYellowArea() {
        return yellowArea;
    }

    public void setYellowArea(BigDecimal yellowArea) {
        this.yellowArea = yellowArea;
    }

    public BigDecimal getDotDiameter() {
        return dotDiameter;
    }

    public void setDotDiameter(BigDecimal dotDiameter) {
        this.dotDiameter = dotDiameter;
    }

    public BigDecimal getOtherArea() {
        return otherArea;
    }

    public void setOtherArea(BigDecimal otherArea) {
        this.otherArea = otherArea;
    }

    public BigDecimal getRedArea() {
        return redArea;
    }

    public void setRedArea(BigDecimal redArea) {
        this.redArea = redArea;
    }

    public BigDecimal getBlackArea() {
        return blackArea;
    }

    public void setBlackArea(BigDecimal blackArea) {
        this.blackArea = blackArea;
    }

    public BigDecimal getTotalArea() {
        return totalArea;
    }

    public void setTotalArea(BigDecimal totalArea) {
        this.totalArea = totalArea;
    }

    public BigDecimal getWoundBoundArea() {
        return woundBoundArea;
    }

    public void setWoundBoundArea(BigDecimal woundBoundArea) {
        this.woundBoundArea = woundBoundArea;
    }

    public WoundMeasurement getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(WoundMeasurement maxLength) {
        this.maxLength = maxLength;
    }

    public WoundMeasurement getEllipse() {
        return ellipse;
    }

    public void setEllipse(WoundMeasurement ellipse) {
        this.ellipse = ellipse;
    }

    public WoundMeasurement getCompass() {
        return compass;
    }

    public void setCompass(WoundMeasurement compass) {
        this.compass = compass;
    }
}
