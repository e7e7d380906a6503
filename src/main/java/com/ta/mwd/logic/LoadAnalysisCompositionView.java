/*
 * Fills a tissue composition table and a pie chart from the current and prior wound analyses held
 * by MwcApplication. load reads the black, red, yellow, other and total areas of both analyses. It
 * writes each area, its change from the prior analysis and its share of the total into a six-row,
 * four-column table, and stores the four shares in fields. drawChart then reads those fields,
 * along with the label size and text colour that load sets earlier, so it depends on load having
 * run; load calls it as its last step. Missing values show as "--" throughout.
 */
package com.ta.mwd.logic;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ta.mwd.R;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.WoundAnalysis;
import com.ta.mwd.model.WoundAnalysisMeasurement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Extends ContextWrapper so that getBaseContext returns the Context passed to the constructor,
 * which is used for the display metrics and for building the chart view.
 */
public class LoadAnalysisCompositionView extends ContextWrapper {

    private static final String TAG = "MWC";

    private View view;

    /**
     * Shares of the total area as percentages with scale 4, set by load and read by drawChart.
     * Each is null when its area or the total is missing, or when the total is zero.
     */
    private BigDecimal percentBlackComp;
    private BigDecimal percentRedComp;
    private BigDecimal percentOtherComp;
    private BigDecimal percentYellowComp;

    /**
     * Default colour of the first header cell, captured in load and reused for the pie chart's
     * labels so they match the table text.
     */
    private int defaultTextColor;

    /**
     * Size in pixels for the chart's labels, legend and title: 14 sp converted with the display
     * metrics, so a scaled density of 2.0 gives 28 px.
     */
    private float chartLabelTextSize;

    public LoadAnalysisCompositionView(Context base) {
        super(base);
    }

    public void load(View view) {
        chartLabelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getBaseContext().getResources().getDisplayMetrics());

        // Either analysis may be null. The null checks below then leave the matching values null,
        // and those cells show "--" instead of throwing.
        WoundAnalysis woundAnalysis = MwcApplication.get().getWoundAnalysis();
        WoundAnalysis priorWoundAnalysis = MwcApplication.get().getPriorWoundAnalysis();

        WoundAnalysisMeasurement measurements = null;
        if (woundAnalysis != null) {
            measurements = woundAnalysis.getMeasurements();
        }

        WoundAnalysisMeasurement priorMeasurements = null;
        if (priorWoundAnalysis != null) {
            priorMeasurements = priorWoundAnalysis.getMeasurements();
        }

        // All ten areas start null, so a missing analysis or missing measurements leave them null
        // for formatNumberString and calculateDelta to turn into "--".
        BigDecimal blackArea = null;
        BigDecimal redArea = null;
        BigDecimal yellowArea = null;
        BigDecimal otherArea = null;
        BigDecimal totalArea = null;

        if (measurements != null) {
            blackArea = measurements.getBlackArea();
            redArea = measurements.getRedArea();
            yellowArea = measurements.getYellowArea();
            otherArea = measurements.getOtherArea();
            totalArea = measurements.getTotalArea();
        }

        BigDecimal priorBlackArea = null;
        BigDecimal priorRedArea = null;
        BigDecimal priorYellowArea = null;
        BigDecimal priorOtherArea = null;
        BigDecimal priorTotalArea = null;

        if (priorMeasurements != null) {
            priorBlackArea = priorMeasurements.getBlackArea();
            priorRedArea = priorMeasurements.getRedArea();
            priorYellowArea = priorMeasurements.getYellowArea();
            priorOtherArea = priorMeasurements.getOtherArea();
            priorTotalArea = priorMeasurements.getTotalArea();
        }

        // The table and the pie chart layout are both looked up in the view passed to this call,
        // not in a stored field.
        TableLayout analysisTable = view.findViewById(R.id.analysis_composition_table);

        // Row 1
        TextView c_r1c1 = analysisTable.findViewById(R.id.c_r1c1);
        c_r1c1.setText("Tissue Type");

        TextView c_r1c2 = analysisTable.findViewById(R.id.c_r1c2);
        c_r1c2.setText("Area (cm2)");

        TextView c_r1c3 = analysisTable.findViewById(R.id.c_r1c3);
        c_r1c3.setText("Delta");

        TextView c_r1c4 = analysisTable.findViewById(R.id.c_r1c4);
        c_r1c4.setText("% Total");

        // Read from the first header cell after its text is set, for drawChart to use as the chart
        // label colour.
        defaultTextColor = c_r1c1.getTextColors().getDefaultColor();

        // Row 2
        TextView c_r2c1 = analysisTable.findViewById(R.id.c_r2c1);
        TextView c_r2c2 = analysisTable.findViewById(R.id.c_r2c2);
        TextView c_r2c3 = analysisTable.findViewById(R.id.c_r2c3);
        TextView c_r2c4 = analysisTable.findViewById(R.id.c_r2c4);
        // Row 3
        TextView c_r3c1 = analysisTable.findViewById(R.id.c_r3c1);
        TextView c_r3c2 = analysisTable.findViewById(R.id.c_r3c2);
        TextView c_r3c3 = analysisTable.findViewById(R.id.c_r3c3);
        TextView c_r3c4 = analysisTable.findViewById(R.id.c_r3c4);
        // Row 4
        TextView c_r4c1 = analysisTable.findViewById(R.id.c_r4c1);
        TextView c_r4c2 = analysisTable.findViewById(R.id.c_r4c2);
        TextView c_r4c3 = analysisTable.findViewById(R.id.c_r4c3);
        TextView c_r4c4 = analysisTable.findViewById(R.id.c_r4c4);
        // Row 5
        TextView c_r5c1 = analysisTable.findViewById(R.id.c_r5c1);
        TextView c_r5c2 = analysisTable.findViewById(R.id.c_r5c2);
        TextView c_r5c3 = analysisTable.findViewById(R.id.c_r5c3);
        TextView c_r5c4 = analysisTable.findViewById(R.id.c_r5c4);
        // Row 6
        TextView c_r6c1 = analysisTable.findViewById(R.id.c_r6c1);
        TextView c_r6c2 = analysisTable.findViewById(R.id.c_r6c2);
        TextView c_r6c3 = analysisTable.findViewById(R.id.c_r6c3);
        TextView c_r6c4 = analysisTable.findViewById(R.id.c_r6c4);

        c_r2c1.setText("Black");
        c_r3c1.setText("Red");
        c_r4c1.setText("Yellow");
        c_r5c1.setText("Other");
        c_r6c1.setText("Total");

        c_r2c2.setText(formatNumberString(blackArea));
        c_r3c2.setText(formatNumberString(redArea));
        c_r4c2.setText(formatNumberString(yellowArea));
        c_r5c2.setText(formatNumberString(otherArea));
        c_r6c2.setText(formatNumberString(totalArea));

        // Only the Red row passes true for decrIsBetter, and that swaps its colours: a fall there
        // shows Color.RED and a rise #229954. In the other rows a fall shows Color.GREEN and a
        // rise Color.RED.
        formatDeltaString(calculateDelta(blackArea, priorBlackArea), c_r2c3, false);
        formatDeltaString(calculateDelta(redArea, priorRedArea), c_r3c3, true);
        formatDeltaString(calculateDelta(yellowArea, priorYellowArea), c_r4c3, false);
        formatDeltaString(calculateDelta(otherArea, priorOtherArea), c_r5c3, false);
        formatDeltaString(calculateDelta(totalArea, priorTotalArea), c_r6c3, false);

        // Stored in fields rather than locals because drawChart reads them. The Total row's % cell
        // is not set here.
        percentBlackComp = calculatePercentComp(blackArea, totalArea);
        percentRedComp = calculatePercentComp(redArea, totalArea);
        percentYellowComp = calculatePercentComp(yellowArea, totalArea);
        percentOtherComp = calculatePercentComp(otherArea, totalArea);

        c_r2c4.setText(formatNumberString(percentBlackComp));
        c_r3c4.setText(formatNumberString(percentRedComp));
        c_r4c4.setText(formatNumberString(percentYellowComp));
        c_r5c4.setText(formatNumberString(percentOtherComp));

        FrameLayout pieChartLayout = view.findViewById(R.id.pie_chart_layout);

        // Has to stay after the four shares are computed, because drawChart reads the fields. On a
        // new instance the shares would still be null, become zeros, and no slices would be drawn.
        drawChart(pieChartLayout, woundAnalysis);
    }

    /**
     * Returns current minus prior rounded with ROUND_UP, which rounds away from zero, so 2.341 -
     * 1.000 gives 1.35 and -1.341 gives -1.35. A null on either side, or a prior equal to zero
     * under compareTo (so 0.00 counts), gives null and the cell shows "--".
     */
    private BigDecimal calculateDelta(BigDecimal currentAreaVal, BigDecimal priorAreaVal) {
        if (currentAreaVal == null || priorAreaVal == null || priorAreaVal.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        } else {
            return currentAreaVal.subtract(priorAreaVal).setScale(2, BigDecimal.ROUND_UP);
        }
    }

    /**
     * Returns null when either value is missing or the total is zero. The quotient is rounded
     * half-up to four places. For example, 1.8 / 12.3 gives 0.1463, then 14.6300, shown as 14.63.
     */
    private BigDecimal calculatePercentComp(BigDecimal areaVal, BigDecimal totalAreaVal) {
        if (areaVal == null || totalAreaVal == null || totalAreaVal.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        } else {
            return areaVal.divide(totalAreaVal, 4, BigDecimal.ROUND_HALF_UP)
                    .setScale(4, BigDecimal.ROUND_HALF_UP)
                    .multiply(new BigDecimal(100));
        }
    }

    /**
     * Rounds half-up to two places, so 14.6300 shows as 14.63 and 0.125 as 0.13. A null gives
     * "--".
     */
    private String formatNumberString(BigDecimal number) {
        String formattedNumberString;
        if (number != null) {
            formattedNumberString = String.valueOf(number.setScale(2, BigDecimal.ROUND_HALF_UP));
        } else {
            formattedNumberString = "--";
        }

        return formattedNumberString;
    }

    /**
     * Negative values and zero are shown as they are and positive ones get a "+" prefix; the
     * colour depends on the sign and on decrIsBetter, and zero gets none.
     */
    private void formatDeltaString(BigDecimal value, TextView textView, boolean decrIsBetter) {
        // A zero delta sets no colour, so the cell keeps whatever colour it already had.
        if (value != null) {
            String formattedDeltaString = String.valueOf(value);
            textView.setText(formattedDeltaString);
            if (value.compareTo(BigDecimal.ZERO) < 0) {
                if (Boolean.TRUE.equals(decrIsBetter)) {
                    // Red
                    textView.setTextColor(Color.RED);
                } else {
                    // Green
                    textView.setTextColor(Color.GREEN);
                }
            }
            if (value.compareTo(BigDecimal.ZERO) > 0) {
                textView.setText("+" + formattedDeltaString);
                if (Boolean.TRUE.equals(decrIsBetter)) {
                    // Green
                    textView.setTextColor(Color.parseColor("#229954"));
                } else {
                    // Red
                    textView.setTextColor(Color.RED);
                }
            }
        } else {
            textView.setText("--");
        }
    }

    /**
     * Builds slices only from positive shares. A null share counts as 0 and is dropped along with
     * zeros, so shares of 60, 40, 0 and null draw only the black and red slices.
     */
    public void drawChart(FrameLayout pieChartLayout, WoundAnalysis woundAnalysis) {
        double[] values = new double[] {percentBlackComp == null ? 0 : percentBlackComp.doubleValue(),
                percentRedComp == null ? 0 : percentRedComp.doubleValue(),
                percentYellowComp == null ? 0 : percentYellowComp.doubleValue(),
                percentOtherComp == null ? 0 : percentOtherComp.doubleValue() };

        List<String> labelsList = new ArrayList();
        List<Double> valuesList = new ArrayList();
        List<Integer> colorsList = new ArrayList();

        // Slice labels are the share numbers themselves as doubles, so a share of 14.63 is
        // labelled "14.63". Tissue names do not appear because the legend is turned off below.
        String[] labels = new String[] {String.valueOf(values[0]),
                                        String.valueOf(values[1]),
                                        String.valueOf(values[2]),
                                        String.valueOf(values[3])};

        // Colours follow the order black, red, yellow, other, so the Other slice is drawn in
        // Color.GREEN.
        int[] colors = new int[] {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN};

        // Filtering the three parallel lists in one pass keeps each label, value and colour at the
        // same index once skipped entries are gone.
        for (int i = 0; i < 4; i++) {
            if (values[i] > 0) {
                labelsList.add(labels[i]);
                valuesList.add(values[i]);
                colorsList.add(colors[i]);
            }
        }

        String[] labelsArray = new String[labelsList.size()];
        Double[] valuesArray = new Double[labelsList.size()];
        Integer[] colorsArray = new Integer[labelsList.size()];

        labels = labelsList.toArray(labelsArray);
        Double[] chartValues = valuesList.toArray(valuesArray);
        Integer[] chartColors = colorsList.toArray(colorsArray);

        CategorySeries series = new CategorySeries("Tissue Types");
        for (int i = 0; i < chartValues.length; i++) {
            series.add(labels[i], chartValues[i]);
        }

        DefaultRenderer renderer = new DefaultRenderer();

        // One series renderer is added per slice in slice order, so the i-th colour pairs with the
        // i-th series entry. The text size calls repeat on each pass with the same value.
        for (int i = 0; i < chartValues.length; i++) {
            SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();
            seriesRenderer.setColor(chartColors[i]);
            renderer.setLabelsTextSize(chartLabelTextSize);
            renderer.setLegendTextSize(chartLabelTextSize);
            renderer.addSeriesRenderer(seriesRenderer);
        }

        renderer.setChartTitle("% Composition");
        renderer.setChartTitleTextSize(chartLabelTextSize);
        renderer.setZoomButtonsVisible(false);
        renderer.setShowLegend(false);
        renderer.setLabelsColor(defaultTextColor);
        renderer.setZoomEnabled(false);
        renderer.setPanEnabled(false);

        View chart = ChartFactory.getPieChartView(getBaseContext(), series, renderer);
        // addView appends without removing earlier children, so each call adds another chart to
        // the layout.
        pieChartLayout.addView(chart);
    }
}
