package com.ta.mwd.model;

/**
 * The enum Device size.
 */
public enum DeviceSize {
    /**
     * Small device size.
     */
    SMALL,
    /**
     * Medium device size.
     */
    MEDIUM,
    /**
     * Large device size.
     */
    LARGE,
    /**
     * Xlarge device size.
     */
    XLARGE}
