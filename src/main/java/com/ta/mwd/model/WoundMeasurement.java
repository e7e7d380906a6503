/*
 * Stores two line segments, a minor and a major axis, each as two endpoints (x1, y1) and (x2, y2),
 * plus a length for each axis. All ten fields are BigDecimal with plain getters and setters.
 * Nothing computes a length from its endpoints, so lengths and coordinates agree only if the
 * caller keeps them so.
 */
package com.ta.mwd.model;

import java.math.BigDecimal;

public class WoundMeasurement {
    private BigDecimal minorX1;
    private BigDecimal minorY1;
    private BigDecimal minorX2;
    private BigDecimal minorY2;
    private BigDecimal majorX1;
    private BigDecimal majorY1;
    private BigDecimal majorX2;
    private BigDecimal majorY2;
    /**
     * For endpoints (0, 0) and (3, 4) the Euclidean distance would be 5, but minorAxisLength holds
     * whatever was set, and it may be null even when all four coordinates are set.
     */
    private BigDecimal minorAxisLength;
    private BigDecimal majorAxisLength;

    public BigDecimal getMinorX1() {
        return minorX1;
    }

    public void setMinorX1(BigDecimal minorX1) {
        this.minorX1 = minorX1;
    }

    public BigDecimal getMinorY1() {
        return minorY1;
    }

    public void setMinorY1(BigDecimal minorY1) {
        this.minorY1 = minorY1;
    }

    public BigDecimal getMinorX2() {
        return minorX2;
    }

    public void setMinorX2(BigDecimal minorX2) {
        this.minorX2 = minorX2;
    }

    public BigDecimal getMinorY2() {
        return minorY2;
    }

    public void setMinorY2(BigDecimal minorY2) {
        this.minorY2 = minorY2;
    }

    public BigDecimal getMajorX1() {
        return majorX1;
    }

    public void setMajorX1(BigDecimal majorX1) {
        this.majorX1 = majorX1;
    }

    public BigDecimal getMajorY1() {
        return majorY1;
    }

    public void setMajorY1(BigDecimal majorY1) {
        this.majorY1 = majorY1;
    }

    public BigDecimal getMajorX2() {
        return majorX2;
    }

    public void setMajorX2(BigDecimal majorX2) {
        this.majorX2 = majorX2;
    }

    public BigDecimal getMajorY2() {
        return majorY2;
    }

    public void setMajorY2(BigDecimal majorY2) {
        this.majorY2 = majorY2;
    }

    public BigDecimal getMinorAxisLength() {
        return minorAxisLength;
    }

    public void setMinorAxisLength(BigDecimal minorAxisLength) {
        this.minorAxisLength = minorAxisLength;
    }

    public BigDecimal getMajorAxisLength() {
        return majorAxisLength;
    }

    public void setMajorAxisLength(BigDecimal majorAxisLength) {
        this.majorAxisLength = majorAxisLength;
    }
}
