package com.ta.mwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ta.mwd.activity.Camera2Activity;
import com.ta.mwd.activity.CameraDelegateActivity;
import com.ta.mwd.activity.ChooseModelActivity;
import com.ta.mwd.activity.PatientListActivity;
import com.ta.mwd.activity.PlaceTargetActivity;
import com.ta.mwd.activity.ReportDeliveryActivity;
import com.ta.mwd.activity.UrgentReportPromptActivity;
import com.ta.mwd.activity.WoundFormularyActivity;
import com.ta.mwd.activity.WoundImageActivity;
import com.ta.mwd.activity.WoundListActivity;
import com.ta.mwd.activity.WoundObsActivity;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.ReportNotification;
import com.ta.mwd.model.ReportStatusEnum;
import com.ta.mwd.model.Wound;
import com.ta.mwd.stub.server.StandInServer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Wound list, adding a wound, the camera hand-off, stat report and report delivery. */
@RunWith(RobolectricTestRunner.class)
public class WoundJobsTest extends WoundTestSupport {

    @Test
    public void woundListShowsEachWoundsLastUpdateImagesModelAndThumbnail() throws Exception {
        // The third argument picks the patient by position; two rows are expected next.
        WoundListActivity wounds = openWoundList("jsmith", "Wound#123", 1);  // Becker
        ListView rows = rowsOf(wounds, 2);
        // Only the day is compared, so the expected text matches at any time of day; 86_400_000 ms
        // is one day, giving updates 7 and 3 days back with 2 and 1 images.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String[] expected = {
            "Updated: " + day.format(System.currentTimeMillis() - 7 * 86_400_000L) + ", Images: 2",
            "Updated: " + day.format(System.currentTimeMillis() - 3 * 86_400_000L) + ", Images: 1"};
        for (int i = 0; i < 2; i++) {
            // A fresh row view is built from the adapter for each position, so the check does not
            // depend on which rows the ListView has laid out.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.wound_list_last_updated2)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.wound_list_wound_model_wrapped_model)).getDrawable());
            assertNotNull(((ImageView) row.findViewById(R.id.wound_list_thumbnail)).getDrawable());
        }
        // The container keeps the loaded wounds, so its size must match the two rows.
        assertEquals(2, mwc().getWoundList().size());
        offline(true);  // Reload sends nothing: the spinner goes with the notice
        shadowOf(wounds).clickMenuItem(R.id.action_wound_list_reload);
        assertEquals(OkCancelEnum.NO_CONNECTION.name(), title(waitForDialog(wounds)));
        assertFalse(spinnerShowing());
        offline(false);

        // two more wounds on the front model: each row's model shows the marker at its own place only
        float[][] places = {{0.2f, 0.3f}, {0.5f, 0.6f}};
        // Each pass adds a wound at the given fractions of the model, answers No to the stat
        // report and takes item 0 of the completion list, so the loop ends on a new
        // WoundListActivity each time.
        for (float[] p : places) {
            UrgentReportPromptActivity prompt = addWound(wounds, p[0], p[1]);
            click(prompt, R.id.send_report_notif_button_no);
            shadowOf(alert(waitForDialog(prompt))).clickOnItem(0);  // Return to wound list
            wounds = follow(WoundListActivity.class);
        }
        // The two added wounds follow the two already there, at positions 2 and 3.
        rows = rowsOf(wounds, 4);
        for (int i = 0; i < 2; i++) {
            // The stored site x is the exact fraction touched, hence the zero tolerance.
            assertEquals(places[i][0], mwc().getWoundList().get(2 + i).getSitex().floatValue(), 0);
            ImageView shown = rows.getAdapter().getView(2 + i, null, rows).findViewById(R.id.wound_list_wound_model_wrapped_model);
            Bitmap model = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            for (int j = 0; j < 2; j++) {  // the marker's centre: 24 px from its top-left corner
                // The sample point is the fraction times the bitmap size plus 24 px; for example,
                // 0.2 on a 500 px wide bitmap gives x = 100 + 24 = 124.
                int pixel = model.getPixel((int) (places[j][0] * model.getWidth()) + 24, (int) (places[j][1] * model.getHeight()) + 24);
                // A pixel counts as marked when red is above 200 and green below 100; it must be
                // marked only when j == i, so row 2 carries only the first new wound and row 3
                // only the second.
                assertEquals("wound " + j + " marked on row " + (2 + i), i == j, Color.red(pixel) > 200 && Color.green(pixel) < 100);
            }
        }
    }

    @Test
    public void newWoundFromEmptyListThroughStatReport() throws Exception {
        // With no wounds the list opens on NO_WOUNDS_FOUND, and the container has no most recent
        // evaluation date.
        WoundListActivity wounds = emptyWoundList(3);  // Dubois: no wounds
        OkCancelDialogFragment none = waitForDialog(wounds);
        assertEquals(OkCancelEnum.NO_WOUNDS_FOUND.name(), title(none));
        assertNull(mwc().getMostRecentEvalDate());
        press(none, AlertDialog.BUTTON_POSITIVE);

        // Adding a wound first asks the emergency question; its negative button continues, and its
        // positive button stops, as the next test shows.
        shadowOf(wounds).clickMenuItem(R.id.action_wound_add);
        OkCancelDialogFragment emerg = waitForDialog(wounds);
        assertEquals(OkCancelEnum.MWD_SEEK_EMERG_ATTN2.name(), title(emerg));
        press(emerg, AlertDialog.BUTTON_NEGATIVE);  // Continue

        ChooseModelActivity choose = follow(ChooseModelActivity.class);
        GridView grid = choose.findViewById(R.id.activity_choose_model);
        // Two models are offered, and position 1 ends up stored as model id 2 at the end of this
        // test.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);  // back model
        PlaceTargetActivity place = follow(PlaceTargetActivity.class);
        View model = place.findViewById(R.id.place_target_model);
        // Touching at a quarter of the width and half the height is stored as site 0.25 and 0.50;
        // BigDecimal.equals compares scale too, so the expected values are written with two
        // places.
        touch(model, MotionEvent.ACTION_DOWN, model.getWidth() * 0.25f, model.getHeight() * 0.5f);
        OkCancelDialogFragment cont = waitForDialog(place);
        assertEquals(OkCancelEnum.CAPTURE_CONTINUE.name(), title(cont));
        press(cont, AlertDialog.BUTTON_POSITIVE);

        // The camera permission is granted before the delegate starts, so it can pass straight to
        // Camera2Activity without a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        CameraDelegateActivity delegate = follow(CameraDelegateActivity.class);
        // No woundId extra is what marks the capture as a new wound rather than a new evaluation.
        assertFalse(delegate.getIntent().hasExtra("woundId"));  // new wound
        Camera2Activity camera = waitAndFollow(Camera2Activity.class);
        WoundImageActivity image = takePicture(camera, jpeg(1600, 1200));
        click(image, R.id.continue_button);
        WoundObsActivity obs = waitAndFollow(WoundObsActivity.class);
        // Evaluation id 5 is the next after the four evaluations in the server's seed.
        assertEquals(5, obs.getIntent().getIntExtra("newEvaluationId", 0));
        View obsContinue = obs.findViewById(R.id.obs_continue_button);
        // The continue button appears only once the form has loaded, so clicking earlier would do
        // nothing.
        waitFor("the documentation form", () -> obsContinue.getVisibility() == View.VISIBLE);
        click(obs, R.id.obs_continue_button);
        WoundFormularyActivity formulary = follow(WoundFormularyActivity.class);
        click(formulary, R.id.formulary_continue_button);
        UrgentReportPromptActivity prompt = waitAndFollow(UrgentReportPromptActivity.class);
        // Yes on the prompt must send exactly one URGENT notification, naming only the new
        // evaluation 5.
        click(prompt, R.id.send_report_notif_button_yes);
        OkCancelDialogFragment done = waitForDialog(prompt);
        assertEquals(OkCancelEnum.WORKFLOW_COMPLETE.name(), title(done));
        List<ReportNotification> sent = StandInServer.notifications();
        assertEquals(1, sent.size());
        assertEquals(ReportStatusEnum.URGENT, sent.get(0).getReportStatus());
        assertEquals(List.of(5), sent.get(0).getWoundEvaluationIds());

        shadowOf(alert(done)).clickOnItem(0);  // Return to wound list
        ListView rows = rowsOf(follow(WoundListActivity.class), 1);
        TextView updated = rows.getAdapter().getView(0, null, rows).findViewById(R.id.wound_list_last_updated2);
        assertTrue(updated.getText().toString(), updated.getText().toString().endsWith("Images: 1"));
        Wound added = mwc().getWoundList().get(0);
        // The back model chosen at grid position 1 is stored as model id 2.
        assertEquals(Integer.valueOf(2), added.getModelId());
        assertEquals(new BigDecimal("0.25"), added.getSitex());
        assertEquals(new BigDecimal("0.50"), added.getSitey());
    }

    @Test
    public void emergencyStopMarksThePatientAndReturnsToTheList() throws Exception {
        WoundListActivity wounds = emptyWoundList(3);  // Dubois
        press(waitForDialog(wounds), AlertDialog.BUTTON_POSITIVE);  // no wounds
        shadowOf(wounds).clickMenuItem(R.id.action_wound_add);
        // Positive on the emergency question means Stop.
        press(waitForDialog(wounds), AlertDialog.BUTTON_POSITIVE);  // Stop
        // peekNextStartedActivity leaves the intent queued, so follow can still pick it up below.
        Intent back = shadowOf(app()).peekNextStartedActivity();
        // FLAG_ACTIVITY_CLEAR_TOP returns to the existing patient list instead of stacking a new
        // one over the wound screens.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        UUID dubois = mwc().getSelectedPatient().getPatientId();
        // The stop records "!" against the patient's UUID, and the patient list then shows that
        // mark before the name.
        assertEquals("!", mwc().getEmergPatientMap().get(dubois));
        ListView list = follow(PatientListActivity.class).findViewById(R.id.patient_list_view);
        // Dubois is the fourth of the four patients, at position 3.
        waitFor("the patient list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        String name = ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.patient_name)).getText().toString();
        assertEquals("! Dubois, Eleanor", name);
    }

    @Test
    public void newEvaluationOfAnExistingWoundCarriesItsIds() throws Exception {
        WoundListActivity wounds = openWoundList("jsmith", "Wound#123", 1);  // Becker, wound 1 (evals 1, 2)
        // Row 0 is wound 1, whose newest evaluation is 2; both ids must travel to the camera as
        // extras.
        Camera2Activity camera = newEvaluationCamera(wounds, rowsOf(wounds, 2), 0);
        assertEquals(1, camera.getIntent().getIntExtra("woundId", 0));
        assertEquals(2, camera.getIntent().getIntExtra("mostRecentEvaluationId", 0));
        ImageView underlay = camera.findViewById(R.id.underlay);
        // The previous image loads into the underlay asynchronously, so it is awaited before the
        // toggle is clicked.
        waitFor("the last image as underlay", () -> underlay.getDrawable() != null);
        click(camera, R.id.toggle_overlay);
        assertEquals(View.VISIBLE, underlay.getVisibility());

        WoundImageActivity image = takePicture(camera, jpeg(1200, 900));
        // The last image is seven days old, so the image screen must show no dialog at once.
        assertNull("no debridement question a week after the last image", dialog(image));
        click(image, R.id.continue_button);
        WoundObsActivity obs = waitAndFollow(WoundObsActivity.class);
        assertEquals(1, obs.getIntent().getIntExtra("woundId", 0));
        assertEquals(5, obs.getIntent().getIntExtra("newEvaluationId", 0));
        assertEquals(2, obs.getIntent().getIntExtra("mostRecentEvaluationId", 0));
        // The server's record of evaluation 5 leads to its wound and that wound's evaluations: the
        // two seeded ones plus the new one make 3.
        List<?> evals = server(server(serverEval(5), "wound"), "evals");
        assertEquals("the evaluation went to wound 1", 3, evals.size());
    }

    @Test
    public void cameraRefusalShowsTheErrorDialogWhoseOkLeaves() throws Exception {
        WoundListActivity wounds = openWoundList("jsmith", "Wound#123", 1);
        ListView rows = rowsOf(wounds, 2);
        // Row 1's documentation button starts a new evaluation of that wound, and the negative
        // button continues past the emergency question.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.wound_list_doc_button).performClick();
        press(waitForDialog(wounds), AlertDialog.BUTTON_NEGATIVE);
        // With the permission denied, the delegate has to ask for it instead of opening the
        // camera.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        CameraDelegateActivity delegate = follow(CameraDelegateActivity.class);
        waitFor("the permission request", () -> shadowOf(delegate).getLastRequestedPermission() != null);
        int code = shadowOf(delegate).getLastRequestedPermission().requestCode;
        // The request is answered by calling the callback directly with the code the delegate
        // used, since nothing else answers it here.
        delegate.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // The error dialog is found by the tag "MWC", and its message argument must be the
        // request_permission string.
        CameraDelegateActivity.ErrorDialog error = (CameraDelegateActivity.ErrorDialog) delegate.getFragmentManager().findFragmentByTag("MWC");
        assertEquals(app().getString(R.string.request_permission), error.getArguments().getString("message"));
        // The only started activity is the system permission request; the second poll returning
        // null shows the camera was never opened.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // OK on the error dialog must finish the delegate once the main looper has run.
        assertTrue(alert(error).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
        assertTrue(delegate.isFinishing());
    }

    @Test
    public void statReportNoSendsNothingAndWorkflowCompleteOffersThePatientList() throws Exception {
        // The helper returns the documentation form already open; the comment names the patient
        // and wound it reaches.
        WoundObsActivity obs = documentationForm(0, 0, 1);  // Alvarez, wound 3
        click(obs, R.id.obs_continue_button);
        click(follow(WoundFormularyActivity.class), R.id.formulary_continue_button);
        UrgentReportPromptActivity prompt = waitAndFollow(UrgentReportPromptActivity.class);
        // No on the stat-report prompt still completes the workflow, but the server must have
        // recorded no notification.
        click(prompt, R.id.send_report_notif_button_no);
        OkCancelDialogFragment done = waitForDialog(prompt);
        assertEquals(OkCancelEnum.WORKFLOW_COMPLETE.name(), title(done));
        assertTrue(StandInServer.notifications().isEmpty());
        // Item 1 of the completion list goes to the patient list, and the sourceDialog extra tells
        // that screen how it was reached.
        shadowOf(alert(done)).clickOnItem(1);  // Return to patient list
        PatientListActivity list = follow(PatientListActivity.class);
        assertEquals("afterPatientAdd", list.getIntent().getStringExtra("sourceDialog"));
    }

    @Test
    public void reportDeliverySendsToTheChosenListsWithTheChosenStatus() throws Exception {
        // Opening Becker's wound list first selects the patient that the delivery screen reports
        // on.
        rowsOf(openWoundList("jsmith", "Wound#123", 1), 2);  // Becker
        Intent intent = new Intent(app(), ReportDeliveryActivity.class).putExtra("newEvaluationId", 2);
        offline(true);
        // Opened offline, the delivery screen shows a dialog at once, which is dismissed so the
        // Send button can be clicked.
        ReportDeliveryActivity offline = start(ReportDeliveryActivity.class, intent);
        dialog(offline).dismiss();
        click(offline, R.id.send_report_notif_button);  // with no lists shown, Send says there is no connection
        assertEquals(OkCancelEnum.NO_CONNECTION.name(), title(waitForDialog(offline)));
        offline(false);
        ReportDeliveryActivity delivery = start(ReportDeliveryActivity.class, intent);
        // Back online, the mailing lists arrive asynchronously and are awaited before the adapter
        // is read.
        android.widget.ExpandableListView lists = delivery.findViewById(R.id.expandableListView);
        waitFor("the mailing lists", () -> lists.getExpandableListAdapter() != null);
        android.widget.ExpandableListAdapter a = lists.getExpandableListAdapter();
        assertEquals(2, a.getGroupCount());
        // In a group view, child 1 is the group's name, and below, child 0 is clicked to check the
        // whole group.
        ViewGroup team = (ViewGroup) a.getGroupView(0, false, null, lists);
        assertEquals("Wound care team", ((TextView) team.getChildAt(1)).getText().toString());
        assertEquals("RN Jane A Smith", a.getChild(0, 0));
        assertEquals("Dr. Michael Lee MD", a.getChild(0, 1));
        ((ViewGroup) a.getGroupView(1, false, null, lists)).getChildAt(0).performClick();  // Attending physicians
        // Urgent then Routine: the last status chosen is the one sent.
        click(delivery, R.id.report_status_urgent);
        click(delivery, R.id.report_status_routine);
        click(delivery, R.id.send_report_notif_button);
        OkCancelDialogFragment done = waitForDialog(delivery);
        assertEquals(OkCancelEnum.WORKFLOW_COMPLETE.name(), title(done));
        ReportNotification sent = StandInServer.notifications().get(0);
        assertEquals(ReportStatusEnum.ROUTINE, sent.getReportStatus());
        assertEquals(List.of(2), sent.getEmailListIds());
        assertEquals(List.of(2), sent.getWoundEvaluationIds());
        assertEquals(BECKER, sent.getPateintId());
        List<String> mail = StandInServer.outbox();
        assertEquals(1, mail.size());
        // Exactly one mail goes out, addressed to the member of the checked list.
        assertTrue(mail.get(0), mail.get(0).startsWith("To: michael.lee@riverside.example"));

        // unchecked again, Send sends no list, and the server's refusal is shown instead of completion
        done.dismiss();
        ((ViewGroup) a.getGroupView(1, false, null, lists)).getChildAt(0).performClick();
        // With the group unchecked, Send goes with no list, the server's refusal message is shown
        // as NOTICE_GENERAL, and no second notification is recorded.
        click(delivery, R.id.send_report_notif_button);
        OkCancelDialogFragment refused = waitForDialog(delivery);
        assertEquals(OkCancelEnum.NOTICE_GENERAL.name(), title(refused));
        assertEquals("Choose at least one mailing list.", refused.getArguments().getString("message"));
        assertEquals(1, StandInServer.notifications().size());
    }
}
