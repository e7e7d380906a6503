/*
 * Shows a multi-select list for one observation slot and returns the chosen positions to the
 * caller as an activity result. getIncomingIntent reads the starting selection, slot position,
 * list kind and observation from the launching intent, and reads the medication and allergy lists
 * from MwcApplication. loadSelection turns the starting positions into the set the adapter marks
 * as selected, and initRecyclerView chooses which list to show. The adapter reports each change
 * through onMultiClick, and the done button sends the latest positions back with the position,
 * which and observation it received.
 */
package com.ta.mwd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ta.mwd.R;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.MultiSelObsAdapter;
import com.ta.mwd.model.Observation;
import com.ta.mwd.model.selectedmultiInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiSelectActivity extends AppCompatActivity implements selectedmultiInterface {
    private static final String TAG = "MultiOrienChildActivity";
    private List<String> childListObs;
    /**
     * Stays -1 when the intent has no "position" extra, and is passed back unchanged.
     */
    Integer position = -1;

    // use this to set value of selected items
    private Set<Integer> selectedChildObsTag;
    String which = "";
    private Observation selectedObservation;
    /**
     * Replaced first by the intent extra and then by each list from onMultiClick; the done button
     * returns whatever it holds last.
     */
    private List<Integer> selectedPositions = new ArrayList<>();
    private List<String> medicationsList = new ArrayList<>();
    private List<String> allergiesList = new ArrayList<>();

    @Override
    public void onUserInteraction() {
        // Any touch or key event on this screen restarts the idle timeout.
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_childdept);
        Button doneButton = findViewById(R.id.formulary_continue_button);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MultiSelectActivity.this, WoundObsActivity.class);
                // The cast requires selectedPositions to be an ArrayList at this point.
                intent.putIntegerArrayListExtra("selectedMulti",(ArrayList<Integer>) selectedPositions);
                intent.putExtra("position", position);
                intent.putExtra("which", which);
                intent.putExtra("selectedObs", selectedObservation);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // The extras are read once, so the picks made here survive a pause and resume.
        getIncomingIntent();
    }

    private void getIncomingIntent() {
        medicationsList = MwcApplication.get().getMedications();
        allergiesList = MwcApplication.get().getAllergies();
        selectedPositions=getIntent().getIntegerArrayListExtra("selectedObsList");

        position = getIntent().getIntExtra("position", -1);
        which = getIntent().getStringExtra("which");
        selectedObservation = (Observation) getIntent().getSerializableExtra("selectedObs");

        childListObs = new ArrayList<>();
        // Labels are added in the child list's order, so index i in childListObs matches child i.
        // A missing observation or child list gives an empty list.
        if (selectedObservation != null && selectedObservation.getObsList() != null) {
            for (int i = 0; i < selectedObservation.getObsList().size(); i++) {
                childListObs.add(selectedObservation.getObsList().get(i).getObsLabel());
            }
        }
        loadSelection();
    }

    private void loadSelection() {
        if (selectedChildObsTag != null && selectedChildObsTag.size() != 0) {
            selectedChildObsTag.clear();
        }

        // A fresh set seeded from selectedPositions, so the adapter opens with the incoming picks
        // ticked. A missing or empty extra leaves nothing ticked.
        selectedChildObsTag = new HashSet<>();

        if (selectedPositions != null && selectedPositions.size() != 0) {
            for(Integer pos: selectedPositions){
                selectedChildObsTag.add(pos);
            }
            }

        initRecyclerView();
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerv_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        layoutManager.setOrientation(layoutManager.VERTICAL);
        MultiSelObsAdapter childAdapter;
        // which must be non-null here. "Medications" and "Allergies" show the shared
        // MwcApplication lists, and any other value shows the observation's child labels. Each
        // cast requires the list to be an ArrayList.
        if (which.equals("Medications")) {
             childAdapter = new MultiSelObsAdapter(this, (ArrayList<String>) medicationsList, selectedChildObsTag, this);

        }  else if (which.equals("Allergies")) {
            childAdapter = new MultiSelObsAdapter(this, (ArrayList<String>) allergiesList, selectedChildObsTag, this);
        }  else {
            childAdapter = new MultiSelObsAdapter(this, (ArrayList<String>) childListObs, selectedChildObsTag, this);
        }
        childAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(childAdapter);
        // A LinearLayoutManager lays items out vertically by default, giving a single vertical
        // column.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onMultiClick(List<Integer> selectedValues) {
        Log.v("shivtemp123", String.valueOf(selectedValues));
        // Keeps the adapter's list as given, without copying it.
        selectedPositions=selectedValues;





    }


}
