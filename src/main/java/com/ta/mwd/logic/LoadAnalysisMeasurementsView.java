/*
 * Fills a wound measurements table with length, width, area, depth and perimeter for the current
 * analysis, each with its change and percent change from the prior analysis, both analyses taken
 * from MwcApplication. load first checks the analysis flags: when the dot exceeds the maximum
 * angle, or no wound or no dot is found, it shows a message and does not make the table visible.
 * The measurement_strategy setting then picks which WoundMeasurement supplies length and width:
 * ellipse, maxLength or, by default, compass. The cells are filled in every case, with "--" for
 * any missing value.
 */
package com.ta.mwd.logic;

import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ta.mwd.R;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.Setting;
import com.ta.mwd.model.WoundAnalysis;
import com.ta.mwd.model.WoundAnalysisMeasurement;
import com.ta.mwd.model.WoundMeasurement;

import java.math.BigDecimal;
import java.util.Map;

public class LoadAnalysisMeasurementsView {
    private static final String TAG = "MWC";

    private final View view;

    private FragmentManager fragmentManager;

    /**
     * Assigned only when the setting exists, so a value from an earlier load stays in place if the
     * setting is later absent.
     */
    private String measurementStrategy;

    public LoadAnalysisMeasurementsView(View view) {
        this.view = view;
    }

    public void load() {
        WoundAnalysis woundAnalysis = MwcApplication.get().getWoundAnalysis();
        WoundAnalysis priorWoundAnalysis = MwcApplication.get().getPriorWoundAnalysis();

        WoundAnalysisMeasurement measurements = null;
        // Stays false when there is no current analysis, so the table is made visible only for an
        // analysis with none of the three flags set.
        boolean showData = false;

        if (woundAnalysis != null) {
            measurements = woundAnalysis.getMeasurements();
            boolean isNoDot = woundAnalysis.isNoDot();
            boolean isNoWound = woundAnalysis.isNoWound();
            boolean isExceedsMaxAngle = woundAnalysis.isExceedsMaxAngle();

            if (isNoDot || isNoWound || isExceedsMaxAngle) {
                String noDotNoWoundMessage = null;

                // When several flags are set, exceeding the maximum angle takes precedence over no
                // wound, and no wound over no dot.
                if (isExceedsMaxAngle) {
                    noDotNoWoundMessage = "Analysis could not complete. Dot EXCEEDS MAX ANGLE.";
                } else if (isNoWound) {
                    noDotNoWoundMessage = "Analysis completed with NO WOUND found.";
                } else if (isNoDot) {
                    noDotNoWoundMessage = "Analysis completed with NO DOT found.";
                }

                TextView noDotNoWoundTextView = view.findViewById(R.id.nono);
                SpannableString noDotNoWoundSpanString = new SpannableString(noDotNoWoundMessage);

                // Highlight the upper-case part of the message
                int spanStart = 0;
                // These offsets are tied to the exact message text. In the angle message "EXCEEDS"
                // starts at index 33 and the span ends at 50, before the final period. In both
                // "completed with" messages "NO" starts at 24; NO WOUND ends at 32 and NO DOT at
                // 30. Changing a message means recounting these offsets.
                if (isExceedsMaxAngle) {
                    spanStart = 33;
                } else if (isNoDot || isNoWound) {
                    spanStart = 24;
                }

                int spanEnd = 0;
                if (isExceedsMaxAngle) {
                    spanEnd = 50;
                } else if (isNoWound) {
                    spanEnd = 32;
                } else if (isNoDot) {
                    spanEnd = 30;
                }

                noDotNoWoundSpanString.setSpan(new ForegroundColorSpan(Color.RED),
                        spanStart, spanEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The bold span covers the whole message, while the red span above covers only the
                // upper-case words.
                noDotNoWoundSpanString.setSpan(new StyleSpan(Typeface.BOLD),
                        0, noDotNoWoundSpanString.length(), 0);
                noDotNoWoundTextView.setText(noDotNoWoundSpanString);
                noDotNoWoundTextView.setVisibility(TextView.VISIBLE);

                showData = false;
            } else {
                showData = true;
            }
        }

        WoundAnalysisMeasurement priorMeasurements = null;
        if (priorWoundAnalysis != null) {
            priorMeasurements = priorWoundAnalysis.getMeasurements();
        }

        Map<String,Setting> settingMap = MwcApplication.get().settingMap;
        // measurementStrategy is overwritten only when the setting is present; the repeated get
        // reads the same entry.
        if (settingMap.get("measurement_strategy") != null) {
            measurementStrategy = settingMap.get("measurement_strategy").getSettingValue();
        }

        BigDecimal woundDepthValue = null;
        BigDecimal priorWoundDepthValue = null;

        if (woundAnalysis != null) {
            // Depth comes from the analysis itself, not from its measurements, so it can show even
            // when the measurements are null.
            woundDepthValue = woundAnalysis.getDepth();
        }

        if (priorWoundAnalysis != null) {
            priorWoundDepthValue = priorWoundAnalysis.getDepth();
        }

        BigDecimal priorShortWound = null;
        BigDecimal priorLongWound = null;
        BigDecimal priorTotalArea = null;
        BigDecimal priorPerimeter = null;

        BigDecimal shortWound = null;
        BigDecimal longWound = null;
        BigDecimal totalArea = null;
        BigDecimal perimeter = null;

        WoundMeasurement compass = null;
        WoundMeasurement priorCompass = null;
        WoundMeasurement ellipse = null;
        WoundMeasurement priorEllipse= null;
        WoundMeasurement maxLength = null;
        WoundMeasurement priorMaxLength = null;

        if (measurements != null) {
            totalArea = measurements.getTotalArea();
            perimeter = measurements.getPerimeterLength();
            compass = measurements.getCompass();
            ellipse = measurements.getEllipse();
            maxLength = measurements.getMaxLength();
        }

        if (priorMeasurements != null) {
            priorTotalArea = priorMeasurements.getTotalArea();
            priorPerimeter = priorMeasurements.getPerimeterLength();
            priorCompass = priorMeasurements.getCompass();
            priorEllipse = priorMeasurements.getEllipse();
            priorMaxLength = priorMeasurements.getMaxLength();
        }

        // In every branch, length is the major axis and width the minor axis of the chosen
        // measurement. Any strategy other than "ellipse" or "maxLength" falls through to compass,
        // and so does a null strategy in the else branch.
        if (measurementStrategy != null) {
            switch (measurementStrategy) {
                case "ellipse":
                    if (ellipse != null) {
                        shortWound = ellipse.getMinorAxisLength();
                        longWound = ellipse.getMajorAxisLength();
                    }

                    if (priorEllipse != null) {
                        priorShortWound = priorEllipse.getMinorAxisLength();
                        priorLongWound = priorEllipse.getMajorAxisLength();
                    }
                    break;
                case "maxLength":
                    if (maxLength != null) {
                        shortWound = maxLength.getMinorAxisLength();
                        longWound = maxLength.getMajorAxisLength();
                    }

                    if (priorMaxLength != null) {
                        priorShortWound = priorMaxLength.getMinorAxisLength();
                        priorLongWound = priorMaxLength.getMajorAxisLength();
                    }
                    break;
                case "compass":
                default:
                    if (compass != null) {
                        shortWound = compass.getMinorAxisLength();
                        longWound = compass.getMajorAxisLength();
                    }

                    if (priorCompass != null) {
                        priorShortWound = priorCompass.getMinorAxisLength();
                        priorLongWound = priorCompass.getMajorAxisLength();
                    }
                    break;
            }
        } else {
            // Default to compass results
            if (compass != null) {
                shortWound = compass.getMinorAxisLength();
                longWound = compass.getMajorAxisLength();
            }

            if (priorCompass != null) {
                priorShortWound = priorCompass.getMinorAxisLength();
                priorLongWound = priorCompass.getMajorAxisLength();
            }
        }

        TableLayout analysisTable = view.findViewById(R.id.analysis_measurements_table);

        // The cells below are filled whatever showData is, so they hold values or "--" even while
        // the table is not made visible.
        if (showData) {
            analysisTable.setVisibility(TableLayout.VISIBLE);
        }

        // Row 1
        TextView m_r1c3 = analysisTable.findViewById(R.id.m_r1c3);
        m_r1c3.setText("Delta");

        TextView m_r1c4 = analysisTable.findViewById(R.id.m_r1c4);
        m_r1c4.setText("% Delta");

        // Row 2 - Length
        TextView m_r2c1 = analysisTable.findViewById(R.id.m_r2c1);
        TextView m_r2c2 = analysisTable.findViewById(R.id.m_r2c2);
        TextView m_r2c3 = analysisTable.findViewById(R.id.m_r2c3);
        TextView m_r2c4 = analysisTable.findViewById(R.id.m_r2c4);
        // Row 3 - Width
        TextView m_r3c1 = analysisTable.findViewById(R.id.m_r3c1);
        TextView m_r3c2 = analysisTable.findViewById(R.id.m_r3c2);
        TextView m_r3c3 = analysisTable.findViewById(R.id.m_r3c3);
        TextView m_r3c4 = analysisTable.findViewById(R.id.m_r3c4);
        // Row 4 - Area
        TextView m_r4c1 = analysisTable.findViewById(R.id.m_r4c1);
        TextView m_r4c2 = analysisTable.findViewById(R.id.m_r4c2);
        TextView m_r4c3 = analysisTable.findViewById(R.id.m_r4c3);
        TextView m_r4c4 = analysisTable.findViewById(R.id.m_r4c4);
        // Row 5 - Depth
        TextView m_r5c1 = analysisTable.findViewById(R.id.m_r5c1);
        TextView m_r5c2 = analysisTable.findViewById(R.id.m_r5c2);
        TextView m_r5c3 = analysisTable.findViewById(R.id.m_r5c3);
        TextView m_r5c4 = analysisTable.findViewById(R.id.m_r5c4);
        // Row 6 - Perimeter
        TextView m_r6c1 = analysisTable.findViewById(R.id.m_r6c1);
        TextView m_r6c2 = analysisTable.findViewById(R.id.m_r6c2);
        TextView m_r6c3 = analysisTable.findViewById(R.id.m_r6c3);
        TextView m_r6c4 = analysisTable.findViewById(R.id.m_r6c4);

        m_r2c1.setText("Length (cm)");
        m_r3c1.setText("Width (cm)");
        m_r4c1.setText("Area (cm2)");
        m_r5c1.setText("Depth (cm)");
        m_r6c1.setText("Perimeter (cm)");

        m_r2c2.setText(formatNumberString(longWound));
        m_r3c2.setText(formatNumberString(shortWound));
        m_r4c2.setText(formatNumberString(totalArea));
        m_r5c2.setText(formatNumberString(woundDepthValue));
        m_r6c2.setText(formatNumberString(perimeter));

        // The absolute delta still shows when the prior is zero, whereas the percent column does
        // not: 2.00 against 0.00 gives +2.00 here and "--" under % Delta.
        formatDeltaString(calculateDelta(longWound, priorLongWound), m_r2c3);
        formatDeltaString(calculateDelta(shortWound, priorShortWound), m_r3c3);
        formatDeltaString(calculateDelta(totalArea, priorTotalArea), m_r4c3);
        formatDeltaString(calculateDelta(woundDepthValue, priorWoundDepthValue), m_r5c3);
        formatDeltaString(calculateDelta(perimeter, priorPerimeter), m_r6c3);

        formatDeltaString(calculatePercentDelta(longWound, priorLongWound), m_r2c4);
        formatDeltaString(calculatePercentDelta(shortWound, priorShortWound), m_r3c4);
        formatDeltaString(calculatePercentDelta(totalArea, priorTotalArea), m_r4c4);
        formatDeltaString(calculatePercentDelta(woundDepthValue, priorWoundDepthValue), m_r5c4);
        formatDeltaString(calculatePercentDelta(perimeter, priorPerimeter), m_r6c4);
    }

    /**
     * Rounds half-up to two places, and a zero prior is allowed, so 1.234 against 0 gives 1.23.
     */
    private BigDecimal calculateDelta(BigDecimal currentValue, BigDecimal priorValue) {
        if (currentValue == null || priorValue == null) {
            return null;
        } else {
            return currentValue.subtract(priorValue).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
    }

    /**
     * Returns null when either value is missing or the prior is zero. The quotient is rounded
     * half-up to four places. For example, 3.00 against 4.00 gives -1.00 / 4.00 = -0.2500, then
     * -25.0000, shown as -25.00.
     */
    private BigDecimal calculatePercentDelta(BigDecimal currentValue, BigDecimal priorValue) {
        if (currentValue == null || priorValue == null || priorValue.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        } else {
            // The result ends at scale 2, so 4.50 against 4.00 gives 0.50 / 4.00 = 0.1250, then
            // 12.5000, then 12.50, which formatDeltaString shows as +12.50.
            return currentValue.subtract(priorValue).divide(priorValue, 4, BigDecimal.ROUND_HALF_UP)
                    .setScale(4, BigDecimal.ROUND_UP).multiply(new BigDecimal("100"))
                    .setScale(2, BigDecimal.ROUND_HALF_UP);
        }
    }

    /**
     * Same two-place half-up rounding as the deltas; a null gives "--".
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
     * Falls are green and rises are red with a "+" prefix, for both absolute and percent deltas.
     * Zero shows its value with neither prefix nor colour.
     */
    private void formatDeltaString(BigDecimal value, TextView textView) {
        // A zero delta sets no colour, so the cell keeps its previous colour.
        if (value != null) {
            String formattedDeltaString = String.valueOf(value);
            textView.setText(formattedDeltaString);
            if (value.compareTo(BigDecimal.ZERO) < 0) {
                // Logs each negative delta at info level under the "MWC" tag.
                Log.i(TAG, "in: " + value);
                // Green
                textView.setTextColor(Color.parseColor("#229954"));
            }
            if (value.compareTo(BigDecimal.ZERO) > 0) {
                textView.setText("+" + formattedDeltaString);
                // Red
                textView.setTextColor(Color.RED);
            }
        } else {
            textView.setText("--");
        }
    }
}
