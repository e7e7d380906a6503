package com.ta.mwd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ta.mwd.R;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.ShowStrategiesAdapter;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.Installation;

import java.util.List;

/**
 * Shows the installations held by the application. Clicking one stores it as the selected
 * installation and opens the sign-in screen for its auth scheme.
 */
public class ShowAuthStrategies extends AppCompatActivity {


    private static final String TAG = "JDH";
    private ListView mListView;
    /**
     * [PHI] Username received from the previous screen, passed on to the
     * authentication activity.
     */
    private String username;
    private ShowStrategiesAdapter installationListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.show_authstrategy);

        // Custom exception handler
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(ShowAuthStrategies.this));
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent myIntent = getIntent(); // gets the previously created intent
        // A non-empty "flag" extra clears the local session before the list is shown. Any
        // exception raised while doing so is logged and the screen continues.
        if (myIntent != null) {
            try {
                String flag = getIntent().getStringExtra("flag");
                if (flag != null && !flag.isEmpty()) {
                    // clear the local session to logout
                    Utils.destroyLocalSession();
                }
            } catch (Exception e) {
                Log.i(TAG, String.valueOf(e.getMessage()));
            }
        }
        // Passed on unchanged to the authentication activity.
        this.username = myIntent.getStringExtra("username"); // retrieving the username from the intent

        browseInstallationList();
    }

    private void browseInstallationList() {
        // The click handler indexes this same list that backs the adapter, so the clicked position
        // selects the matching installation.
        final List<Installation> installationList = MwcApplication.get().installationList;
        this.installationListAdapter = new ShowStrategiesAdapter(this, installationList);
        this.mListView = findViewById(R.id.note_list_view);
        this.mListView.setAdapter(this.installationListAdapter);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * When Authentication type is selected it will launch the appropriate auth activity.
             * the current user selection will be captured from selected listItem  and passed
             * to the activity in the bundle
             */
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Based on Authentication Selection
                Installation selectedInstallation = installationList.get(i);
                MwcApplication.get().setSelectedInstallation(selectedInstallation);

                // Auth Scheme
                if (selectedInstallation.getAuthScheme().equals("basic")) {
                    Intent myIntent = new Intent(ShowAuthStrategies.this, BasicAuthActivity.class);
                    myIntent.putExtra("username", username); // sending Username
                    myIntent.putExtra("installationlogo", selectedInstallation.getInstallationLogo()); // sending the logo if there is any
                    startActivity(myIntent);
                } else {
                    // Any other scheme has no sign-in screen here, so a notice says so.
                    Utils.showSignInNotSupportedDialog(ShowAuthStrategies.this, selectedInstallation, TAG);
                }
            }
        });
    }

}
