/*
 * Asks the user whether to send a stat report notification for the evaluation whose id arrives in
 * the "newEvaluationId" extra. Choosing yes posts a SEND_URGENT_REPORT_NOTIFICATION request
 * carrying only that evaluation id and the application's current patient id. When any reply
 * arrives, the WORKFLOW_COMPLETE dialog is shown. Choosing no shows that dialog straight away. The
 * toolbar menu offers logout through a LOGOUT confirmation dialog.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ta.mwd.R;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.User;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundEvaluation;

public class UrgentReportPromptActivity extends AppCompatActivity
{
    /**
     * Taken from the application object and used as the fragment tag for every dialog this screen
     * shows.
     */
    private static final String TAG = MwcApplication.get().TAG;
    /**
     * Stays 0 when the launching intent has no "newEvaluationId" extra, and 0 is then sent as the
     * evaluation id.
     */
    int newEvaluationId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urgent_report_prompt);

        // Exception handler
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

        // Set up the toolbar
        Toolbar toolbar = findViewById(R.id.urgent_report_prompt_toolbar);
        toolbar.setLogo(R.drawable.icon_white);
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first, otherwise getSupportActionBar returns null and
        // setting the title throws.
        getSupportActionBar().setTitle(" Stat Report Notification");

        // Get the evaluationId
        newEvaluationId = getIntent().getIntExtra("newEvaluationId", 0);

        // The button that completes the workflow without sending a notification.
        Button noButton = findViewById(R.id.send_report_notif_button_no);
        // Declining skips the network entirely and ends the workflow at once.
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                workflowComplete();
            }
        });

        // The button that sends notification
        Button yesButton = findViewById(R.id.send_report_notif_button_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendUrgentReport();
            }
        });

    }

    /**
     * Builds a REPORT request carrying session, installation, source and device size from the
     * application object. The wound holds nothing but an evaluation with the id, and the patient
     * holds nothing but the patient id.
     */
    private void sendUrgentReport()
    {
        // Build the request.
        MWCContainer request = new MWCContainer();
        request.setUser(MwcApplication.get().sessionUser);
        request.setSession(MwcApplication.get().sessionSession);
        request.setModule(ModuleEnum.REPORT);
        request.setOperation(OpEnum.SEND_URGENT_REPORT_NOTIFICATION);
        request.setInstallation(MwcApplication.get().sessionInstallation);
        request.setSource(MwcApplication.get().source);
        request.setDeviceSize(MwcApplication.get().deviceSize);
        request.setApp(getString(R.string.Android_MWD_Provider));

        // Build the wound and the wound evaluation
        Wound wound = new Wound();
        WoundEvaluation wEval = new WoundEvaluation();
        wEval.setWoundEvaluationId(newEvaluationId);
        wound.setWoundEvaluation(wEval);

        // Build the patient.
        Patient patient = new Patient();
        patient.setPatientId(MwcApplication.get().getPatientId());
        request.setWound(wound); // Sending only the wound evaluation id
        request.setPatient(patient);

        // The reply is not inspected, so success, a fault or a null container all end in the
        // completion dialog.
        AsyncHttpRequest httpRequest = new AsyncHttpRequest(new IAsyncHttpRequest()
        {
            @Override
            public void onResponse(MWCContainer container) {
                workflowComplete();
            }
        });

        // When offline only the no-connection dialog appears and the workflow stays open, so the
        // user can press yes again.
        if(httpRequest.isConnected()) {
            httpRequest.execute(new MWCContainer[]{request});
        }
        else
        {
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
        }
    }

    // The workflow ends OR is requested to be aborted by the user.
    private void workflowComplete()
    {
        // Shows a dialog whose only argument is the WORKFLOW_COMPLETE title, with no message.
        FragmentManager fragmentManager = getFragmentManager();
        OkCancelDialogFragment dialogFragment = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", OkCancelEnum.WORKFLOW_COMPLETE.name());
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fragmentManager, TAG);
    }

    /**
     * Joins the optional prefix, first name, optional middle name, last name and optional suffix
     * with single spaces, then trims. For example, prefix "Dr", first "Ann", an empty middle, last
     * "Lee" and a null suffix give "Dr Ann Lee ", trimmed to "Dr Ann Lee". A null first or last
     * name is appended as the text "null".
     */
    private String buildNameForList(User user)
    {
        StringBuilder builder = new StringBuilder();
        boolean isPrefix = user.getPrefix() != null && !user.getPrefix().isEmpty();
        boolean isSuffix = user.getSuffix() != null && !user.getSuffix().isEmpty();
        boolean isMiddle = user.getMiddleName() != null && !user.getMiddleName().isEmpty();
        if (isPrefix) {
            builder.append(user.getPrefix());
            builder.append(" ");
        }
        builder.append(user.getFirstName());
        builder.append(" ");

        if (isMiddle) {
            builder.append(user.getMiddleName());
            builder.append(" ");
        }
        builder.append(user.getLastName());
        builder.append(" ");
        if (isSuffix) {
            builder.append(user.getSuffix());
        }
        if (builder.length() > 0) {
            return builder.toString().trim();
        }
        else
            return null;
    }

    /**
     * Builds the same WORKFLOW_COMPLETE dialog as workflowComplete.
     */
    private void showWorkflowCompletedDialog()
    {
        FragmentManager fragmentManager = getFragmentManager();
        OkCancelDialogFragment dialogFragment = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", OkCancelEnum.WORKFLOW_COMPLETE.name());
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fragmentManager, TAG);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu_report_delivery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, so each selection counts as handled; only the logout item
     * triggers an action.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_report_delivery_logout)
        {
            logout();
        }

        return true;
    }

    private void logout(){

        FragmentManager fragmentManager = getFragmentManager();
        OkCancelDialogFragment dialogFragment = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();

        // Unlike the formulary screen's logout, no message goes with the LOGOUT title.
        bundle.putString("title", OkCancelEnum.LOGOUT.name());
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fragmentManager, TAG);
    }

}
