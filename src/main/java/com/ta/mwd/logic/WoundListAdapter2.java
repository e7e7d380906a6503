/*
 * Builds one list row per wound. Each row shows the last evaluation date, the image count, the
 * model image and the latest thumbnail. The thumbnail opens WoundGalleryActivity. The analysis
 * button opens AnalysisActivity, and the note button opens NoteListActivity with the patient name
 * and birth date. The doc button shows an emergency-warning dialog. getView inflates a fresh row
 * on each call without reusing convertView. The context must be an Activity, because
 * showMwdEmergency casts it to reach the fragment manager.
 */
package com.ta.mwd.logic;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ta.mwd.R;
import com.ta.mwd.activity.AnalysisActivity;
import com.ta.mwd.activity.NoteListActivity;
import com.ta.mwd.activity.WoundGalleryActivity;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.Wound;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

/**
 * Renders each wound in the list
 */

public class WoundListAdapter2 extends BaseAdapter implements ListAdapter {
	private static final String TAG = MwcApplication.get().TAG;

	/**
	 * Must be an Activity, because showMwdEmergency casts it to get the fragment manager.
	 */
	private final Context mContext;
	private final LayoutInflater mInflater;

	/**
	 * Held by reference, so getCount and getItem always read the caller's current list.
	 */
	private final List<Wound> woundList;
	private final UUID patientId;
	private final String patientName;
	private final String patientDob;
	private ModelImageView targetImageView;
	private Integer woundId;

	/**
	 * Overwritten on every getView call, so these hold whatever was passed last.
	 */
	private ViewGroup parentViewGroup;
	private View convertView;

	public WoundListAdapter2(final Context context, List<Wound> woundList,
			UUID patientId, final String patientName, final String patientDob) {
		this.mContext = context;
		this.woundList = woundList;
		this.patientId = patientId;
		this.patientName = patientName;
		this.patientDob = patientDob;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return woundList.size();
	}

	@Override
	public Object getItem(final int position) {
		return woundList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The row id is simply the position, so ids change if the list order changes.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {

		parentViewGroup = parent;
		this.convertView = convertView;

		// Create a view for the row
		View rowView = mInflater.inflate(R.layout.list_wound2, parent, false);

		// Wound shown in this row
		final Wound wound = (Wound) getItem(position);

		// This local shadows the woundId field, and the button listeners below capture this local
		// value for their row.
		Integer woundId = wound.getWoundId();
		final Integer mostRecentEvaluationId = wound.getMostRecentEvaluationId();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		String mostRecentDate;

		try {
			// A date of 0 means no evaluation and shows "N/A". Other values are formatted as
			// milliseconds into yyyy-MM-dd in the device's default time zone.
			mostRecentDate = 0 == wound.getMostRecentEvaluationDate() ? "N/A"
					: sdf.format(wound.getMostRecentEvaluationDate());

		} catch (Exception e) {
			// Any failure, such as a value the formatter cannot handle, also falls back to "N/A".
			mostRecentDate = "N/A";
		}

		// For example, a wound with no evaluation date and 3 images shows "Updated: N/A, Images:
		// 3".
		String lastUpdatedStr = "Updated: " + mostRecentDate + ", Images: "
				+ wound.getWoundEvaluationCount();
		TextView text = rowView
				.findViewById(R.id.wound_list_last_updated2);
		text.setText(lastUpdatedStr);

		// grab imageview
		ImageView modelImage = rowView
				.findViewById(R.id.wound_list_wound_model_wrapped_model);

		modelImage.setImageBitmap(Utils.decodeBase64(wound
				.getModelImageBase64()));

		final ImageView thumb = rowView
				.findViewById(R.id.wound_list_thumbnail);
		// Decoded with this class's own decodeBase64, which has the same body as
		// Utils.decodeBase64 used for the model image.
		thumb.setImageBitmap(decodeBase64(wound.getMostRecentThumb()));

		thumb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(mContext, WoundGalleryActivity.class);
				intent.putExtra("woundId", wound.getWoundId());
				mContext.startActivity(intent);

			}
		});

		// analysis
		Button button = rowView
				.findViewById(R.id.wound_list_anal_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				Intent myIntent = new Intent(mContext, AnalysisActivity.class);
				// Both values are Integer objects, so Java picks the Serializable overload of
				// putExtra rather than the int one.
				myIntent.putExtra("woundId", woundId);
				myIntent.putExtra("woundEvaluationId", mostRecentEvaluationId);
				mContext.startActivity(myIntent);
			}
		});

		// note
		button = rowView.findViewById(R.id.wound_list_note_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent myIntent = new Intent(mContext, NoteListActivity.class);
				myIntent.putExtra("woundId", woundId);
				myIntent.putExtra("patientName", patientName);
				myIntent.putExtra("patientDob", patientDob);
				mContext.startActivity(myIntent);
			}
		});

		// doc
		button = rowView.findViewById(R.id.wound_list_doc_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// showMwdEmergency takes int parameters, so a null wound id or evaluation id
				// throws NullPointerException on unboxing when tapped.
				showMwdEmergency(woundId, mostRecentEvaluationId);
			}
		});

		return rowView;
	}


	/**
	 * show the mwd emergency dialog
	 */
	private void showMwdEmergency(int woundId, int woundEvaluationId) {
		// The patient comes from the application's current selection, not from this adapter's
		// patientId field.
		Patient patient = MwcApplication.get().getSelectedPatient();

		FragmentManager fragmentManager = ((Activity) mContext)
				.getFragmentManager();

		OkCancelDialogFragment ocd = new OkCancelDialogFragment();
		ocd.setWoundId(woundId);
		ocd.setMostRecentEvaluationId(woundEvaluationId);
		ocd.setEmergencyAttention(patient.getPatientId());
		Bundle bundle = new Bundle();
		bundle.putString("title", OkCancelEnum.MWD_SEEK_EMERG_ATTN.name());
		// The message is HTML markup. &#8226; is the bullet entity.
		bundle.putString(
				"message",
				"If the patient is experiencing any of the following, <b>STOP</b> and seek emergency medical attention:"
						+ "<br />&#8226; fevers"
						+ "<br />&#8226; chills"
						+ "<br />&#8226; night sweats"
						+ "<br />&#8226; nausea"
						+ "<br />&#8226; vomiting"
						+ "<br />&#8226; chest pain"
						+ "<br />&#8226; shortness of breath");
		ocd.setArguments(bundle);
		ocd.show(fragmentManager, TAG);
	}

	/**
	 * Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray returns
	 * null for bytes that are not an image, which leaves the view empty.
	 */
	private Bitmap decodeBase64(String input) {
		byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedBytes, 0,
				decodedBytes.length);
	}

}
