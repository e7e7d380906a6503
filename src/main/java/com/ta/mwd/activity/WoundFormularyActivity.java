/*
 * Lists the formulary as expandable categories of dressings the user can check, then on Continue
 * saves the selection through a chain of requests. The chain runs UPDATE_WOUND_EVALUATION with the
 * checked dressing ids in the stage two data. If a patient is selected, UPDATE_PATIENT and
 * UPDATE_PATIENT_DOCUMENTATION follow. The chain ends by opening the stat report prompt with the
 * new evaluation id. Each step is started only from the previous step's response handler, and any
 * step ends the chain on a session fault, a null reply or a FAILURE status. One progress dialog,
 * held in pd, covers the chain.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ta.mwd.R;
import com.ta.mwd.application.AlertDialogGlobal;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.FormularyExpandableListAdapter;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.EvalCreateStageTwo;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.FormularyCategory2;
import com.ta.mwd.model.FormularyDressing2;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.StatusEnum;
import com.ta.mwd.model.TunnelUndermineIntermed;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundEvaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WoundFormularyActivity extends AppCompatActivity {

    /**
     * Shared with the application object and used as the fragment tag for every dialog here.
     */
    private static final String TAG = MwcApplication.get().TAG;
    ExpandableListView expListView;
    /**
     * Category descriptions in formularyList order; group positions in the adapter are indices
     * into formularyList.
     */
    List<String> listDataHeader;
    /**
     * Maps each category description to its dressing descriptions, in the same order as that
     * category's dressing list.
     */
    HashMap<String, List<String>> listDataChild;
    private int woundId;
    private int newEvaluationId;
    private int mostRecentEvaluationId;

    /**
     * Read from the application object once in onCreate. Both the list display and the mapping of
     * checked positions back to dressing ids rely on its ordering.
     */
    private List<FormularyCategory2> formularyList;

    FormularyExpandableListAdapter listAdapter;
    /**
     * Null until Continue is first pressed; after that it always holds a set, possibly empty.
     */
    Set<Integer> selectedDressingIds;

    /**
     * The dialog from the latest showProgress call; every response handler dismisses it.
     */
    private ProgressDialog pd = null;

    /**
     * Android calls this for each key, touch or trackball event dispatched to the activity, so any
     * input here postpones the idle timeout.
     */
    public void onUserInteraction(){
        // Reset the idle timer.
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wound_formulary);

        // Exception handler
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

        // Set up the toolbar
        Toolbar toolbar = findViewById(R.id.wound_formulary_toolbar);
        toolbar.setLogo(R.drawable.icon_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(" Formulary");

        // Get the woundId
        woundId = getIntent().getIntExtra("woundId", 0);

        // Get the evaluationId
        newEvaluationId = getIntent().getIntExtra("newEvaluationId", 0);

        mostRecentEvaluationId = getIntent().getIntExtra("mostRecentEvaluationId", 0);

        if (MwcApplication.get().getSelectedPatient() != null)
            MwcApplication.get().getSelectedPatient().getPatientId();

        // Must be assigned before prepareListData, which walks it; a null list would throw there.
        formularyList = MwcApplication.get().formularyList;
        // Get the listview
        expListView = findViewById(R.id.formularyListview);

        // The data builder
        prepareListData();

        // Built from the header list and child map, whose order matches formularyList positions.
        listAdapter = new FormularyExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        Button formularyContinueButton = findViewById(R.id.formulary_continue_button);
        formularyContinueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The order matters: translation fills selectedDressingIds and opens the progress
                // dialog, and processEvalStageTwo reads that set.
                translateCheckedDressings();
                processEvalStageTwo();
            }
        });

    }

    /**
     * Turns the adapter's checked (group, child) positions into dressing ids. Each group index
     * selects a category in formularyList, and each child index selects a dressing within that
     * category. The progress dialog is opened here rather than in processEvalStageTwo.
     */
    private void translateCheckedDressings()
    {
        showProgress();
        Set<Pair<Long, Long>> checkedItems = listAdapter.getCheckedItems();

        // Each press starts from an empty set, so dressings unchecked since an earlier press are
        // not sent again.
        selectedDressingIds = new HashSet<>();

        // Map each checked (group, child) position to its dressing id.
        for (Pair pair : checkedItems) {
            // The raw Pair yields Objects, which are cast to Long, unboxed and narrowed to int.
            // For example, (1L, 3L) selects the fourth dressing of the second category.
            int g = (int) ((long) pair.first);
            int c = (int) ((long) pair.second);
            // A position that no longer matches the list is printed and skipped, so the other
            // checked dressings are still sent.
            try {
                FormularyDressing2 dressing = formularyList.get(g).getDressingList().get(c);
                selectedDressingIds.add(dressing.getDressingId());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void showProgress()
    {
        // Each call makes a new dialog and overwrites pd. It is not cancelable, so it stays up
        // until a handler dismisses it.
        pd = new ProgressDialog(this, R.style.progressSpinner);
        pd.setCancelable(false);
        pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        pd.show();
    }

    /**
     * The second request of the chain, sent only after a successful UPDATE_WOUND_EVALUATION while
     * a patient is selected. It posts the whole selected patient.
     */
    private void postPatientData()
    {
        MWCContainer container = new MWCContainer();

        container.setUser(MwcApplication.get().sessionUser);
        container.setSession(MwcApplication.get().sessionSession);
        container.setInstallation(MwcApplication.get().sessionInstallation);
        container.setModule(ModuleEnum.PATIENT);
        container.setOperation(OpEnum.UPDATE_PATIENT);
        container.setApp(getString(R.string.Android_MWD_Provider));
        container.setPatient(MwcApplication.get().getSelectedPatient());
        AsyncHttpRequest request = new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer container) {
                postPatientDataRequest(container);
            }
        });
        if (request.isConnected()) {
            request.execute(new MWCContainer[]{container});
        } else {
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
        }
    }

    /**
     * A session fault shows the re-login dialog. A null reply shows the error alert. A non-null
     * reply with a null status does nothing further, and FAILURE is only logged.
     */
    private void postPatientDataRequest(MWCContainer container)
    {
        if (pd != null)
            pd.dismiss();

        if (container != null && container.getFaultCode() != null && (
                container.getFaultCode() == FaultCode.SESSION_EXPIRED
                        || container.getFaultCode() == FaultCode.SESSION_INVALID)) {
            FragmentManager fragmentManager = getFragmentManager();
            OkCancelDialogFragment dialogFragment = new OkCancelDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            bundle.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
            dialogFragment.setArguments(bundle);
            dialogFragment.show(fragmentManager, TAG);
        }
        else {

            if(container == null){

                AlertDialogGlobal.getIdleTimeoutAlert(
                        this,
                        "Error",
                        "Unable to communicate with the Tissue Analytics server. Please contact us for assistance."
                ).show();
            }

            if (container != null && container.getResponseStatus() != null) {
                if (container.getResponseStatus() == StatusEnum.FAILURE) {
                    Log.i("jdh","UPDATE_PATIENT failed");
                }
                else
                {
                    // Only a status other than FAILURE moves on to the documentation request.
                    postPatientDocumentationData();
                }
            }
        }
    }

    /**
     * The third request, carrying the same selected patient together with the application's
     * patient documentation.
     */
    private void postPatientDocumentationData()
    {
        MWCContainer container = new MWCContainer();

        container.setUser(MwcApplication.get().sessionUser);
        container.setSession(MwcApplication.get().sessionSession);
        container.setInstallation(MwcApplication.get().sessionInstallation);
        container.setModule(ModuleEnum.PATIENT);
        container.setOperation(OpEnum.UPDATE_PATIENT_DOCUMENTATION);
        container.setApp(getString(R.string.Android_MWD_Provider));
        container.setPatient(MwcApplication.get().getSelectedPatient());
        container.setPatientDocumentation(MwcApplication.get().getPatientDocumentation());
        AsyncHttpRequest request = new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer container) {
                postPatientDocumentationRequest(container);
            }
        });
        if (request.isConnected()) {
            request.execute(new MWCContainer[]{container});
        } else {
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
        }
    }

    /**
     * Follows the same checks as the UPDATE_PATIENT handler; success is the end of the chain.
     */
    private void postPatientDocumentationRequest(MWCContainer container)
    {
        if (pd != null)
            pd.dismiss();

        if (container != null && container.getFaultCode() != null && (
                container.getFaultCode() == FaultCode.SESSION_EXPIRED
                        || container.getFaultCode() == FaultCode.SESSION_INVALID)) {
            FragmentManager fragmentManager = getFragmentManager();
            OkCancelDialogFragment dialogFragment = new OkCancelDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            bundle.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
            dialogFragment.setArguments(bundle);
            dialogFragment.show(fragmentManager, TAG);
        }
        else {

            if(container == null){

                AlertDialogGlobal.getIdleTimeoutAlert(
                        this,
                        "Error",
                        "Unable to communicate with the Tissue Analytics server. Please contact us for assistance."
                ).show();
            }

            if (container != null && container.getResponseStatus() != null) {
                if (container.getResponseStatus() == StatusEnum.FAILURE) {
                    Log.i("jdh","UPDATE_PATIENT_DOCUMENTATION failed");
                }
                else
                {
                    // Only the new evaluation id is passed on; the wound id is not.
                    Intent intent = new Intent(this, UrgentReportPromptActivity.class);
                    intent.putExtra("newEvaluationId", newEvaluationId);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * First request of the chain: UPDATE_WOUND_EVALUATION. The checked dressings, none included,
     * replace the stage two selection, and checked ones clear every tunnel's undermining
     * coordinates. With no stage two data and nothing checked, no request is sent and the spinner
     * is closed.
     */
    private void processEvalStageTwo()
    {
        // Get the stage 2 data.
        EvalCreateStageTwo stageTwo = MwcApplication.get().getStageTwo();

        // Only a non-empty selection creates a missing stage two and clears undermining
        // coordinates. An empty selection leaves any existing coordinates as they are.
        if(selectedDressingIds != null && !selectedDressingIds.isEmpty())
        {
            // A stage two created here is used only for this request and is not stored back in the
            // application object.
            if(MwcApplication.get().getStageTwo() == null)
                stageTwo = new EvalCreateStageTwo();

            // Clear the undermining coordinates; a freshly built stage two has no tunnel list.
            if(stageTwo.getTunnelIntermedList() != null)
                for(TunnelUndermineIntermed intermed : stageTwo.getTunnelIntermedList())
                {
                    intermed.setUnderminingCoords(null);
                }
        }

        // Null only when the application has no stage two and nothing is checked.
        if(stageTwo != null)
        {
            // Replaces the previous selection wholesale; an empty set is sent as-is.
            stageTwo.setSelectedDressingIds(selectedDressingIds);
            MWCContainer container = new MWCContainer();
            container.setUser(MwcApplication.get().sessionUser);
            container.setSession(MwcApplication.get().sessionSession);
            container.setInstallation(MwcApplication.get().sessionInstallation);
            container.setModule(ModuleEnum.WOUND);
            container.setOperation(OpEnum.UPDATE_WOUND_EVALUATION);
            container.setApp(getString(R.string.Android_MWD_Provider));

            Wound wound = new Wound();
            WoundEvaluation eval = new WoundEvaluation();
            eval.setWoundEvaluationId(newEvaluationId);
            eval.setStageTwo(stageTwo);
            // The wound carries its id and an evaluation holding the new evaluation id and the
            // stage two data.
            wound.setWoundId(woundId);
            container.setWound(wound);
            wound.setWoundEvaluation(eval);

            // Ownership of the progress dialog passes to postEvalStageTwo and its response
            // handler.
            postEvalStageTwo(container);
        }
        else
            pd.dismiss();
    }

    // Post the stage 2 evaluation update.
    private void postEvalStageTwo(MWCContainer container)
    {
        AsyncHttpRequest request = new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer container) {
                postEvalStageTwoResponse(container);
            }
        });
        if (request.isConnected()) {
            request.execute(new MWCContainer[]{container});
        } else {
            // When offline the chain stops here, and the spinner is closed so the user can press
            // Continue again.
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
            pd.dismiss();
        }
    }

    /**
     * Handles the first reply in the same way as the later handlers. Here a non-null reply without
     * a status also shows the error alert.
     */
    private void postEvalStageTwoResponse(MWCContainer container)
    {
        if (pd != null)
            pd.dismiss();

        if (container != null && container.getFaultCode() != null && (
                container.getFaultCode() == FaultCode.SESSION_EXPIRED
                        || container.getFaultCode() == FaultCode.SESSION_INVALID)) {
            FragmentManager fragmentManager = getFragmentManager();
            OkCancelDialogFragment dialogFragment = new OkCancelDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            bundle.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
            dialogFragment.setArguments(bundle);
            dialogFragment.show(fragmentManager, TAG);
        }
        else {

            if(container == null || container.getResponseStatus()==null){

                AlertDialogGlobal.getIdleTimeoutAlert(
                        this,
                        "Error",
                        "Unable to communicate with the Tissue Analytics server. Please contact us for assistance."
                ).show();
            }

            if (container != null && container.getResponseStatus() != null) {
                if (container.getResponseStatus() == StatusEnum.FAILURE) {
                    Log.i("jdh","UPDATE_WOUND_EVALUATION failed");
                }
                else
                {
                    // Reads the application's selectedPatient field directly. With no patient
                    // selected, both patient requests are skipped.
                    if(MwcApplication.get().selectedPatient != null)
                    {
                        postPatientData();
                    }
                    else
                    {
                        Intent intent = new Intent(this, UrgentReportPromptActivity.class);
                        intent.putExtra("newEvaluationId", newEvaluationId);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /*
     * Preparing the list data
     */
    private void prepareListData() {
        // Rebuilds both collections from formularyList. For example, a category "Foam" with
        // dressings A and B adds the header "Foam" and maps "Foam" to [A, B].
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        for(int i=0;i<formularyList.size();i++)
        {
            FormularyCategory2 category = formularyList.get(i);
            listDataHeader.add(category.getCategoryDesc());
            List<String> subList = new ArrayList<String>();

            for(FormularyDressing2 dressing : category.getDressingList())
            {
                subList.add(dressing.getDressingDesc());
            }
            // Two categories with the same description share one map key, so the later dressing
            // list replaces the earlier.
            listDataChild.put(category.getCategoryDesc(), subList);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu_formulary, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item; only the logout item does something.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_formulary_logout)
        {
            logout();
        }

        return true;
    }

    private void logout(){

        FragmentManager fragmentManager = getFragmentManager();
        OkCancelDialogFragment dialogFragment = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();

        // The LOGOUT_DOC_FORM title carries a warning that unsaved documentation and dressings are
        // lost.
        bundle.putString("title", OkCancelEnum.LOGOUT_DOC_FORM.name());
        bundle.putString("message", "If you logout now, documentation and dressings will not be saved.");
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fragmentManager, TAG);
    }
}
