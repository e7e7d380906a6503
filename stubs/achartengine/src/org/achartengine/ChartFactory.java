// Stand-in for the achartengine charting library, written for this app: only the members the app
// calls.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Builds chart views.
 */
public class ChartFactory {

    private ChartFactory() {
    }

    /**
     * Returns a view drawing the series as a pie, one slice per value in the colour of the
     * renderer's series renderer at the same index.
     */
    public static View getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        return new PieChartView(context, dataset, renderer);
    }
}
