package com.ta.mwd.model;

/**
 * Declaration order fixes ordinal() and values(); reordering changes both.
 */
public enum ImageTypeEnum {
    /**
     * Flash image type enum.
     */
    FLASH,
    /**
     * Noflash image type enum.
     */
    NOFLASH,
    /**
     * Analysis image type enum.
     */
    ANALYSIS
}
