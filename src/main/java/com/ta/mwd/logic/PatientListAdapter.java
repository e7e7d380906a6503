package com.ta.mwd.logic;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ta.mwd.R;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.Patient;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Adapts a list of Patient objects for a list view, one freshly inflated row per call showing the
 * name and the date of birth. The name is laid out as "Last, First Middle". If the application's
 * emergency map has an entry for the patient's id, that entry is put in front of the name and its
 * first character is drawn red and bold.
 */
public class PatientListAdapter extends BaseAdapter {

    /**
     * Kept by reference, so the caller's changes to the list show through getCount and getView.
     */
    private final List<Patient> patientList;
    private final Context mContext;
    private final LayoutInflater mInflater;

    public PatientListAdapter(Context context, List<Patient> list) {
        mContext = context;
        patientList = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return patientList.size();
    }

    @Override
    public Object getItem(int position) {
        return patientList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = mInflater.inflate(R.layout.list_patient, parent, false);

        TextView pName = rowView.findViewById(R.id.patient_name);
        TextView dob = rowView.findViewById(R.id.patient_dob);

        Patient item = (Patient) getItem(position);
        StringBuilder sb = new StringBuilder();
        if (item.getLastName() != null && !item.getLastName().isEmpty()) {
            sb.append(item.getLastName());
        }
        boolean firstNameSet = false;
        // The first name is added only when a last name was already added, so a patient with no
        // last name shows an empty name; firstNameSet is still set, and that controls the
        // separator placed before the middle name.
        if (item.getFirstName() != null && !item.getFirstName().isEmpty() ) {
            if (sb.length() > 0) {
                sb.append(", ");
                sb.append(item.getFirstName());
            }
            firstNameSet = true;
        }

        // The middle name is also added only after some text. Example: "Smith", "Jo", "K" gives
        // "Smith, Jo K"; "Smith" with no first name and "K" gives "Smith, K".
        if (item.getMiddleName() != null && !item.getMiddleName().isEmpty()) {
            if (sb.length() > 0) {
                if (firstNameSet) {
                    sb.append(" ");
                    sb.append(item.getMiddleName());
                } else {
                    sb.append(", ");
                    sb.append(item.getMiddleName());
                }
            }
        }
        String fullName = sb.toString();

        // Check for emergency patient.
        Map<UUID, String> patientMap = MwcApplication.get().getEmergPatientMap();
        String emergName = null;
        // When the map is null, or has no entry for this id, the plain full name is shown.
        if (patientMap != null) {
            emergName = patientMap.get(item.getPatientId());
        }

        if (emergName != null) {
            // Example: an entry "X" and the full name "Smith, Jo" give "X Smith, Jo", with only
            // the X styled.
            emergName = emergName + " " + fullName;
            Spannable tempSpan = new SpannableString(emergName);

            // Both spans cover only index 0 up to 1. If the entry is empty, the styled character
            // is the added space.
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
            tempSpan.setSpan(fcs, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
            tempSpan.setSpan(bss, 0, 1, 0);

            pName.setText(tempSpan);
        }
        else {
            pName.setText(fullName);
        }

        // The date of birth is shown as the stored string, with no formatting.
        dob.setText(item.getDateOfBirth());

        return rowView;
    }
}
