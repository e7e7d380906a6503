package com.ta.mwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.ta.mwd.activity.Camera2Activity;
import com.ta.mwd.activity.CameraDelegateActivity;
import com.ta.mwd.activity.ChooseModelActivity;
import com.ta.mwd.activity.PatientListActivity;
import com.ta.mwd.activity.PlaceTargetActivity;
import com.ta.mwd.activity.UrgentReportPromptActivity;
import com.ta.mwd.activity.WoundFormularyActivity;
import com.ta.mwd.activity.WoundImageActivity;
import com.ta.mwd.activity.WoundListActivity;
import com.ta.mwd.activity.WoundObsActivity;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.stub.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** Paths and probes shared by the wound tests. */
abstract class WoundTestSupport extends AppTestSupport {

    static final UUID BECKER = UUID.fromString("6f1c2a1e-3b4d-4c5e-8f60-7a8b9c0d1e21");

    static MwcApplication mwc() {
        return MwcApplication.get();
    }

    /** Runs the main looper a little ahead, so layout passes (spinner selections, pre-draw) happen. */
    static void settle() {
        // Fifty milliseconds of main-looper time lets posted work, such as spinner selections and
        // pre-draw passes, run before the caller checks the views.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** The wound list of a patient without wounds (openWoundList waits for rows). */
    WoundListActivity emptyWoundList(int patientRow) throws Exception {
        PatientListActivity patients = login("jsmith", "Wound#123");
        ListView view = patients.findViewById(R.id.patient_list_view);
        // Waits for exactly four patients, so the list must be fully loaded before a row is
        // clicked.
        waitFor("the patient list", () -> view.getAdapter() != null && view.getAdapter().getCount() == 4);
        // The row's own view is passed as the clicked item, and the row index is used for both
        // position and id, as the list's click listener receives them.
        view.performItemClick(view.getAdapter().getView(patientRow, null, view), patientRow, patientRow);
        click(waitAndFollow(com.ta.mwd.activity.PatientDocumentationActivity.class), R.id.page_one_continue_button);
        return follow(WoundListActivity.class);
    }

    ListView rowsOf(WoundListActivity wounds, int count) {
        ListView view = wounds.findViewById(R.id.wound_list_view);
        // The count goes into the wait message, so a timeout reads like "3 wound rows".
        waitFor(count + " wound rows", () -> view.getAdapter() != null && view.getAdapter().getCount() == count);
        return view;
    }

    static AlertDialog alert(android.app.DialogFragment f) {
        return (AlertDialog) f.getDialog();
    }

    static void press(OkCancelDialogFragment f, int which) {
        // performClick returns true only if a click listener ran, so the assert catches a button
        // with no handler; idling then runs the dismissal and the dialog's callbacks.
        assertTrue(alert(f).getButton(which).performClick());
        ShadowLooper.idleMainLooper();
    }

    static String title(OkCancelDialogFragment f) {
        // Reads the title the fragment was created with from its arguments, not from the shown
        // dialog; newEvaluationCamera compares it with an OkCancelEnum name.
        return f.getArguments().getString("title");
    }

    /** A JPEG as the camera would hand it on. */
    static byte[] jpeg(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(180, 60, 60));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 1600 by 1200 solid fill compressed at quality 90 gives a real, decodable JPEG of the
        // requested size.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The device's hand-off of a picture (no frame comes from the shadow camera). */
    WoundImageActivity takePicture(Camera2Activity camera, byte[] data) throws Exception {
        // onPictureTaken is private, so it is reached by reflection; any exception it throws comes
        // back wrapped in InvocationTargetException.
        Method m = Camera2Activity.class.getDeclaredMethod("onPictureTaken", byte[].class);
        m.setAccessible(true);
        m.invoke(camera, data);
        return follow(WoundImageActivity.class);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0, so each call is a separate
        // single-event gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Wound row's "doc" button, Continue past the emergency dialog, to the camera screen. */
    Camera2Activity newEvaluationCamera(WoundListActivity wounds, ListView rows, int row) {
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.wound_list_doc_button).performClick();
        OkCancelDialogFragment emerg = waitForDialog(wounds);
        assertEquals(OkCancelEnum.MWD_SEEK_EMERG_ATTN.name(), title(emerg));
        press(emerg, AlertDialog.BUTTON_NEGATIVE);  // Continue
        // The camera permission is granted before the delegate activity is followed, so the camera
        // screen can open without a permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        follow(CameraDelegateActivity.class);
        return waitAndFollow(Camera2Activity.class);
    }

    /**
     * From the wound list's add menu, a new wound placed at (fx, fy) of the first model, its
     * picture, documentation form and dressings, up to the stat report prompt.
     */
    UrgentReportPromptActivity addWound(WoundListActivity wounds, float fx, float fy) throws Exception {
        shadowOf(wounds).clickMenuItem(R.id.action_wound_add);
        press(waitForDialog(wounds), AlertDialog.BUTTON_NEGATIVE);  // Continue
        ChooseModelActivity choose = follow(ChooseModelActivity.class);
        GridView grid = choose.findViewById(R.id.activity_choose_model);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        PlaceTargetActivity place = follow(PlaceTargetActivity.class);
        View model = place.findViewById(R.id.place_target_model);
        // fx and fy are fractions of the model view; for example, 0.5 and 0.25 on a 400 by 800
        // view touch at (200, 200).
        touch(model, MotionEvent.ACTION_DOWN, model.getWidth() * fx, model.getHeight() * fy);
        press(waitForDialog(place), AlertDialog.BUTTON_POSITIVE);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        follow(CameraDelegateActivity.class);
        WoundImageActivity image = takePicture(waitAndFollow(Camera2Activity.class), jpeg(1600, 1200));
        // A new wound's image screen must show no dialog; a dialog here fails the test with this
        // message.
        assertNull("a new wound is not asked about debridement", dialog(image));
        click(image, R.id.continue_button);
        WoundObsActivity obs = waitAndFollow(WoundObsActivity.class);
        View cont = obs.findViewById(R.id.obs_continue_button);
        // The Continue button only counts once it is visible, which marks the form as loaded.
        waitFor("the documentation form", () -> cont.getVisibility() == View.VISIBLE);
        click(obs, R.id.obs_continue_button);
        click(follow(WoundFormularyActivity.class), R.id.formulary_continue_button);
        return waitAndFollow(UrgentReportPromptActivity.class);
    }

    /** Up to the documentation form of a new evaluation of the patient's wound in that row. */
    WoundObsActivity documentationForm(int patientRow, int woundRow, int woundCount) throws Exception {
        return documentationForm(openWoundList("jsmith", "Wound#123", patientRow), woundRow, woundCount);
    }

    /** From the wound list, up to the documentation form of a new evaluation of the wound in that row. */
    WoundObsActivity documentationForm(WoundListActivity wounds, int woundRow, int woundCount) throws Exception {
        Camera2Activity camera = newEvaluationCamera(wounds, rowsOf(wounds, woundCount), woundRow);
        WoundImageActivity image = takePicture(camera, jpeg(1200, 900));
        click(image, R.id.continue_button);
        WoundObsActivity obs = waitAndFollow(WoundObsActivity.class);
        View cont = obs.findViewById(R.id.obs_continue_button);
        waitFor("the documentation form", () -> cont.getVisibility() == View.VISIBLE);
        // Settling applies spinner selections before the caller reads or changes the form.
        settle();
        return obs;
    }

    /** A field of the stand-in server's store (stubs/server Store), read after the app's reply came. */
    @SuppressWarnings("unchecked")
    static <T> T server(Object from, String name) throws Exception {
        // A Class argument means a static field of that class; any other object means an instance
        // field of its runtime class, looked up only among the fields declared there, not
        // inherited ones.
        Class<?> k = from instanceof Class ? (Class<?>) from : from.getClass();
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        // The cast to T is unchecked, so a wrong type only fails, with ClassCastException, where
        // the caller assigns the result.
        return (T) f.get(from instanceof Class ? null : from);
    }

    static Object serverEval(int id) throws Exception {
        // The static store field of StandInServer is read first, then its evals map; get returns
        // null for an id with no evaluation.
        Map<Integer, Object> evals = server(server(StandInServer.class, "store"), "evals");
        return evals.get(id);
    }

    static Object serverPatient(UUID id) throws Exception {
        Map<UUID, Object> patients = server(server(StandInServer.class, "store"), "patients");
        return patients.get(id);
    }
}
