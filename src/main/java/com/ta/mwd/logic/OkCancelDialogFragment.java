/*
 * Shows one of many modal alert dialogs, picking its kind from the OkCancelEnum named by the
 * "title" argument. onCreate reads the bundle into fields. onCreateDialog uses the kind to build
 * the title text, an optional HTML message and either buttons or an option list. onStart then
 * places the window on screen. Buttons either close the dialog, open another activity, or call
 * doLogout. doLogout sends an AUTH DELETE_SESSION request and opens LoginActivity when the reply
 * arrives. The code shares app-wide state through MwcApplication.get(): the session, the emergency
 * map, the debridement flag and the selected patient.
 */
package com.ta.mwd.logic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ta.mwd.R;
import com.ta.mwd.activity.CameraDelegateActivity;
import com.ta.mwd.activity.ChooseModelActivity;
import com.ta.mwd.activity.LoginActivity;
import com.ta.mwd.activity.PatientAddActivity;
import com.ta.mwd.activity.PatientDocumentationActivity;
import com.ta.mwd.activity.PatientListActivity;
import com.ta.mwd.activity.WoundListActivity;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.StatusEnum;

import java.util.HashMap;
import java.util.UUID;

/**
 * Callers must put a "title" string naming an OkCancelEnum constant into the arguments. Without
 * arguments, or without that key, onCreate throws. A name that is not a constant makes valueOf
 * throw IllegalArgumentException. The setters for emergency attention, wound id and evaluation id
 * are not bundle-backed, so they must be called before the dialog is shown.
 */
public class OkCancelDialogFragment extends DialogFragment {
	/**
	 * Used as the fragment tag when getPatientDocumentation shows the no-connection dialog.
	 */
	private static final String TAG = "MWC";
	private String[] addWoundOptions = { " Add new wound" };
	private int[] addWoundIcons = { R.drawable.ic_add_circle_outline_white_24dp };
	/**
	 * Options are paired with afterPatientAddIcons by index, and the AFTER_PATIENT_ADD click
	 * handler switches on that same index. Reordering the labels means reordering the icons and
	 * the switch cases together.
	 */
	private String[] afterPatientAddOptions = { " Add patient documentation", " Add another new patient", " Return to patient list" };
	private int[] afterPatientAddIcons = { R.drawable.ic_add_circle_outline_white_24dp, R.drawable.ic_add_circle_outline_white_24dp, R.drawable.ic_arrow_back_white_24dp };
	/**
	 * Index-paired with workflowCompleteIcons: 0 opens the wound list, 1 the patient list, 2 logs
	 * out, matching the WORKFLOW_COMPLETE switch.
	 */
	private String[] workflowCompleteOptions = { " Return to wound list", " Return to patient list", " Logout" };
	private int[] workflowCompleteIcons = { R.drawable.ic_arrow_back_white_24dp, R.drawable.ic_arrow_back_white_24dp, R.drawable.ic_exit_to_app_white_24dp };

	/**
	 * Read from the "contactPhone" argument and shown by the ABOUT and HELP dialogs.
	 */
	private String contactPhone;
	/**
	 * Not read from the bundle; set through setEmergencyAttention. The urgent dialogs use it as
	 * the patient key in the app-wide emergency map. MWD_SEEK_EMERG_ATTN2 also passes it on as the
	 * "patientId" extra.
	 */
	private UUID emergencyAttention;

	/**
	 * Parsed in onCreate from the "patientId" argument; stays null when that argument is absent or
	 * empty.
	 */
	private UUID patientId;
	private String brand;
	/**
	 * Selects the dialog kind for both onCreateDialog and onStart; set in onCreate, which runs
	 * before both.
	 */
	private OkCancelEnum title;
	private String version;
	/**
	 * Most kinds wrap this text in a black font tag and pass it through Html.fromHtml, so any
	 * markup in it is rendered rather than shown literally.
	 */
	private String message;
	private String contactEmail;
	private String contactEnvironment;
	private String companyUrl;
	/**
	 * Rebuilt on each doLogout call.
	 */
	private MWCContainer logoutContainer;
	private PatientListAdapter patientListAdapter;
	/**
	 * Captured in onStart and used by remoteLogoutResponse, which runs later when the network
	 * reply arrives. It is null until onStart has run.
	 */
	private Context context;
	/**
	 * Set through setWoundId and sent as the "woundId" extra by the MWD_SEEK_EMERG_ATTN Continue
	 * button.
	 */
	private Integer woundId;
	/**
	 * Set through setMostRecentEvaluationId and sent as the "mostRecentEvaluationId" extra
	 * alongside woundId.
	 */
	private Integer mostRecentEvaluationId;

	/**
	 * The PATIENT_ID_REQUIRED OK button calls onSetPatientDocFocus("patientId") on the host
	 * activity. It casts the host to PatientDocumentationActivity, so that kind must be shown only
	 * from that activity or the cast throws ClassCastException.
	 */
	public interface IPatientDocFocus {
		void onSetPatientDocFocus(String fieldName);
	}

	/**
	 * By onStart the framework has already built the dialog through onCreateDialog, so
	 * getDialog().getWindow() exists and can be positioned here. CAPTURE_CONTINUE sits at the
	 * bottom centre. Each other listed kind is centred both ways. A kind in neither list keeps the
	 * window's default gravity.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Kept for remoteLogoutResponse; every path to doLogout is a button click, which can only
		// happen after this line has run.
		this.context = getActivity();
		Window window = getDialog().getWindow();
		switch( title ) {
			case CAPTURE_CONTINUE:
				window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				break;
			case ABOUT:
			case NOTICE_GENERAL:
			case NO_WOUNDS_FOUND:
			case LOGOUT:
			case LOGOUT_DOC_FORM:
			case HELP:
			case RESET_PASSWORD:
			case BAD_LOGIN:
			case MISSING_LOGIN_INFO:
			case RE_LOGIN:
			case MISSING_PATIENT_ADD_INFO:
			case AFTER_PATIENT_ADD:
			case LOGOUT_UNCAUGHT_EXCEPTION:
			case MISSING_NOTE_ADD_INFO:
			case AFTER_NOTE_ADD:
			case NO_ANALYSIS_DATA:
			case NO_PATIENT_DATA:
			case SESSION_BAD_OR_EXPIRED:
			case NO_NOTES:
			case IDLE_TIMEOUT:
			case DEBRIDEMENT:
			case NO_CONNECTION:
			case AFTER_IMAGE_CAPTURE_BACK:
			case ACCOUNT_LOCKED:
			case MUST_GRANT_CAMERA_PERM:
			case MWD_SEEK_EMERG_ATTN:
			case MWD_SEEK_EMERG_ATTN2:
			case PATIENT_ID_REQUIRED:
			case WORKFLOW_COMPLETE:
			case CREATE_PATIENT_FAILED:
			case BAD_EMAIL:
			case BAD_PHONE:
			case REQUIRES_AUTH_CONTACT_INFO:
				window.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
				break;
		}
	}

	/**
	 * Builds the dialog for the kind in title. Each case sets the custom title text, usually an
	 * HTML message, and its buttons or option list. A kind matching no case still gets a dialog,
	 * but with no title text, message or buttons. For example, NOTICE_GENERAL with message "Saved
	 * <b>ok</b>" produces "<font color='#000000'>Saved <b>ok</b></font>". Html.fromHtml renders
	 * that in black with "ok" in bold.
	 */
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		// With setCancelable(false) and setCanceledOnTouchOutside(false) below, neither the back
		// key nor a touch outside closes the dialog; only its own buttons or list items do.
		setCancelable(false);
		// One builder serves whichever case runs; each case that builds HTML clears it with
		// setLength(0) first.
		StringBuilder sb = new StringBuilder();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with no parent because setCustomTitle hands it to the AlertDialog, which
		// attaches it in its title area.
		View dialogViewTitle = inflater.inflate(R.layout.dialog_ok_cancel_title, null);
		TextView alertTitle = dialogViewTitle.findViewById(R.id.ok_cancel_title_textview);
		switch( title ) {
			case CAPTURE_CONTINUE:
				alertTitle.setText(" Continue?");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				// Opens CameraDelegateActivity with no wound or evaluation extras, unlike the
				// emergency Continue button.
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						Intent captureImageIntent = new Intent(getActivity(), CameraDelegateActivity.class);
						getActivity().startActivity(captureImageIntent);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case ABOUT:
				sb.setLength(0);
				// Any of these arguments missing from the bundle is null, and StringBuilder.append
				// writes it as the text "null" in the About box.
				sb
						.append("<font color='#000000'>")
						.append("Version: ")
						.append(version)
						.append("<br/><br/>")
						.append(brand)
						.append("<br/>")
						.append(companyUrl)
						.append("<br/><br/>")
						.append(contactPhone)
						.append("<br/>")
						.append(contactEmail)
						.append("<br/><br/>")
						.append(contactEnvironment)
						.append("</font>");
				alertTitle.setText(" About");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case NOTICE_GENERAL:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				// This kind takes its title and button text from string resources; the other kinds
				// use literal strings.
				alertTitle.setText(getString(R.string.notice));
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case NO_WOUNDS_FOUND:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append("<br><br>")
						.append("Use the PLUS icon above to add a wound.")
						.append("</font>");
				alertTitle.setText(" No Wounds Found");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case LOGOUT:
				alertTitle.setText(" Confirm Logout");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				// Unlike LOGOUT_DOC_FORM, this confirmation ignores the message argument and
				// always shows the same fixed text.
				dialogBuilder.setMessage(Html.fromHtml("Logging out will end your current session. Are you sure?"));
				dialogBuilder.setPositiveButton("Yes, Logout", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						doLogout();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case LOGOUT_DOC_FORM:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Confirm Logout");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("Yes, Logout", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						doLogout();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case HELP:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append("Contact us for help: <br/><br/>")
						.append(contactPhone)
						.append("<br/>")
						.append(contactEmail)
						.append("</font>");
				alertTitle.setText(" Help");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case RESET_PASSWORD:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Reset Your Password");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
						// FLAG_ACTIVITY_CLEAR_TOP means that if LoginActivity is already in the
						// back stack, the activities above it are finished and it is brought
						// forward instead of stacked again.
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().startActivity(intent);
					}
				});
				break;
			case BAD_LOGIN:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Login Failed");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case MISSING_LOGIN_INFO:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Login Failed");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case RE_LOGIN:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Logout Failed");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case MISSING_PATIENT_ADD_INFO:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Missing Data");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case AFTER_PATIENT_ADD:
				alertTitle.setText(" Patient Added");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				// A tappable option list replaces the buttons; pos is the index into
				// afterPatientAddOptions. The dialog is dismissed and the host activity finished
				// before the next screen opens. finish() only schedules the end, so getActivity()
				// still returns the host for the calls that follow.
				dialogBuilder.setAdapter(new DialogOptionsArrayAdapter(getActivity(), afterPatientAddOptions, afterPatientAddIcons), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface d, int pos ) {
						dismiss();
						getActivity().finish();
						Intent intent;
						switch( pos ) {
							case 0:
								// The documentation screen opens only when the network reply comes
								// back, through patientDocResponse, using this host as its
								// context.
								getPatientDocumentation(getActivity());
								break;
							case 1:
								intent = new Intent(getActivity(), PatientAddActivity.class);
								getActivity().startActivity(intent);
								break;
							case 2:
								intent = new Intent(getActivity(), PatientListActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								// The PatientListActivity extra "sourceDialog" = "afterPatientAdd"
								// is sent here and also by WORKFLOW_COMPLETE option 1.
								intent.putExtra("sourceDialog", "afterPatientAdd");
								getActivity().startActivity(intent);
								break;
						}
					}
				});
				break;
			case LOGOUT_UNCAUGHT_EXCEPTION:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Apologies!");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						// doLogout has already cleared the local session and started the request,
						// so ending the process right away leaves no session data in memory.
						doLogout();
						System.exit(0);
					}
				});
				break;
			case MISSING_NOTE_ADD_INFO:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Missing Content");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case AFTER_NOTE_ADD:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Note Status");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
						// CLEAR_TOP returns to an existing WoundListActivity in the back stack,
						// finishing the note screens above it.
						Intent intent = new Intent(getActivity(), WoundListActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().startActivity(intent);
					}
				});
				break;
			case NO_ANALYSIS_DATA:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" No Data");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case NO_PATIENT_DATA:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" No Data");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case SESSION_BAD_OR_EXPIRED:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Expired Session");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						// Both logout and dismiss run on OK; IDLE_TIMEOUT below only logs out and
						// relies on the button click closing the dialog.
						doLogout();
						dialog.dismiss();
					}
				});
				break;
			case NO_NOTES:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" No Notes");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case IDLE_TIMEOUT:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Idle Time Exceeded");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						doLogout();
					}
				});
				break;
			case DEBRIDEMENT:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Debridement Check");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int whichButton ) {
								// Only "Yes" changes the flag; WoundImageActivity clears it for
								// each image, so "No" leaves it false.
								MwcApplication.get().setDebridement(true);
								dialog.dismiss();
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int whichButton ) {
								dialog.dismiss();
							}
						});
				break;
			case NO_CONNECTION:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" No Connection");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case AFTER_IMAGE_CAPTURE_BACK:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Warning!");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder
						.setPositiveButton("Back", new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int whichButton ) {
								Intent intent = new Intent(getActivity(), WoundListActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								getActivity().startActivity(intent);
							}
						})
						.setNegativeButton("Document", new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int whichButton ) {
								dialog.dismiss();
							}
						});
				break;
			case ACCOUNT_LOCKED:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Locked Account");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case MUST_GRANT_CAMERA_PERM:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Camera Permission Required");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case MWD_SEEK_EMERG_ATTN:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Urgent!");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder
						.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int whichButton ) {
								// mark the patient with "!" in the emergency map
								if (getEmergencyAttention() != null) {
									MwcApplication.get().setEmergencyAttention(getEmergencyAttention());
									if (MwcApplication.get().getEmergPatientMap() == null)
										MwcApplication.get().setEmergPatientMap(new HashMap<UUID, String>());
									MwcApplication.get().getEmergPatientMap().put(getEmergencyAttention(), "!");
								}
								Intent intent = new Intent(getActivity(), PatientListActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								getActivity().startActivity(intent);
							}
						})
						.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int whichButton ) {
								// Continue stores null under the patient key only when the
								// app-wide patient list is non-empty. That clears an earlier "!"
								// mark while keeping the key: for patient u, Stop leaves {u:"!"}
								// and a later Continue leaves {u:null}. A null emergencyAttention
								// becomes a null key, which HashMap accepts.
								if (MwcApplication.get().getPatientList() != null && !MwcApplication.get().getPatientList().isEmpty()) {
									if (MwcApplication.get().getEmergPatientMap() == null)
										MwcApplication.get().setEmergPatientMap(new HashMap<UUID, String>());
									MwcApplication.get().getEmergPatientMap().put(getEmergencyAttention(), null);
								}
								Intent captureImageIntent = new Intent(getActivity(), CameraDelegateActivity.class);
								// Carries the wound and evaluation set through the setters, so
								// these must be set before the dialog is shown.
								captureImageIntent.putExtra("woundId", woundId);
								captureImageIntent.putExtra("mostRecentEvaluationId", mostRecentEvaluationId);
								getActivity().startActivity(captureImageIntent);
							}
						});
				break;
			case MWD_SEEK_EMERG_ATTN2:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Urgent!");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder
						.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int whichButton ) {
								// mark the patient with "!" in the emergency map
								if (getEmergencyAttention() != null) {
									MwcApplication.get().setEmergencyAttention(getEmergencyAttention());
									if (MwcApplication.get().getEmergPatientMap() == null)
										MwcApplication.get().setEmergPatientMap(new HashMap<UUID, String>());
									MwcApplication.get().getEmergPatientMap().put(getEmergencyAttention(), "!");
								}
								Intent intent = new Intent(getActivity(), PatientListActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								getActivity().startActivity(intent);
							}
						})
						.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int whichButton ) {
								if (MwcApplication.get().getPatientList() != null && !MwcApplication.get().getPatientList().isEmpty()) {
									if (MwcApplication.get().getEmergPatientMap() == null)
										MwcApplication.get().setEmergPatientMap(new HashMap<UUID, String>());
									MwcApplication.get().getEmergPatientMap().put(getEmergencyAttention(), null);
								}
								// This kind continues to ChooseModelActivity instead of the
								// camera, passing the emergencyAttention UUID as the "patientId"
								// extra.
								Intent intent = new Intent(getActivity(), ChooseModelActivity.class);
								intent.putExtra("patientId", getEmergencyAttention());
								getActivity().startActivity(intent);
							}
						});
				break;
			case PATIENT_ID_REQUIRED:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Missing Data");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						// The dialog is closed before focus moves to the patient id field on the
						// host screen.
						dialog.dismiss();
						((PatientDocumentationActivity)getActivity()).onSetPatientDocFocus("patientId");
					}
				});
				break;
			case WORKFLOW_COMPLETE:
				alertTitle.setText(" Workflow Complete");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				// Option list indexed like workflowCompleteOptions. Unlike AFTER_PATIENT_ADD, the
				// host activity is not finished. Option 0 opens WoundListActivity with no flags,
				// so it is stacked on top of the current task.
				dialogBuilder.setAdapter(new DialogOptionsArrayAdapter(getActivity(), workflowCompleteOptions, workflowCompleteIcons), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface d, int pos ) {
						dismiss();
						Intent intent;
						switch( pos ) {
							case 0:
								intent = new Intent(getActivity(), WoundListActivity.class);
								getActivity().startActivity(intent);
								break;
							case 1:
								intent = new Intent(getActivity(), PatientListActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("sourceDialog", "afterPatientAdd");
								getActivity().startActivity(intent);
								break;
							case 2:
								// The logout reply later opens LoginActivity through the context
								// captured in onStart.
								doLogout();
								break;
						}
					}
				});
				break;
			case CREATE_PATIENT_FAILED:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Operation Failed");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case BAD_EMAIL:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Bad E-mail Format");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case BAD_PHONE:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Bad Phone Number Format");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
			case REQUIRES_AUTH_CONTACT_INFO:
				sb.setLength(0);
				sb
						.append("<font color='#000000'>")
						.append(message)
						.append("</font>");
				alertTitle.setText(" Missin Contact Info");
				dialogBuilder.setCustomTitle(dialogViewTitle);
				dialogBuilder.setMessage(Html.fromHtml(sb.toString()));
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						dialog.dismiss();
					}
				});
				break;
		}
		AlertDialog d = dialogBuilder.create();
		// A touch outside the dialog leaves it open, keeping the user's choice tied to a button.
		d.setCanceledOnTouchOutside(false);
		return d;
	}

	/**
	 * Runs before onCreateDialog, so every field the dialog cases read is already set. Missing
	 * keys leave the matching fields null. A non-empty "patientId" that is not a valid UUID makes
	 * UUID.fromString throw IllegalArgumentException.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// Retrieve data from the Bundle
		title = OkCancelEnum.valueOf(getArguments().getString("title"));
		version = getArguments().getString("version");
		contactPhone = getArguments().getString("contactPhone");
		contactEmail = getArguments().getString("contactEmail");
		contactEnvironment = getArguments().getString("contactEnvironment");
		companyUrl = getArguments().getString("companyUrl");
		brand = getArguments().getString("brand");
		message = getArguments().getString("message");
		String pidString = getArguments().getString("patientId");
		if (pidString != null && !pidString.isEmpty())
			patientId = UUID.fromString(pidString);
	}

	/**
	 * Logs out on the server and locally. The container is filled with the session user, session
	 * and installation before Utils.destroyLocalSession() runs, so those values are read before
	 * they are cleared. The request runs asynchronously and its reply goes to
	 * remoteLogoutResponse. Unlike getPatientDocumentation, no isConnected() check is made before
	 * execute.
	 */
	private void doLogout() {
		logoutContainer = new MWCContainer();
		logoutContainer.setUser(MwcApplication.get().sessionUser);
		logoutContainer.setSession(MwcApplication.get().sessionSession);
		logoutContainer.setInstallation(MwcApplication.get().sessionInstallation);
		logoutContainer.setModule(ModuleEnum.AUTH);
		logoutContainer.setOperation(OpEnum.DELETE_SESSION);
		final AsyncHttpRequest request = new AsyncHttpRequest(new IAsyncHttpRequest() {
			@Override
			public void onResponse( MWCContainer mwcContainer ) {
				remoteLogoutResponse(mwcContainer);
			}
		});
		request.execute(logoutContainer);
		Utils.destroyLocalSession();
	}

	/**
	 * Runs when the DELETE_SESSION reply arrives. It clears the local session a second time and
	 * then always opens LoginActivity, whatever the status. The reply is marked logged-out only
	 * when the server reports SUCCESS and the local session is confirmed null.
	 */
	private void remoteLogoutResponse( MWCContainer mwcContainer ) {
		Intent intent = new Intent(context, LoginActivity.class);
		// CLEAR_TOP with NEW_TASK brings LoginActivity to the front of its task and finishes any
		// activities stacked above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		Utils.destroyLocalSession();
		if (mwcContainer.getResponseStatus() == StatusEnum.SUCCESS && Utils.isLocalSessionNull())
			mwcContainer.setLogoutSuccessful(true);
		context.startActivity(intent);
	}

	public UUID getEmergencyAttention() {
		return emergencyAttention;
	}

	/**
	 * Must be called before the dialog is shown for MWD_SEEK_EMERG_ATTN and MWD_SEEK_EMERG_ATTN2,
	 * whose buttons read it.
	 */
	public void setEmergencyAttention( UUID emergencyAttention ) {
		this.emergencyAttention = emergencyAttention;
	}

	/**
	 * Returns the app-wide adapter from MwcApplication, not the patientListAdapter field.
	 */
	public PatientListAdapter getPatientListAdapter() {
		return MwcApplication.get().getPatientListAdapter();
	}

	public Integer getWoundId() {
		return woundId;
	}

	/**
	 * Set before showing MWD_SEEK_EMERG_ATTN; forwarded to CameraDelegateActivity by its Continue
	 * button.
	 */
	public void setWoundId( Integer woundId ) {
		this.woundId = woundId;
	}

	public Integer getMostRecentEvaluationId() {
		return mostRecentEvaluationId;
	}

	public void setMostRecentEvaluationId( Integer mostRecentEvaluationId ) {
		this.mostRecentEvaluationId = mostRecentEvaluationId;
	}

	/**
	 * Requests the documentation of MwcApplication's selectedPatient. The request carries the
	 * session user, session, installation, source, device size and app name under PATIENT
	 * GET_PATIENT_DOCUMENTATION. With no connection it shows the no-connection dialog tagged with
	 * TAG and sends nothing. Otherwise the reply goes to patientDocResponse, together with the
	 * context passed in here.
	 */
	private void getPatientDocumentation( final Context context ) {
		Patient patient = MwcApplication.get().selectedPatient;
		final MWCContainer mwcContainer = new MWCContainer();
		mwcContainer.setUser(MwcApplication.get().sessionUser);
		mwcContainer.setSession(MwcApplication.get().sessionSession);
		mwcContainer.setModule(ModuleEnum.PATIENT);
		mwcContainer.setOperation(OpEnum.GET_PATIENT_DOCUMENTATION);
		mwcContainer.setPatient(patient);
		mwcContainer.setInstallation(MwcApplication.get().sessionInstallation);
		mwcContainer.setSource(MwcApplication.get().source);
		mwcContainer.setDeviceSize(MwcApplication.get().deviceSize);
		// getString needs the fragment to still be attached, and this runs in the
		// AFTER_PATIENT_ADD click handler right after dismiss().
		mwcContainer.setApp(getString(R.string.Android_MWD_Provider));
		final AsyncHttpRequest request = new AsyncHttpRequest(new IAsyncHttpRequest() {
			@Override
			public void onResponse( MWCContainer mwcContainer ) {
				patientDocResponse(mwcContainer, context);
			}
		});
		if (request.isConnected())
			request.execute(mwcContainer);
		else
			Utils.showNoConnectionDialog(getFragmentManager(), TAG);
	}

	/**
	 * The reply's documentation, none included, replaces the app-wide one. A null container, or
	 * a missing patient, leaves the earlier app-wide patient unchanged. PatientDocumentationActivity
	 * is started either way.
	 */
	private void patientDocResponse( MWCContainer mwcContainer, Context context ) {
		if (mwcContainer != null)
			MwcApplication.get().setPatientDocumentation(mwcContainer.getPatientDocumentation());
		if (mwcContainer != null && mwcContainer.getPatient() != null)
			MwcApplication.get().setGlobalPatient(mwcContainer.getPatient());
		// Started with the context handed to getPatientDocumentation, the host activity at the
		// time of the click, not the context field set in onStart.
		Intent intent = new Intent(context, PatientDocumentationActivity.class);
		context.startActivity(intent);
	}

}
