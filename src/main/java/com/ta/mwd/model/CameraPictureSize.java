package com.ta.mwd.model;

/**
 * The type Camera picture size.
 */
public class CameraPictureSize extends BaseCameraSize {
}
