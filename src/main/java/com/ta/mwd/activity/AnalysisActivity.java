/*
 * Fetches the server's analysis of one wound evaluation and shows it in swipeable tabs. onCreate
 * builds a request container from the session globals and the wound and evaluation ids in the
 * intent, then loadAnalysis sends it, and the callback hands the reply to loadAnalysisResponse.
 * That method either shows a session-fault dialog or fills a new pager adapter and links the tab
 * strip to it, warning when measurements are absent. The reload menu item reuses the same
 * container and shares the pd spinner field with both response paths, which dismiss it.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ta.mwd.R;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.AnalysisFragmentPagerAdapter;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundEvaluation;

public class AnalysisActivity extends AppCompatActivity {
    private static final String TAG = MwcApplication.get().TAG;
    /**
     * Built once in onCreate and sent unchanged on every reload, so each reload repeats the same
     * wound and evaluation query.
     */
    private MWCContainer analysisContainer;
    /**
     * Stays null through the first load from onCreate, which shows no spinner; only the reload
     * menu item assigns it, creating a new dialog each time.
     */
    private ProgressDialog pd = null;

    @Override
    public void onUserInteraction() {
        // Every touch or key event on this screen restarts the idle timer held by
        // IdleTimeoutHandler.
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        // Replaces the process-wide default handler, so an uncaught exception on any thread goes
        // to DefaultExceptionHandler built with this activity.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        Toolbar toolbar = findViewById(R.id.analysis_toolbar);
        toolbar.setLogo(R.drawable.icon_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(" Analysis");
        Intent intent = getIntent();
        // A missing extra falls back to 0, and the request is still sent with that id.
        int woundId = intent.getIntExtra("woundId", 0);
        int woundEvaluationId = intent.getIntExtra("woundEvaluationId", 0);
        analysisContainer = new MWCContainer();
        analysisContainer.setUser(MwcApplication.get().sessionUser);
        analysisContainer.setSession(MwcApplication.get().sessionSession);
        analysisContainer.setModule(ModuleEnum.ANALYSIS);
        analysisContainer.setOperation(OpEnum.GET_ANALYSIS_FOR_WOUND);
        analysisContainer.setInstallation(MwcApplication.get().sessionInstallation);
        analysisContainer.setSource(MwcApplication.get().source);
        analysisContainer.setDeviceSize(MwcApplication.get().deviceSize);
        analysisContainer.setApp(getString(R.string.Android_MWD_Provider));
        // Only the ids are set here; the analysis itself is read from the reply container in
        // loadAnalysisResponse.
        Wound wound = new Wound();
        wound.setWoundId(woundId);
        WoundEvaluation woundEvaluation = new WoundEvaluation();
        woundEvaluation.setWoundEvaluationId(woundEvaluationId);
        wound.setWoundEvaluation(woundEvaluation);
        analysisContainer.setWound(wound);
        loadAnalysis();
    }

    private void loadAnalysis() {
        // Each call makes a new request object whose callback routes the reply to
        // loadAnalysisResponse.
        AsyncHttpRequest request = new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer container) {
                loadAnalysisResponse(container);
            }
        });
        // When offline nothing is sent or queued; the user has to press reload again once
        // connected.
        if (request.isConnected()) {
            request.execute(analysisContainer);
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            OkCancelDialogFragment dialog = new OkCancelDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", OkCancelEnum.NO_CONNECTION.name());
            bundle.putString("message", "Your device is not networked. Please connect to WiFi or a cellular data connection.");
            dialog.setArguments(bundle);
            dialog.show(fragmentManager, TAG);
            // A reload's spinner goes too, as no response will dismiss it.
            if (pd != null) {
                pd.dismiss();
            }
        }
    }

    private void loadAnalysisResponse(MWCContainer container) {
        // Only SESSION_EXPIRED and SESSION_INVALID get the login dialog; a null fault code or any
        // other code falls through to building the tabs.
        if ((container.getFaultCode() != null) && ((container.getFaultCode() == FaultCode.SESSION_EXPIRED) || (container.getFaultCode() == FaultCode.SESSION_INVALID))) {
            FragmentManager fragmentManager = getFragmentManager();
            OkCancelDialogFragment dialog = new OkCancelDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            bundle.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
            dialog.setArguments(bundle);
            dialog.show(fragmentManager, TAG);
        } else {
            // A fresh adapter is made per reply, so a reload rebuilds the tabs from new data
            // instead of updating the old pages.
            ViewPager viewPager = findViewById(R.id.analysis_viewpager);
            AnalysisFragmentPagerAdapter adapter = new AnalysisFragmentPagerAdapter(getSupportFragmentManager(), this);
            adapter.setAnalysisData(container);
            adapter.notifyDataSetChanged();
            viewPager.setAdapter(adapter);
            TabLayout tabLayout = findViewById(R.id.analysis_sliding_tabs);
            // Run after setAdapter so the tabs are created from the adapter's pages.
            tabLayout.setupWithViewPager(viewPager);
            // The tabs are built even when data is missing; if any link from wound down to
            // measurements is null the alert is shown over them.
            if ((container.getWound() == null) || (container.getWound().getWoundEvaluation() == null) || (container.getWound().getWoundEvaluation().getWoundAnalysis() == null) || (container.getWound().getWoundEvaluation().getWoundAnalysis().getMeasurements() == null)) {
                showNoDataAlert();
            }
        }
        // Runs on both branches, so a session fault also clears a reload spinner.
        if (pd != null) {
            pd.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu_analysis, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_analysis_reload:
                // The spinner goes up before the request and is taken down in
                // loadAnalysisResponse, or by loadAnalysis when offline.
                showProgressDialog();
                loadAnalysis();
                break;
            case R.id.action_analysis_logout:
                logout();
                break;
        }
        // Returns true for every item, including ids not matched above.
        return true;
    }

    private void showProgressDialog() {
        pd = new ProgressDialog(this, R.style.progressSpinner);
        // Back cannot close the spinner. The response handler, or the offline branch, dismisses it.
        pd.setCancelable(false);
        pd.setProgressStyle(android.R.style.Widget_Material_ProgressBar_Large);
        pd.show();
    }

    /**
     * Only shows a confirm dialog titled LOGOUT with no message; nothing is sent to the server
     * from here.
     */
    private void logout() {
        FragmentManager fragmentManager = getFragmentManager();
        OkCancelDialogFragment dialog = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", OkCancelEnum.LOGOUT.name());
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, TAG);
    }

    /**
     * Shown when a reply arrives without measurements, telling the user to retry with the reload
     * icon.
     */
    private void showNoDataAlert() {
        FragmentManager fragmentManager = getFragmentManager();
        OkCancelDialogFragment dialog = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", OkCancelEnum.NO_ANALYSIS_DATA.name());
        bundle.putString("message", "No analysis data found. If you just took a picture, it can take up to 2 minutes for analysis to complete. Please touch the refresh icon at the top of the Analysis screen to re-try.");
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, TAG);
    }
}
