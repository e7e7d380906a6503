package com.ta.mwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ta.mwd.activity.BasicAuthActivity;
import com.ta.mwd.activity.PatientListActivity;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.OkCancelEnum;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Logging in against the stand-in server's seed data. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void seedUserLogsInAndSeesSeedPatients() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        ListView view = list.findViewById(R.id.patient_list_view);
        // Replies come back on the main looper some time later, so the test waits until the
        // adapter exists and holds all four seed rows instead of reading it at once.
        waitFor("the patient list", () -> view.getAdapter() != null && view.getAdapter().getCount() == 4);
        ListAdapter adapter = view.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh through getView with no recycled view, so the names can be
            // read without laying out the list.
            names.add(((TextView) adapter.getView(i, null, view).findViewById(R.id.patient_name)).getText().toString());
        }
        assertEquals(List.of("Alvarez, Maria", "Becker, Harold J", "Chen, Walter R", "Dubois, Eleanor"), names);
        // the requests and replies, with the password and the session id, are not written to the log
        String sessionId = MwcApplication.get().sessionSession.getSessionId().toString();
        // Scans every log line Robolectric captured in this test for the typed password or the
        // session id's text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("Wound#123") || item.msg.contains(sessionId));
        }
    }

    @Test
    public void wrongPasswordShowsBadLoginWithAttemptsLeft() throws Exception {
        BasicAuthActivity basicAuth = toPasswordScreen("jsmith");
        type(basicAuth, R.id.login_password, "not-the-password");
        click(basicAuth, R.id.login_submit);
        OkCancelDialogFragment dialog = waitForDialog(basicAuth);
        // The dialog's title argument holds the enum constant's name, not a display text, so it is
        // compared with name().
        assertEquals(OkCancelEnum.BAD_LOGIN.name(), dialog.getArguments().getString("title"));
        String message = dialog.getArguments().getString("message");
        assertTrue(message, message.contains("4 attempts left"));
    }
}
