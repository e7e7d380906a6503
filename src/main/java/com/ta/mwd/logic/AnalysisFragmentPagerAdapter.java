/*
 * Shows the analysis of one wound evaluation on three tabbed pages, building each page's fragment
 * anew in getItem. setAnalysisData writes the reply's analyses and image into MwcApplication, and
 * each fragment hands its freshly inflated view to a loader class, so the stored values need to be
 * in place before a page builds its view.
 */
package com.ta.mwd.logic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ta.mwd.R;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.WoundEvaluation;

/**
 * The three analysis tabs: image, measurements and composition. The data is held by
 * MwcApplication, so each page reads it whenever its view is built.
 */
public class AnalysisFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * The tab count and titles both come from this array, and its order must match the positions
     * that getItem maps to fragments.
     */
    private final String[] tabTitles = { "Image", "Measurements", "Composition" };

    public AnalysisFragmentPagerAdapter(FragmentManager fm, Context context) {
        // With this behavior only the visible page's fragment is resumed; the other pages stop at
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Stores the current and prior analysis and the analysis image of the reply. Missing parts
     * are stored as null, which the pages show as no data.
     */
    public void setAnalysisData(MWCContainer container) {
        // Each missing step in the chain leaves evaluation null, and then all three stored values
        // become null: for example, a container whose wound has no evaluation clears the current
        // analysis, the prior analysis and the image.
        WoundEvaluation evaluation = null;
        if (container != null && container.getWound() != null) {
            evaluation = container.getWound().getWoundEvaluation();
        }
        MwcApplication app = MwcApplication.get();
        app.setWoundAnalysis(evaluation == null ? null : evaluation.getWoundAnalysis());
        app.setPriorWoundAnalysis(evaluation == null ? null : evaluation.getPrevWoundAnalysis());
        // Each call overwrites all three values, so nothing from an earlier reply is left behind.
        app.setAnalysisImageBase64String(evaluation == null ? null : evaluation.getGalleryImageBase64());
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ImageFragment();
            case 1:
                return new MeasurementsFragment();
            // Position 2 and any higher position fall through to the composition page.
            default:
                return new CompositionFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    public static class ImageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_analysis_image, container, false);
            new LoadAnalysisImageView(view).load();
            return view;
        }
    }

    public static class MeasurementsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_analysis_measurements, container, false);
            new LoadAnalysisMeasurementsView(view).load();
            return view;
        }
    }

    public static class CompositionFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_analysis_composition, container, false);
            // Unlike the other two loaders, this one takes the context when it is built and the
            // view when load is called.
            new LoadAnalysisCompositionView(getContext()).load(view);
            return view;
        }
    }
}
