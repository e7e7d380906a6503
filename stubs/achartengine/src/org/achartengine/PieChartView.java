// Stand-in for the achartengine charting library, written for this app: only the members the app
// calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Draws a pie chart: the title on top, one arc per value sized by its share of the total, the
 * value labels outside the slices and, when asked for, a legend below.
 */
class PieChartView extends View {

    private final CategorySeries dataset;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    PieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float width = right - left;

        String title = renderer.getChartTitle();
        if (title != null && title.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getLabelsColor());
            paint.setTextSize(renderer.getChartTitleTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            top += renderer.getChartTitleTextSize();
            canvas.drawText(title, left + width / 2, top, paint);
            top += renderer.getChartTitleTextSize() / 2;
        }

        int count = dataset.getItemCount();
        if (renderer.isShowLegend()) {
            bottom -= (renderer.getLegendTextSize() * 1.5f) * count;
        }

        double total = 0;
        for (int i = 0; i < count; i++) {
            total += dataset.getValue(i);
        }

        // Room is left around the pie for the labels drawn outside it.
        float labelRoom = renderer.isShowLabels() ? renderer.getLabelsTextSize() * 2 : 0;
        float radius = Math.min(width, bottom - top) / 2 - labelRoom;
        float cx = left + width / 2;
        float cy = (top + bottom) / 2;
        if (radius > 0 && total > 0) {
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // Slices start at the top and run clockwise.
            float angle = -90;
            for (int i = 0; i < count; i++) {
                float sweep = (float) (dataset.getValue(i) / total * 360);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(colorAt(i));
                canvas.drawArc(oval, angle, sweep, true, paint);
                if (renderer.isShowLabels()) {
                    double mid = Math.toRadians(angle + sweep / 2);
                    float edgeX = cx + (float) Math.cos(mid) * radius;
                    float edgeY = cy + (float) Math.sin(mid) * radius;
                    float textX = cx + (float) Math.cos(mid) * (radius + labelRoom / 2);
                    float textY = cy + (float) Math.sin(mid) * (radius + labelRoom / 2);
                    paint.setColor(renderer.getLabelsColor());
                    paint.setTextSize(renderer.getLabelsTextSize());
                    canvas.drawLine(edgeX, edgeY, textX, textY, paint);
                    paint.setTextAlign(Math.cos(mid) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawText(dataset.getCategory(i), textX, textY + renderer.getLabelsTextSize() / 3, paint);
                }
                angle += sweep;
            }
        }

        if (renderer.isShowLegend()) {
            float size = renderer.getLegendTextSize();
            float y = bottom;
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < count; i++) {
                y += size * 1.5f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(colorAt(i));
                canvas.drawRect(left, y - size, left + size, y, paint);
                paint.setColor(renderer.getLabelsColor());
                canvas.drawText(dataset.getCategory(i), left + size * 1.5f, y, paint);
            }
        }
    }

    /** The colour of the series renderer at the index; values without one are drawn grey. */
    private int colorAt(int index) {
        // A value with no series renderer at its index is drawn grey here, whereas achartengine's
        // PieChart asks the renderer for that index directly and fails with an index error.
        if (index < renderer.getSeriesRendererCount()) {
            return renderer.getSeriesRendererAt(index).getColor();
        }
        return Color.GRAY;
    }
}
