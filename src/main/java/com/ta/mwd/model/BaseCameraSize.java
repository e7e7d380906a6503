package com.ta.mwd.model;

import android.hardware.Camera;

/**
 * Orders sizes for sorting by picture height.
 */
public class BaseCameraSize implements Comparable<BaseCameraSize> {

    private double aspectRatio;

    private Camera.Size size;

    /**
     * Gets aspect ratio.
     *
     * @return the aspect ratio
     */
    public double getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Sets aspect ratio.
     *
     * @param aspectRatio the aspect ratio
     */
    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Gets size.
     *
     * @return the size
     */
    public Camera.Size getSize() {
        return size;
    }

    /**
     * Sets size.
     *
     * @param size the size
     */
    public void setSize(Camera.Size size) {
        this.size = size;
    }

    @Override
    public int compareTo(BaseCameraSize other) {
        // Compares height only, so sizes of equal height compare as 0 whatever their width or
        // aspect ratio. Both sizes must be set, or this throws NullPointerException.
        return Integer.valueOf(this.getSize().height).compareTo(Integer.valueOf(other.getSize().height));
    }
}
