/*
 * Custom image view that sizes itself from a caller-set proxy width and height and paints one
 * bitmap at an offset scaled by its measured size. Callers set proxyWidth and proxyHeight before
 * layout so onMeasure has a preferred size, and set targetBitmap, siteX and siteY before drawing.
 * The setters only store values and do not request a new layout or redraw.
 */
package com.ta.mwd.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ModelImageView extends AppCompatImageView {

    /**
     * Preferred width in pixels: used as-is when the parent sets no limit, and capped by the
     * parent's size under AT_MOST; left at zero, the view is zero wide unless the parent forces an
     * exact width.
     */
    private int proxyWidth;
    private int proxyHeight;
    private Bitmap targetBitmap;
    private float siteX;
    private float siteY;

    public ModelImageView(Context context) {
        super(context);
    }

    public ModelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModelImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getProxyWidth() {
        return proxyWidth;
    }

    public void setProxyWidth(int proxyWidth) {
        this.proxyWidth = proxyWidth;
    }

    public int getProxyHeight() {
        return proxyHeight;
    }

    public void setProxyHeight(int proxyHeight) {
        this.proxyHeight = proxyHeight;
    }

    /**
     * Does not call super.onDraw, so the ImageView's own drawable is not painted; only
     * targetBitmap is drawn, with its top-left corner at siteX and siteY times the measured size,
     * truncated to whole pixels, e.g. siteX 0.25 on a 400-pixel width gives x = 100.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(targetBitmap, (int) (siteX * getMeasuredWidth()), (int) (siteY * getMeasuredHeight()), null);
    }

    @Override
    protected void onMeasure(int wMS, int hMS) {
        // Example for width: proxyWidth 500 with AT_MOST 300 gives 300, with UNSPECIFIED gives
        // 500, and with EXACTLY 300 gives 300 whatever the proxy is.
        int wV = this.proxyWidth;
        int hV = this.proxyHeight;

        int wMode = MeasureSpec.getMode(wMS);
        int wSize = MeasureSpec.getSize(wMS);

        int hMode = MeasureSpec.getMode(hMS);
        int hSize = MeasureSpec.getSize(hMS);

        int w;
        int h;

        //Width
        if (wMode == MeasureSpec.EXACTLY) {
            //Must be this size
            w = wSize;
        } else if (wMode == MeasureSpec.AT_MOST) {
            // Must be as big as content wants, but cannot exceed wSize
            w = Math.min(wV, wSize);
        } else {
            //Be whatever you want
            w = wV;
        }

        //Height
        if (hMode == MeasureSpec.EXACTLY) {
            //Must be this size
            h =  hSize;
        } else if (hMode == MeasureSpec.AT_MOST) {
            // Must be as big as content wants, but cannot exceed hSize
            h = Math.min(hV, hSize);
        } else {
            //Be whatever you want
            h = hV;
        }

        //MUST CALL THIS
        setMeasuredDimension(w, h);
    }

    public Bitmap getTargetBitmap() {
        return targetBitmap;
    }

    public void setTargetBitmap(Bitmap targetBitmap) {
        this.targetBitmap = targetBitmap;
    }

    public float getSiteX() {
        return siteX;
    }

    public void setSiteX(float siteX) {
        this.siteX = siteX;
    }

    public float getSiteY() {
        return siteY;
    }

    public void setSiteY(float siteY) {
        this.siteY = siteY;
    }


}
