/*
 * Shows the resized wound image held by the application under a DrawTunnel overlay, where the user
 * draws, and hands the drawing back to WoundObsActivity. The standard DialogFragment lifecycle
 * runs onCreate before onCreateDialog, so the evaluation id, wound id and "which" are read from
 * the arguments before the overlay needs "which". A touch listener copies the overlay's start, end
 * and point list into fields on each touch. A one-shot layout listener records the image view's
 * size. Continue packs those fields into a TunnelUndermineIntermed, passes it to the activity and
 * dismisses.
 */
package com.ta.mwd.logic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import com.ta.mwd.R;
import com.ta.mwd.activity.WoundObsActivity;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.TunnelUndermineIntermed;
import com.ta.mwd.model.UnderminingCoords;

import java.util.ArrayList;
import java.util.List;

public class TunnelUndermineDialogFragment extends DialogFragment {
	private static final String TAG = MwcApplication.get().TAG;

	private int woundEvaluationId;
	private int woundId;

	private ProgressDialog pd = null;
	private ImageView tuImageView;
	private Bitmap evalImageBitmap;

	private int displayHeight;
	private int displayWidth;

	private String which;

	/**
	 * Copies of the DrawTunnel's values; they stay 0 and null if the user never touches the
	 * overlay before pressing Continue.
	 */
	private float startX, startY, endX, endY;
	private List<PointF> pointList;

	private DrawTunnel drawTunnel;

	/**
	 * Zero until the first layout pass of the image view has run.
	 */
	private float imageViewWidth, imageViewHeight;

	public interface IPassBackData {
		void onContinueClicked(TunnelUndermineIntermed dto);
	}

	@Override
	public void onStart() {
		super.onStart();
		getDialog().getWindow().setBackgroundDrawableResource(
				R.color.black);
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		
		// Display width/height
		DisplayMetrics dms = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dms);
		
		displayHeight = dms.heightPixels;
		displayWidth = dms.widthPixels;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflate and set the layout for the dialog
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_tunnel_undermine,
				null);
		
		tuImageView = dialogView
				.findViewById(R.id.tunnel_undermine_imageview);
		
		// Record the image view's size once it has been laid out
		ViewTreeObserver vto = tuImageView.getViewTreeObserver();
		// If the observer is no longer alive no listener is added, and the recorded width and
		// height stay 0.
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					// Removing the listener first makes it run once; left in place it would fire
					// again on every later layout pass.
					tuImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					imageViewWidth = tuImageView.getWidth();
					imageViewHeight = tuImageView.getHeight();
				}
				
			});
		}
		
		drawTunnel = dialogView.findViewById(R.id.draw_tunnel);
		drawTunnel.setWhich(which);
		drawTunnel.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent event) {
	        	
	        	DrawTunnel dt = (DrawTunnel) view;
	        	startX = dt.getStartX();
	        	startY = dt.getStartY();
	        	endX = dt.getEndX();
	        	endY = dt.getEndY();
	        	pointList = dt.getPointList();
	        	
	        	// Returning false does not consume the event, so DrawTunnel's own touch handling
	        	// runs after this listener.
	        	return false;
	        }
	    });
		
		builder.setView(dialogView);

		getImageBitmap();

		Button button = dialogView
				.findViewById(R.id.tunnel_undermine_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		button = dialogView
				.findViewById(R.id.tunnel_undermine_continue);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				List<UnderminingCoords> pointPairs = null;
				// With no drawn points pointPairs stays null rather than becoming an empty list,
				// so the receiver gets null.
				if (pointList != null && !pointList.isEmpty()) {
					pointPairs = new ArrayList<UnderminingCoords>();
					for (PointF point : pointList) {
						UnderminingCoords uc = new UnderminingCoords();
						uc.setX(point.x);
						uc.setY(point.y);
						pointPairs.add(uc);
					}
				}
				
				TunnelUndermineIntermed tui = new TunnelUndermineIntermed();
				
				tui.setWhich(which);
				tui.setStartX(startX);
				tui.setStartY(startY);
				tui.setEndX(endX);
				tui.setEndY(endY);
				tui.setUnderminingCoords(pointPairs);
				// The view size sent with the coordinates is the one recorded by the layout
				// listener, or 0 if it never ran.
				tui.setViewWidth(imageViewWidth);
				tui.setViewHeight(imageViewHeight);
				
				((WoundObsActivity) getActivity())
						.onContinueClicked(tui);
				dismiss();
			}
		});
		
		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retrieve from the calling fragment/activity
		woundEvaluationId = getArguments().getInt(
				"woundEvaluationId");

		woundId = getArguments().getInt("woundId");
		
		which = getArguments().getString("which");
	}

	/**
	 * Sets pd, which imageBitmapResponse dismisses once the image has been shown.
	 */
	private void showProgress() {
		pd = new ProgressDialog(getActivity(), R.style.progressSpinner);

		// progress window can't be cancelled by user
		pd.setCancelable(false);

		// set style
		pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);

		// display the progress bar
		pd.show();
	}

	/**
	 * shows the resized wound image held by the application
	 */
	private void getImageBitmap() {
		tuImageView.setImageBitmap(MwcApplication.get().getResizedWoundImageBitmap());
	}

	/**
	 * shows the gallery image of the wound evaluation
	 * 
	 * @param response
	 *            container holding the Wound Evaluation
	 */
	private void imageBitmapResponse(MWCContainer response) {
		// If the string is not a decodable image decodeBase64 returns null, and setting a null
		// bitmap clears the view.
		Bitmap bitmap = decodeBase64(response.getWound()
				.getWoundEvaluation().getGalleryImageBase64());
		tuImageView.setImageBitmap(bitmap);
		// pd is only non-null after showProgress has run.
		if (pd != null)
			pd.dismiss();
	}

	/**
	 * return a bitmap from the base 64 encoded string
	 */
	private Bitmap decodeBase64(String input) {
		// decodeByteArray returns null when the bytes are not a decodable image.
		byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedBytes, 0,
				decodedBytes.length);
	}

}
