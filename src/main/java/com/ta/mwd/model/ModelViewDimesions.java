package com.ta.mwd.model;

/**
 * Dimensions of the body model view. Created by PlaceTargetActivity and not read.
 */
public class ModelViewDimesions {
}
