package com.ta.mwd.model;

import java.util.List;

/**
 * A tunnel or undermining drawn over the wound image, before it is sent. which is
 * "tunnel" or "undermine". Coordinates are in the view's pixels; the view size is kept so they can be
 * scaled to the image.
 */
public class TunnelUndermineIntermed {
    private String which;
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private List<UnderminingCoords> underminingCoords;
    private float viewWidth;
    private float viewHeight;

    public String getWhich() {
        return which;
    }

    public void setWhich(String which) {
        this.which = which;
    }

    public float getStartX() {
        return startX;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public float getStartY() {
        return startY;
    }

    public void setStartY(float startY) {
        this.startY = startY;
    }

    public float getEndX() {
        return endX;
    }

    public void setEndX(float endX) {
        this.endX = endX;
    }

    public float getEndY() {
        return endY;
    }

    public void setEndY(float endY) {
        this.endY = endY;
    }

    public List<UnderminingCoords> getUnderminingCoords() {
        return underminingCoords;
    }

    public void setUnderminingCoords(List<UnderminingCoords> underminingCoords) {
        this.underminingCoords = underminingCoords;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(float viewWidth) {
        this.viewWidth = viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(float viewHeight) {
        this.viewHeight = viewHeight;
    }
}
