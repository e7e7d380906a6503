package com.ta.mwd.model;

import android.widget.LinearLayout;

import com.ta.mwd.activity.WoundObsActivity;

/**
 * Pairs one WoundObsActivity.SpinnerAdapter with one LinearLayout. A View holds its Context, so
 * keeping this object alive past the activity keeps that activity in memory.
 */
public class SpinnerUtilContainer {
	
	private WoundObsActivity.SpinnerAdapter spinnerAdapter;
	private LinearLayout linearLayout;
	/**
	 * @return the spinnerAdapter
	 */
	public WoundObsActivity.SpinnerAdapter getSpinnerAdapter() {
		return spinnerAdapter;
	}
	/**
	 * @param spinnerAdapter the spinnerAdapter to set
	 */
	public void setSpinnerAdapter(WoundObsActivity.SpinnerAdapter spinnerAdapter) {
		this.spinnerAdapter = spinnerAdapter;
	}
	/**
	 * @return the linearLayout
	 */
	public LinearLayout getLinearLayout() {
		return linearLayout;
	}
	/**
	 * @param linearLayout the linearLayout to set
	 */
	public void setLinearLayout(LinearLayout linearLayout) {
		this.linearLayout = linearLayout;
	}
	
}
