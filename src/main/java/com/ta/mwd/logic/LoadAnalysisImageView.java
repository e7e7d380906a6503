/*
 * Shows the analysis image and a pending notice. When there is no current analysis or it has no
 * measurements, load sets the no-data text to "Analysis Pending". In either case it shows the
 * image decoded from MwcApplication's base64 string when that string is non-empty.
 */
package com.ta.mwd.logic;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ta.mwd.R;
import com.ta.mwd.application.MwcApplication;

public class LoadAnalysisImageView {
    private static final String TAG = "MWC";

    private final View view;

    public LoadAnalysisImageView(View view) {
        this.view = view;
    }

    public void load() {
        boolean resultsAvailable = false;
        if (MwcApplication.get().getWoundAnalysis() != null
                && MwcApplication.get().getWoundAnalysis().getMeasurements() != null) {
            resultsAvailable = true;
        }

        if (!resultsAvailable) {
            TextView analysisPendingText = view.findViewById(R.id.no_data_text);
            analysisPendingText.setText("Analysis Pending");
        }

        ImageView image = view.findViewById(R.id.analysis_image);
        String base64String = MwcApplication.get().getAnalysisImageBase64String();
        // A null or empty string leaves the image view unchanged.
        if (base64String != null && !base64String.isEmpty()) {
            image.setImageBitmap(Utils.decodeBase64(base64String));
        }
    }
}
