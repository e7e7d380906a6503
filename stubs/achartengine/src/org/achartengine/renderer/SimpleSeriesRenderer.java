// Stand-in for the achartengine charting library, written for this app: only the members the app
// calls.
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * Drawing settings for one series value (one pie slice).
 */
public class SimpleSeriesRenderer {

    private int color = Color.BLUE;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
