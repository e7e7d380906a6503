/*
 * Robolectric tests that walk the wound documentation flow screen by screen and check what the app
 * shows and what the server stores. The main path starts on the observation form prefilled from an
 * earlier evaluation, edits it through spinners, the multi-select picker, text fields and the
 * tunnel and undermining drawing dialogs, then saves through the dressing formulary to the
 * urgent-report prompt. Other tests cover when the debridement question appears, where a dragged
 * marker is stored, a camera request after the session ends, and the legacy camera screen. The
 * view helpers walk the view tree by predicate, and the tests read shared state through mwc() and
 * the server records after each step. Each step picks up the activity the previous one started, so
 * the calls must run in the order written.
 */
package com.ta.mwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonParser;

import com.ta.mwd.activity.Camera1Activity;
import com.ta.mwd.activity.Camera2Activity;
import com.ta.mwd.activity.CameraDelegateActivity;
import com.ta.mwd.activity.ChooseModelActivity;
import com.ta.mwd.activity.MultiSelectActivity;
import com.ta.mwd.activity.PlaceTargetActivity;
import com.ta.mwd.activity.UrgentReportPromptActivity;
import com.ta.mwd.activity.WoundFormularyActivity;
import com.ta.mwd.activity.WoundImageActivity;
import com.ta.mwd.activity.WoundListActivity;
import com.ta.mwd.activity.WoundObsActivity;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.TunnelUndermineDialogFragment;
import com.ta.mwd.model.EvalCreateStageTwo;
import com.ta.mwd.model.Observation;
import com.ta.mwd.model.ObservationSelected;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.PatientDocumentation;
import com.ta.mwd.model.TunnelUndermineIntermed;
import com.ta.mwd.model.WoundEvaluation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The documentation form, dressings and save, and the rules the capture rests on. */
@RunWith(RobolectricTestRunner.class)
public class WoundDocumentationTest extends WoundTestSupport {

    /**
     * Depth-first, pre-order search that tests the root before its children and returns the first
     * match, or null when nothing in the subtree matches.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), p);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Each observation's spinner carries the observation id as its view id. Returns null once that
     * spinner is gone, which the tests use to check that a child list was removed.
     */
    private static Spinner spinner(WoundObsActivity obs, int obsId) {
        return (Spinner) find(obs.findViewById(R.id.activity_wound_obs), v -> v instanceof Spinner && v.getId() == obsId);
    }

    /**
     * The spinner's items are Observation objects, so the label is read from the model rather than
     * the rendered row.
     */
    private static String label(Spinner s) {
        return ((Observation) s.getSelectedItem()).getObsLabel();
    }

    /** The EditText of a text or textarea field, found after its label (whose id is the observation id). */
    private static EditText field(WoundObsActivity obs, int obsId) {
        // The exact-class test matches only plain TextView labels. An EditText, which is a
        // TextView subclass, is skipped even if it has the same id.
        View label = find(obs.findViewById(R.id.activity_wound_obs), v -> v.getClass() == TextView.class && v.getId() == obsId);
        ViewGroup row = (ViewGroup) label.getParent();
        // The input must be the label's next sibling in the same row. Searching inside that
        // sibling lets the EditText sit inside a wrapper layout.
        return (EditText) find(row.getChildAt(row.indexOfChild(label) + 1), v -> v instanceof EditText);
    }

    /**
     * Matches on the exact displayed text and returns the first such view in tree order.
     */
    private static TextView text(WoundObsActivity obs, String text) {
        return (TextView) find(obs.findViewById(R.id.activity_wound_obs), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps a multi-select row, toggles the given rows in MultiSelectActivity, Done, and hands the result back; the picker's request. */
    private Intent multiSelect(WoundObsActivity obs, int rowId, int... toggle) {
        // performClick returns true only when the row has a click listener, so this asserts that
        // the row opens the picker.
        assertTrue(obs.findViewById(rowId).performClick());
        // The request is only peeked, so it stays queued for follow() to start the picker, and it
        // is kept to route the result back.
        Intent request = shadowOf(app()).peekNextStartedActivity();
        MultiSelectActivity pick = follow(MultiSelectActivity.class);
        RecyclerView list = pick.findViewById(R.id.recyclerv_view);
        // Toggles are adapter positions. The view holders must already be laid out for
        // findViewHolderForAdapterPosition to return them.
        for (int i : toggle) list.findViewHolderForAdapterPosition(i).itemView.performClick();
        // the picks outlast a pause and resume (screen off) before Done
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(pick);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(pick);
        click(pick, R.id.formulary_continue_button);
        // Done must finish the picker. Otherwise no result code or intent would be set.
        assertTrue(pick.isFinishing());
        // Feeds the picker's result code and intent into the form as an activity result keyed by
        // the original request, the way the framework would on return.
        shadowOf(obs).receiveResult(request, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        return request;
    }

    /**
     * Opens the tunnel or undermining dialog ("Add..." number n), draws through the points on the
     * overlay, which must cover exactly the image, then taps the button, which must show in the window.
     */
    private void draw(WoundObsActivity obs, int addLink, int button, float[]... points) {
        // The predicate keeps a counter across the tree walk. seen increments only after the text
        // matches, because && short-circuits, so addLink 0 picks the first "Add..." link in tree
        // order and 1 picks the second.
        View add = find(obs.findViewById(R.id.activity_wound_obs), new Predicate<View>() {
            int seen;
            public boolean test(View v) {
                return v instanceof TextView && "Add...".contentEquals(((TextView) v).getText()) && seen++ == addLink;
            }
        });
        assertTrue(add.performClick());
        // Lets the dialog fragment's transaction run so the fragment is attached before it is
        // looked up.
        settle();
        TunnelUndermineDialogFragment d = null;
        // Scans every attached fragment and keeps the last TunnelUndermineDialogFragment found.
        for (Fragment f : obs.getFragmentManager().getFragments()) if (f instanceof TunnelUndermineDialogFragment) d = (TunnelUndermineDialogFragment) f;
        View canvas = d.getDialog().findViewById(R.id.draw_tunnel), image = d.getDialog().findViewById(R.id.tunnel_undermine_imageview);
        int[] at = new int[2], imageAt = new int[2];
        canvas.getLocationInWindow(at);
        image.getLocationInWindow(imageAt);
        // The drawing overlay must share the image's window position and size. Only then are the
        // touch coordinates below the same as coordinates on the image.
        assertEquals(List.of(imageAt[0], imageAt[1], image.getWidth(), image.getHeight()), List.of(at[0], at[1], canvas.getWidth(), canvas.getHeight()));
        for (int i = 0; i < points.length; i++) {
            // The first point becomes DOWN, the last UP and the rest MOVE. With two points the
            // stroke is DOWN then UP, and with none nothing is drawn and only the button is
            // tapped.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(canvas, action, points[i][0], points[i][1]);
        }
        View tap = d.getDialog().findViewById(button), window = tap.getRootView();
        tap.getLocationInWindow(at);
        // Takes the button's centre in window coordinates and dispatches the taps from the root
        // view. The button therefore receives them only if it is really laid out at that spot.
        float x = at[0] + tap.getWidth() / 2f, y = at[1] + tap.getHeight() / 2f;
        // The button's bottom edge must lie within the window height, so a dialog taller than the
        // screen that pushes its buttons off-screen fails here.
        assertTrue("the button shows in the window", tap.getHeight() > 0 && at[1] + tap.getHeight() <= window.getHeight());
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);
        settle();
        // After dismissal the fragment no longer holds a dialog.
        assertNull("the dialog is closed", d.getDialog());
    }

    /** The dialog shows the message in a dark colour on its light background. */
    private static OkCancelDialogFragment readable(OkCancelDialogFragment f, String message) {
        // android.R.id.message is the standard AlertDialog message view.
        TextView shown = alert(f).findViewById(android.R.id.message);
        assertEquals(message, shown.getText().toString());
        // The message must be styled text. Each foreground-colour span it carries must have a
        // luminance below one half, which counts as dark on the dialog's light background.
        Spanned text = (Spanned) shown.getText();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            assertTrue("dark text", Color.luminance(span.getForegroundColor()) < 0.5f);
        }
        return f;
    }

    /**
     * Keys the selections by observation id. Two selections with the same id would leave only the
     * last one seen.
     */
    private static Map<Integer, ObservationSelected> byId(Set<ObservationSelected> sel) {
        Map<Integer, ObservationSelected> m = new HashMap<>();
        for (ObservationSelected o : sel) m.put(o.getObservationId(), o);
        return m;
    }

    @Test
    public void documentationFormPrefillsEditsAndSavesWithDressings() throws Exception {
        // documentationForm(patient index, wound index, evaluation id) opens the form used
        // throughout this test, and every assertion below reads from that same instance.
        WoundObsActivity obs = documentationForm(1, 0, 2);  // Becker, wound 1: prefilled from evaluation 2
        assertEquals("Pressure Injury", label(spinner(obs, 100)));
        assertEquals("Stage 3", label(spinner(obs, 101)));  // child choices of the chosen option
        assertEquals("Light", label(spinner(obs, 300)));
        assertEquals("4.0", field(obs, 500).getText().toString());
        assertEquals("Edges improving.", field(obs, 700).getText().toString());
        // Multi-select rows are TextViews whose id is the observation id. They list the picked
        // labels one per line.
        assertEquals("Granulation", ((TextView) obs.findViewById(200)).getText().toString());
        assertEquals("Blood Pressure Medicine\nBlood Thinner", ((TextView) obs.findViewById(1003000)).getText().toString());
        assertEquals("Latex", ((EditText) obs.findViewById(R.id.otherAllergiesET)).getText().toString());
        assertEquals("82", ((EditText) obs.findViewById(R.id.kgET)).getText().toString());

        // setSelection takes a list position, not an observation id.
        spinner(obs, 300).setSelection(4);  // Heavy
        spinner(obs, 100).setSelection(2);  // Diabetic Foot Ulcer: no child choices
        settle();
        // Choosing a parent option without child choices removes the child spinner that used the
        // id 101.
        assertNull(spinner(obs, 101));
        // Positions 1 and 2 are toggled on in addition to the already picked Granulation.
        multiSelect(obs, 200, 1, 2);  // + Slough, Eschar
        assertEquals("Granulation\nSlough\nEschar", ((TextView) obs.findViewById(200)).getText().toString());
        // The label TextView has no click listener, so performClick returns false.
        assertFalse("the row's label opens no picker", text(obs, "Wound Bed: ").performClick());
        // Reopening the picker without toggling anything returns the request. Its extra carries
        // the positions already chosen, 0 to 2, so the picker opens with them ticked.
        assertEquals(List.of(0, 1, 2), multiSelect(obs, 200).getIntegerArrayListExtra("selectedObsList"));
        multiSelect(obs, 1003000, 0);  // + Antibiotics
        field(obs, 500).setText("7");
        field(obs, 700).setText("2d");  // text, though Double.parseDouble takes it
        field(obs, 600).setText(".");  // a lone point is no value
        // Pressing Done on the keyboard makes the form check the field, and the lone point fails
        // as a number.
        field(obs, 600).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The warning must be legible, and the positive button closes it before editing continues.
        press(readable(waitForDialog(obs), "Please enter a number."), AlertDialog.BUTTON_POSITIVE);
        ((EditText) obs.findViewById(R.id.kgET)).setText("68.5");  // rounded to 69
        ((EditText) obs.findViewById(R.id.otherAllergiesET)).setText("");
        ((EditText) obs.findViewById(R.id.cmET)).setText("182");
        // 182 / 2.54 = 71.65 in, and the same rounding of the result gives the 6 ft 0 in checked
        // below.
        click(obs, R.id.clearheight);  // 71.65 in -> 72 in = 6 ft 0 in
        assertEquals(List.of("6", "0"), List.of(((EditText) obs.findViewById(R.id.ftET)).getText().toString(),
                ((EditText) obs.findViewById(R.id.inET)).getText().toString()));

        int keep = R.id.tunnel_undermine_continue;
        // The MOVE and the UP share the end point, so the stored tunnel ends at (60, 80).
        draw(obs, 0, keep, new float[]{10, 20}, new float[]{60, 80}, new float[]{60, 80});  // tunnel
        // A tunnel with no stroke is kept off the list, which is why only one tunnel is checked
        // later.
        draw(obs, 0, keep);  // nothing drawn: dropped
        // Dialogs opened from here are laid out for a taller configuration, and draw() still
        // requires the button to fit in the window.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");  // a tall screen
        draw(obs, 0, R.id.tunnel_undermine_cancel, new float[]{30, 30}, new float[]{90, 90});  // cancelled
        // The x of 400 is later checked against the stored view width, so the stroke must fit
        // inside the image.
        draw(obs, 1, keep, new float[]{5, 5}, new float[]{40, 5}, new float[]{400, 40}, new float[]{5, 40});  // undermining
        draw(obs, 1, keep, new float[]{5, 5}, new float[]{9, 9});
        // The undermining list is the only ListView holding two entries at this point, one per
        // region kept.
        ListView regions = (ListView) find(obs.findViewById(R.id.activity_wound_obs),
                v -> v instanceof ListView && ((ListView) v).getAdapter().getCount() == 2);
        // Position 1 is the second region, so only the four-point region remains.
        regions.performItemClick(null, 1, 1);  // tapping a region removes it
        click(obs, R.id.obs_continue_button);

        // The Continue tap builds a stage-two record on mwc(), and the asserts below check what it
        // holds before the formulary sends anything.
        EvalCreateStageTwo stage = mwc().getStageTwo();
        assertEquals(5, stage.getWoundEvaluationId());
        Map<Integer, ObservationSelected> chosen = byId(stage.getNewlySelectedObs());
        // Eight ids: the removed child 101 and field 600, which kept no value after the lone
        // point, are absent. The medication picks are not here; they go to the patient
        // documentation checked below.
        assertEquals(Set.of(102, 304, 401, 201, 202, 203, 500, 700), chosen.keySet());
        assertEquals(7.0, chosen.get(500).getNumericValue(), 0);
        assertEquals("2d", chosen.get(700).getTextValue());
        TunnelUndermineIntermed tunnel = stage.getTunnelIntermedList().get(0);
        assertEquals(1, stage.getTunnelIntermedList().size());
        assertEquals(List.of(10f, 20f, 60f, 80f), List.of(tunnel.getStartX(), tunnel.getStartY(), tunnel.getEndX(), tunnel.getEndY()));
        assertEquals(1, stage.getUndermineIntermedList().size());
        TunnelUndermineIntermed region = stage.getUndermineIntermedList().get(0);
        assertEquals(4, region.getUnderminingCoords().size());
        // Comparing the tunnel's end y and the region's 400 x against the stored view size shows
        // that the coordinates are kept in the image view's own space.
        assertTrue("drawn inside the image view", tunnel.getEndY() < tunnel.getViewHeight() && 400 < region.getViewWidth());
        // 68.5 kg was stored as 69.
        assertEquals(Integer.valueOf(69), mwc().getSelectedPatient().getWeight());
        List<String> meds = List.of(mwc().getPatientDocumentation().getMedications());
        assertEquals(List.of("Antibiotics", "Blood Pressure Medicine", "Blood Thinner"), meds);

        // Continue on the form opens the formulary, which lists the dressings to pick for this
        // evaluation.
        WoundFormularyActivity formulary = follow(WoundFormularyActivity.class);
        ExpandableListView dressings = formulary.findViewById(R.id.formularyListview);
        ExpandableListAdapter a = dressings.getExpandableListAdapter();
        // The adapter holds four dressing groups, and group 1 is "Alginates".
        assertEquals(4, a.getGroupCount());
        assertEquals("Alginates", a.getGroup(1));
        ((ViewGroup) a.getChildView(0, 0, false, null, dressings)).getChildAt(0).performClick();  // Silicone foam (1)
        ((ViewGroup) a.getChildView(1, 1, false, null, dressings)).getChildAt(0).performClick();  // Silver alginate (4)
        // With no connection, Continue must show the notice and hide the progress spinner, not
        // leave it spinning.
        offline(true);
        click(formulary, R.id.formulary_continue_button);  // nothing is sent, and the spinner goes with the notice
        assertEquals(OkCancelEnum.NO_CONNECTION.name(), title(waitForDialog(formulary)));
        assertFalse(spinnerShowing());
        offline(false);
        click(formulary, R.id.formulary_continue_button);
        // Back online, the save goes through and the prompt receives the same evaluation id.
        UrgentReportPromptActivity prompt = waitAndFollow(UrgentReportPromptActivity.class);
        assertEquals(5, prompt.getIntent().getIntExtra("newEvaluationId", 0));

        Object saved = serverEval(5);
        // Set.copyOf ignores the order in which the dressing ids were stored.
        assertEquals(Set.of(1, 4), Set.copyOf(server(saved, "dressings")));
        List<ObservationSelected> stored = server(saved, "selections");
        // Eight stored selections, matching the eight ids chosen on the form.
        assertEquals(8, stored.size());
        EvalCreateStageTwo savedStage = server(saved, "stageTwo");
        // Only undermining regions carry a point list; a tunnel is sent as its start and end
        // points alone.
        assertNull("tunnels are sent without their point list", savedStage.getTunnelIntermedList().get(0).getUnderminingCoords());
        Object becker = serverPatient(BECKER);
        assertEquals(Integer.valueOf(69), ((Patient) server(becker, "patient")).getWeight());
        assertEquals(meds, List.of(((PatientDocumentation) server(becker, "documentation")).getMedications()));
        // The emptied allergies field is stored as null, not as an empty string.
        assertNull("cleared other allergies are stored as none",
                ((PatientDocumentation) server(becker, "documentation")).getOtherAllergies());
        assertNull(mwc().getPatientDocumentation().getOtherAllergies());  // what the next evaluation's form shows

        // back on the formulary, both dressings unchecked: Continue saves none
        ((ViewGroup) a.getChildView(0, 0, false, null, dressings)).getChildAt(0).performClick();
        ((ViewGroup) a.getChildView(1, 1, false, null, dressings)).getChildAt(0).performClick();
        // Saving again to evaluation 5 replaces its dressing list, which ends up empty.
        click(formulary, R.id.formulary_continue_button);
        waitAndFollow(UrgentReportPromptActivity.class);
        assertTrue(((List<?>) server(serverEval(5), "dressings")).isEmpty());
    }

    @Test
    public void formularyOpensWithoutSelectedPatientOrStageTwo() throws Exception {
        // Logged in only, with mwc() holding neither a patient nor a stage two.
        login("jsmith", "Wound#123");  // no patient chosen, no documentation form filled
        assertNull(mwc().getSelectedPatient());
        // The only input the formulary gets is the evaluation id in its intent.
        Intent intent = new Intent(app(), WoundFormularyActivity.class).putExtra("newEvaluationId", 2);
        WoundFormularyActivity formulary = start(WoundFormularyActivity.class, intent);
        // Nothing is checked and there is no stage two, so nothing is sent.
        click(formulary, R.id.formulary_continue_button);  // nothing to send: the spinner closes
        assertFalse(spinnerShowing());
        ExpandableListView dressings = formulary.findViewById(R.id.formularyListview);
        ((ViewGroup) dressings.getExpandableListAdapter().getChildView(0, 0, false, null, dressings)).getChildAt(0).performClick();
        click(formulary, R.id.formulary_continue_button);  // a stage two of its own carries the dressing
        waitAndFollow(UrgentReportPromptActivity.class);
        // The single checked dressing, id 1, is stored on evaluation 2 from the intent.
        assertEquals(List.of(1), server(serverEval(2), "dressings"));
    }

    @Test
    public void childChoiceReplacesThePrefilledOneAndIsSaved() throws Exception {
        // Adds a one-item child list under the fourth option of the first observation list, so
        // that option now has child choices as well.
        reseed(seed -> seed.getAsJsonObject("org").getAsJsonArray("observationList").get(0).getAsJsonObject()
                .getAsJsonArray("obsList").get(3).getAsJsonObject().add("obsList",  // Surgical Wound gets choices too
                        JsonParser.parseString("[{\"obsId\": 141, \"obsLabel\": \"Closed\", \"childOf\": 104}]")), null, null);
        WoundObsActivity obs = documentationForm(1, 0, 2);
        spinner(obs, 100).setSelection(4);  // Surgical Wound: its choices take the place of Pressure Injury's
        settle();
        assertNull(spinner(obs, 101));
        // The child spinner takes the parent option's id, here 104, as the child's childOf says.
        // This is why Pressure Injury's child list was found under 101.
        assertEquals("Closed", label(spinner(obs, 104)));
        spinner(obs, 100).setSelection(1);  // Pressure Injury again
        settle();
        // Switching back removes Surgical Wound's child spinner and shows Pressure Injury's again.
        assertNull(spinner(obs, 104));
        spinner(obs, 101).setSelection(3);  // Stage 4
        settle();
        click(obs, R.id.obs_continue_button);
        Set<Integer> chosen = byId(mwc().getStageTwo().getNewlySelectedObs()).keySet();
        // The parent 101 and the new child 114 are saved. The prefilled child 113 and the other
        // parent's child 141 are not.
        assertTrue(chosen.toString(), chosen.containsAll(Set.of(101, 114)) && !chosen.contains(113) && !chosen.contains(141));
    }

    @Test
    public void debridementIsAskedWithinAnHourOfTheLastImage() throws Exception {
        WoundObsActivity obs = documentationForm(1, 0, 2);  // Becker, wound 1: evaluation 5 now
        WoundImageActivity image = newImage(backToWounds(obs), 0);
        // The picture flow carries the evaluation just saved as the most recent one for this
        // wound.
        assertEquals(5, image.getIntent().getIntExtra("mostRecentEvaluationId", 0));
        answerDebridement(image, AlertDialog.BUTTON_POSITIVE);  // Yes
        // The image's Continue creates evaluation 6, stored with the Yes answer.
        obs = saveImage(image, 6, true);
        image = newImage(backToWounds(obs), 1);  // wound 2: its last image is days old, not asked
        // A null dialog means the debridement question was not asked.
        assertNull(dialog(image));
        // When the question is not asked, the evaluation is stored with debridement false.
        obs = saveImage(image, 7, false);
        image = newImage(backToWounds(obs), 0);  // wound 1 again, within the hour
        answerDebridement(image, AlertDialog.BUTTON_NEGATIVE);  // No
        obs = saveImage(image, 8, false);
        addWound(backToWounds(obs), 0.5f, 0.5f);  // a new wound: not asked (addWound checks it)
        // Evaluation 9 comes from the new wound and is stored with debridement false.
        assertEquals(Boolean.FALSE, storedDebridement(9));
    }

    private WoundListActivity backToWounds(WoundObsActivity obs) {
        // Leaving the form after an image capture asks for confirmation. The positive button
        // confirms and returns to the wound list.
        obs.onBackPressed();
        OkCancelDialogFragment back = waitForDialog(obs);
        assertEquals(OkCancelEnum.AFTER_IMAGE_CAPTURE_BACK.name(), title(back));
        press(back, AlertDialog.BUTTON_POSITIVE);  // Back
        return follow(WoundListActivity.class);
    }

    /** A picture of the wound in that row of Becker's list, taken once the camera has its last image. */
    private WoundImageActivity newImage(WoundListActivity wounds, int row) throws Exception {
        // Uses the given row of the two-row list to open the camera for a new evaluation.
        Camera2Activity camera = newEvaluationCamera(wounds, rowsOf(wounds, 2), row);
        // Waits for the previous image to be drawn as the underlay before taking the picture.
        waitFor("the underlay", () -> ((ImageView) camera.findViewById(R.id.underlay)).getDrawable() != null);
        return takePicture(camera, jpeg(1200, 900));
    }

    private void answerDebridement(WoundImageActivity image, int button) {
        OkCancelDialogFragment ask = waitForDialog(image);
        assertEquals(OkCancelEnum.DEBRIDEMENT.name(), title(ask));
        press(ask, button);
    }

    /** Continue on the picture: the evaluation it creates is stored with that debridement answer. */
    private WoundObsActivity saveImage(WoundImageActivity image, int evaluationId, boolean debridement) throws Exception {
        // Continue stores the evaluation, and the form it opens carries the new id in its intent.
        click(image, R.id.continue_button);
        WoundObsActivity next = waitAndFollow(WoundObsActivity.class);
        assertEquals(evaluationId, next.getIntent().getIntExtra("newEvaluationId", 0));
        assertEquals(debridement, storedDebridement(evaluationId));
        return next;
    }

    private static Boolean storedDebridement(int evaluationId) throws Exception {
        // Reads the WoundEvaluation stored under the record's "eval" key.
        return ((WoundEvaluation) server(serverEval(evaluationId), "eval")).getDebridement();
    }

    @Test
    public void draggedMarkerIsCentredAndStoredAsRoundedFractions() throws Exception {
        WoundListActivity wounds = emptyWoundList(3);
        // The first dialog on the empty list is confirmed before the add menu item is used.
        press(waitForDialog(wounds), AlertDialog.BUTTON_POSITIVE);
        shadowOf(wounds).clickMenuItem(R.id.action_wound_add);
        press(waitForDialog(wounds), AlertDialog.BUTTON_NEGATIVE);
        ChooseModelActivity choose = follow(ChooseModelActivity.class);
        GridView grid = choose.findViewById(R.id.activity_choose_model);
        // Tapping the first grid cell selects model 1 and opens the placement screen.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        PlaceTargetActivity place = follow(PlaceTargetActivity.class);
        assertEquals(Integer.valueOf(1), mwc().getModelSelected());
        View model = place.findViewById(R.id.place_target_model), marker = place.findViewById(R.id.place_target_target);
        // A DOWN touch on the marker starts the drag, and the marker is hidden while dragging.
        touch(marker, MotionEvent.ACTION_DOWN, 1, 1);  // starts the drag
        assertEquals(View.INVISIBLE, marker.getVisibility());
        // width / 2 is integer division before Math.round, so an odd width such as 45 gives 22.
        // These are the marker's half sizes.
        int x0 = Math.round(marker.getWidth() / 2), y0 = Math.round(marker.getHeight() / 2);
        // The drop point sits 3/8 of the model's width and 1/8 of its height from the start,
        // offset by the marker's half size.
        float x = x0 + model.getWidth() * 3 / 8f, y = y0 + model.getHeight() / 8f;
        View container = place.findViewById(R.id.place_target_container);
        // The drag listener is held in View's private ListenerInfo and has no public getter, so it
        // is read by reflection.
        Method info = View.class.getDeclaredMethod("getListenerInfo");
        info.setAccessible(true);
        Object listeners = info.invoke(container);
        Field drag = listeners.getClass().getDeclaredField("mOnDragListener");
        drag.setAccessible(true);  // the framework hands the drop to the container's listener
        View.OnDragListener onDrag = (View.OnDragListener) drag.get(listeners);
        // dropped past the model's right edge: the marker goes back home and nothing is placed
        onDrag.onDrag(container, dragEvent(DragEvent.ACTION_DROP, x0 + model.getWidth() + 20, y, marker));
        // DRAG_ENDED after the rejected drop is what puts the marker back.
        onDrag.onDrag(container, dragEvent(DragEvent.ACTION_DRAG_ENDED, 0, 0, marker));
        ShadowLooper.idleMainLooper();
        assertNull(mwc().getTargetX());
        assertNull(dialog(place));
        // The marker is back at its starting offset and visible again.
        assertEquals(List.of((float) x0, (float) y0, View.VISIBLE), List.of(marker.getX(), marker.getY(), marker.getVisibility()));
        onDrag.onDrag(container, dragEvent(DragEvent.ACTION_DROP, x, y, marker));
        ShadowLooper.idleMainLooper();
        // 3/8 = 0.375 rounds to 0.38. The y fraction 1/8 = 0.125 rounds half up to 0.13, where
        // half-even would give 0.12.
        assertEquals(new BigDecimal("0.38"), mwc().getTargetX());
        assertEquals("half up", new BigDecimal("0.13"), mwc().getTargetY());
        // Subtracting the half width places the marker's centre on the drop point.
        assertEquals(x - x0, marker.getX(), 0.001);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // A placement inside the model goes on to ask whether to continue to capture.
        assertEquals(OkCancelEnum.CAPTURE_CONTINUE.name(), title(waitForDialog(place)));
    }

    /** A drag event as the framework delivers it (DragEvent.obtain is hidden). */
    private static DragEvent dragEvent(int action, float x, float y, Object localState) throws Exception {
        // DragEvent.obtain is hidden. Its overload with the most parameters is taken.
        Method obtain = null;
        for (Method m : DragEvent.class.getDeclaredMethods()) {
            if (m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount())) obtain = m;
        }
        Object[] args = new Object[obtain.getParameterCount()];
        float[] floats = {x, y};
        int f = 0;
        boolean actionSet = false;
        // Arguments are filled by type. The first int is the action and later ints are 0. The
        // first two floats are x and y and later floats are 0. Booleans are false, the Object
        // parameter gets the local state, and other reference types stay null.
        for (int i = 0; i < args.length; i++) {
            Class<?> t = obtain.getParameterTypes()[i];
            if (t == int.class) { args[i] = actionSet ? 0 : action; actionSet = true; }
            else if (t == float.class) args[i] = f < 2 ? floats[f++] : 0f;
            else if (t == boolean.class) args[i] = false;
            else if (t == Object.class) args[i] = localState;
        }
        obtain.setAccessible(true);
        // obtain is static, so it is invoked with a null receiver.
        return (DragEvent) obtain.invoke(null, args);
    }

    @Test
    public void cameraIsNotOpenedOnceTheSessionHasEnded() throws Exception {
        WoundListActivity wounds = openWoundList("jsmith", "Wound#123", 1);
        ListView rows = rowsOf(wounds, 2);
        // Reaches the server's session map through its "store" field. Clearing it ends every
        // session at once.
        Map<?, ?> sessions = server(server(com.ta.mwd.stub.server.StandInServer.class, "store"), "sessions");
        sessions.clear();  // the session ends on the server
        // The first row's documentation button starts a new evaluation, and the negative answer
        // below goes on towards the camera.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.wound_list_doc_button).performClick();
        press(waitForDialog(wounds), AlertDialog.BUTTON_NEGATIVE);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        CameraDelegateActivity delegate = follow(CameraDelegateActivity.class);
        // The delegate finds the session gone and shows the expired-session notice.
        assertEquals(OkCancelEnum.SESSION_BAD_OR_EXPIRED.name(), title(waitForDialog(delegate)));
        // No activity was queued, so no camera screen was started.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void legacyCameraHandsItsPictureOnAndAnEmptyOneIsRetaken() throws Exception {
        rowsOf(openWoundList("jsmith", "Wound#123", 1), 2);
        // CameraDelegateActivity opens this screen only below Android M; only SDK 35 runs here.
        Intent legacy = new Intent(app(), Camera1Activity.class).putExtra("woundId", 1).putExtra("mostRecentEvaluationId", 2);
        offline(true);  // the underlay cannot be fetched: its spinner goes with the notice
        // This instance only serves to show the offline notice.
        Camera1Activity noUnderlay = start(Camera1Activity.class, legacy);
        assertEquals(OkCancelEnum.NO_CONNECTION.name(), title(waitForDialog(noUnderlay)));
        assertFalse(spinnerShowing());
        offline(false);
        // A fresh instance online fetches the underlay.
        Camera1Activity camera = start(Camera1Activity.class, legacy);
        waitFor("the underlay", () -> ((ImageView) camera.findViewById(R.id.underlay)).getDrawable() != null);
        // after a pause and resume the next surface sets up the newly opened camera
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(camera);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(camera);
        // Reports a 1080 × 1920 portrait surface, which sets up the camera opened on resume.
        shadowOf((SurfaceView) camera.findViewById(R.id.preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 1080, 1920);
        Field opened = Camera1Activity.class.getDeclaredField("camera");
        opened.setAccessible(true);
        // The private camera field holds the open Camera. A 90-degree display orientation turns
        // the preview upright for portrait.
        assertEquals(90, shadowOf((Camera) opened.get(camera)).getDisplayOrientation());
        click(camera, R.id.picture);  // the shadow camera delivers an empty JPEG
        WoundImageActivity failed = follow(WoundImageActivity.class);
        // Runs the queued work so the failed image screen can request the retake.
        ShadowLooper.idleMainLooper();
        Intent retake = shadowOf(app()).getNextStartedActivity();
        // The retake goes back through the delegate with the same wound and evaluation ids.
        assertEquals(CameraDelegateActivity.class.getName(), retake.getComponent().getClassName());
        assertEquals(1, retake.getIntExtra("woundId", 0));
        assertEquals(2, retake.getIntExtra("mostRecentEvaluationId", 0));
        readable(dialog(failed), "Please try taking the picture again!");

        Field callback = Camera1Activity.class.getDeclaredField("mPicture");
        callback.setAccessible(true);
        ((Camera.PictureCallback) callback.get(camera)).onPictureTaken(jpeg(2000, 1600), null);
        WoundImageActivity image = follow(WoundImageActivity.class);
        assertEquals(1, image.getIntent().getIntExtra("woundId", 0));
        Bitmap shown = mwc().getResizedWoundImageBitmap();  // halved once (short side 800), turned upright
        // 2000 × 1600 halved is 1000 × 800. Turned upright, it becomes 800 wide and 1000 high.
        assertEquals(List.of(800, 1000), List.of(shown.getWidth(), shown.getHeight()));

        offline(true);  // Continue sends nothing: the spinner goes with the notice
        click(image, R.id.continue_button);
        assertEquals(OkCancelEnum.NO_CONNECTION.name(), title(waitForDialog(image)));
        assertFalse(spinnerShowing());
        offline(false);
        // withReply makes the server answer this save with an empty body.
        withReply("", () -> {  // no reply at all: an error, and the user stays
            click(image, R.id.continue_button);
            // Waits until the shown alert dialog has the title "Error".
            waitFor("the error", () -> alertDialog().isShowing() && "Error".equals(shadowOf(alertDialog()).getTitle().toString()));
        });
        // No activity was started, so the user stays on the image screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
