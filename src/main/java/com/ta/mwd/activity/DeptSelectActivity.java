/*
 * Lists the departments of the session user's facilities and restores which rows were checked from
 * the "deptpreferences" shared preferences. The chosen departments are kept in finalDepartments,
 * which the continue button sends to the patient list screen. The row adapter reports each change
 * back through onDepartmentSelection with the set of checked row positions. Stored preference keys
 * are row positions, so they only match the right rows while the facilities and departments keep
 * the same order.
 */
package com.ta.mwd.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ta.mwd.R;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.RecyclerViewAdapterChild;
import com.ta.mwd.logic.selectedDressingsInterface;
import com.ta.mwd.model.Department;
import com.ta.mwd.model.Facility;
import com.ta.mwd.model.FacilityDepartment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("ALL")
public class DeptSelectActivity extends AppCompatActivity implements selectedDressingsInterface {

    private static final String TAG = "FormularyChildActivity";
    /**
     * One entry per facility and department pair, in facility then department order; row positions
     * from the adapter and from the preferences index into this list.
     */
    List<FacilityDepartment> appendFacilityDepartment;
    private List<Facility> facilityList;
    private List<Department> finalDepartments;
    /**
     * Positions of checked rows, handed to the adapter when it is created.
     */
    private Set<Integer> selectedDeptTag;
    SharedPreferences preferences;
    Integer position;

    public void onUserInteraction() {
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        position = -1;
        preferences = this.getSharedPreferences("deptpreferences", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_childdept);
        preferences = this.getSharedPreferences("deptpreferences", MODE_PRIVATE);

        Button continueButton = findViewById(R.id.formulary_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code here executes on main thread after user presses button
                Intent intent = new Intent(DeptSelectActivity.this, PatientListActivity.class);
                // This is null until onDepartmentSelection has run (on a toggle, or for choices
                // restored from the preferences), and then the extra is null too.
                intent.putExtra("finalDepartments", (Serializable) finalDepartments);
                startActivity(intent);
            }
        });

        loadDepartments();
    }

    private void loadDepartments() {
        // When the facility list is null or empty nothing is built, and appendFacilityDepartment
        // and selectedDeptTag stay null when they are passed to the adapter.
        if (MwcApplication.get().sessionUser.getFacilityList() != null && !MwcApplication.get().sessionUser.getFacilityList().isEmpty()) {
            facilityList = MwcApplication.get().sessionUser.getFacilityList();
            appendFacilityDepartment = new ArrayList<FacilityDepartment>();
            for (Facility facility : facilityList) {
                for (Department department : facility.getDepartmentList()) {
                    // Departments of the facility with id 1 get no rows at all.
                    if (facility.getFacilityId() == 1) continue;
                    FacilityDepartment facilityDepartment = new FacilityDepartment();
                    facilityDepartment.setFacility(facility);
                    facilityDepartment.setDepartment(department);
                    appendFacilityDepartment.add(facilityDepartment);
                }
            }

            //restore previously selected departments; the preference keys are list positions
            preferences = this.getSharedPreferences("deptpreferences", MODE_PRIVATE);
            selectedDeptTag = new HashSet<>();
            // Only the key names are used and the values are ignored; each key must parse as an
            // integer inside the list's range, or parseInt or get throws.
            Set<String> keys = preferences.getAll().keySet();

            if (keys != null && keys.size() != 0) {
                for (String key : keys) {
                    // For example, keys "0" and "3" mark rows 0 and 3 as checked and add 0 and 3
                    // to selectedDeptTag.
                    appendFacilityDepartment.get(Integer.parseInt(key)).setIschecked(true);
                    selectedDeptTag.add(Integer.parseInt(key));
                }
                // Restored choices fill finalDepartments at once, so pressing continue without
                // touching a row still sends them.
                onDepartmentSelection((HashSet<Integer>) selectedDeptTag);
            }
        }
        //to display the departments
        initRecyclerView();
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerv_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The activity is passed both as the context and as the selectedDressingsInterface
        // listener that receives selection changes.
        RecyclerViewAdapterChild adapter = new RecyclerViewAdapterChild(this, appendFacilityDepartment, selectedDeptTag, this);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onDepartmentSelection(HashSet<Integer> selectedPositions) {
        // The same list is reused, cleared and refilled on every change. selectedPositions holds row
        // positions, so {0, 3} yields the departments of rows 0 and 3, in HashSet iteration order.
        if (finalDepartments != null) {
            finalDepartments.clear();
        } else {
            // Created on the first selection change.
            finalDepartments = new ArrayList<Department>();
        }
        for (Integer integer : selectedPositions) {
            finalDepartments.add(appendFacilityDepartment.get(integer).getDepartment());
        }
    }
}
