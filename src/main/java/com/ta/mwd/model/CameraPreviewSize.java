package com.ta.mwd.model;

/**
 * The type Camera preview size.
 */
public class CameraPreviewSize extends BaseCameraSize {
}
