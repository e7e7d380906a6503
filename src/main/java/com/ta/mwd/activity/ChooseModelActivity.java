/*
 * Shows a grid of model images and, when one is tapped, records that model as selected on the
 * application object and opens the target placement screen. The model id and the patient id from
 * the launching intent go with it. User interaction resets the shared idle timeout, and the
 * toolbar menu offers logout through a confirmation dialog.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ta.mwd.R;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.ModelImageAdapter;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.OkCancelEnum;

public class ChooseModelActivity extends AppCompatActivity {
    /**
     * The tag is read from the application singleton when this class is loaded, so that singleton
     * must already exist by then.
     */
    private static final String TAG = MwcApplication.get().TAG;
    @Override
    public void onUserInteraction() {
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_model);
        // Installs a process-wide handler for uncaught exceptions, replacing whatever handler was
        // set before, such as one set by another activity.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(ChooseModelActivity.this));

        Toolbar toolbar = findViewById(R.id.choose_model_toolbar);
        toolbar.setLogo(R.drawable.icon_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(" Choose Model");

        // Null if the launching intent carried no patient id; it is then forwarded unchanged as a
        // null extra.
        final String patientId = getIntent().getStringExtra("patientId");

        GridView gridview = findViewById(R.id.activity_choose_model);
        gridview.setAdapter(new ModelImageAdapter(this));
        final Context context = this;
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View v, int position, long id) {
                // The grid position indexes the application's modelItems list directly, so grid
                // item i must match entry i of that list.
                MwcApplication.Item clickedItem = MwcApplication.get().modelItems.get(position);
                Log.i("jdh", "modelId from ChooseModelActivity"+clickedItem.modelId);
                // The selection is stored globally as well as being passed in the intent below.
                MwcApplication.get().setModelSelected(clickedItem.modelId);
                Intent intent = new Intent(context, PlaceTargetActivity.class);
                intent.putExtra("modelId", clickedItem.modelId);
                intent.putExtra("patientId", patientId);
                startActivity(intent);
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu_choose_model, menu);
        return super.onCreateOptionsMenu(menu);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_choose_model_logout){
            logout();
        }
        // Every menu item is reported as handled, not just logout, so none of them reach the
        // superclass.
        return true;
    }

    /**
     * Only shows an ok/cancel dialog whose title is the LOGOUT enum name; no session state is
     * changed in this method.
     */
    private void logout() {
        FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment dialogFragment = new OkCancelDialogFragment ();
        Bundle bundle = new Bundle();
        bundle.putString("title", OkCancelEnum.LOGOUT.name());
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fm, TAG);
    }
}
