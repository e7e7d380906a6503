/*
 * Robolectric tests that drive the app's sign-in flow screen by screen: user name, organisation
 * choice, password, patient list. They also cover failed and locked logins, password reset by
 * e-mail, the about and help dialogs, logout, sessions ended on the server, idle timeout in front
 * and in the background, and uncaught exceptions. Each test steps the activities with the
 * inherited helpers (launch, follow, waitAndFollow, type, click, waitForDialog). Each then checks
 * the dialog fields, the session state on MwcApplication and what the server received or sent.
 * Simulated time moves only when the main looper is idled, which is how the idle-timeout cases
 * reach their deadlines without real waiting.
 */
package com.ta.mwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.ta.mwd.activity.AuditActivity;
import com.ta.mwd.activity.BasicAuthActivity;
import com.ta.mwd.activity.ForgotPasswordActivity;
import com.ta.mwd.activity.LoginActivity;
import com.ta.mwd.activity.PatientListActivity;
import com.ta.mwd.activity.ShowAuthStrategies;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.DeviceSize;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Session;
import com.ta.mwd.model.StatusEnum;
import com.ta.mwd.stub.server.StandInServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Logging in and out, forgotten password, about/help, session expiry, idle timeout, crash report. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends AppTestSupport {

    /**
     * The idle-timeout tests slice their looper advances from this value, e.g.
     * SESSION.minusMinutes(1) is 59 minutes, which stays one minute short of the 60-minute
     * deadline.
     */
    private static final Duration SESSION = Duration.ofMinutes(60);   // seed setting session_duration

    private MwcApplication mwc() {
        return MwcApplication.get();
    }

    /**
     * The "title" argument holds the OkCancelEnum name, which is why callers compare it with
     * expected.name() rather than with displayed text.
     */
    private String title(OkCancelDialogFragment d) {
        return d.getArguments().getString("title");
    }

    /**
     * Reads the raw message argument, so assertions compare the text passed to the dialog rather
     * than what the AlertDialog shows.
     */
    private String message(OkCancelDialogFragment d) {
        return d.getArguments().getString("message");
    }

    /** Presses the dialog's positive button. */
    private void ok(OkCancelDialogFragment d) {
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's follow-up work queued on the main thread, such as dismissal or
        // the next activity start, before the test asserts anything.
        ShadowLooper.idleMainLooper();
    }

    /** Submits the form and returns the dialog it leads to, with its title checked. */
    private OkCancelDialogFragment submit(Activity a, OkCancelEnum expected) {
        // Whatever the login_submit button does on this screen must end in an
        // OkCancelDialogFragment, or waitForDialog does not return one.
        click(a, R.id.login_submit);
        OkCancelDialogFragment d = waitForDialog(a);
        assertEquals(expected.name(), title(d));
        return d;
    }

    /**
     * Builds a bare request from module, operation, session and installation and posts it outside
     * the UI. AUTH requests go to the "auth" path and every other module to "api", so the server's
     * view of a session can be checked directly.
     */
    private MWCContainer sessionCall(ModuleEnum module, OpEnum op, Session session, String installation) throws Exception {
        MWCContainer req = new MWCContainer();
        req.setModule(module);
        req.setOperation(op);
        req.setSession(session);
        req.setInstallation(installation);
        return post(module == ModuleEnum.AUTH ? "auth" : "api", req);
    }

    private void waitForPatients(PatientListActivity list) {
        ListView view = list.findViewById(R.id.patient_list_view);
        // The adapter is null until the list's data has arrived, so both the null check and a
        // non-zero count are needed before the list counts as loaded.
        waitFor("the patient list", () -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
    }

    /** mlee from the login screen: the two organisations are offered, row org is chosen; the password screen. */
    private BasicAuthActivity chooseOrganisation(LoginActivity login, int org) {
        // Only this user name belongs to two organisations, so submitting it leads to the
        // organisation chooser instead of straight to the password screen.
        type(login, R.id.login_username, "mlee");
        click(login, R.id.login_submit);
        ShowAuthStrategies choose = waitAndFollow(ShowAuthStrategies.class);
        ListView orgs = choose.findViewById(R.id.note_list_view);
        // The chooser must offer exactly two rows, and row 1 must be the organisation whose name
        // is checked next, so callers passing 1 are picking that organisation.
        assertEquals(2, orgs.getAdapter().getCount());
        assertEquals("Riverside Home Health",
                ((TextView) orgs.getAdapter().getView(1, null, orgs).findViewById(R.id.orgname)).getText().toString());
        // org is a zero-based row index into the chooser list.
        shadowOf(orgs).performItemClick(org);
        return follow(BasicAuthActivity.class);
    }

    @Test
    public void userOfTwoOrganisationsChoosesOneAndLogsIn() throws Exception {
        launch();
        BasicAuthActivity basicAuth = chooseOrganisation(follow(LoginActivity.class), 1);
        type(basicAuth, R.id.login_password, "Heal#456");
        click(basicAuth, R.id.login_submit);
        waitForPatients(waitAndFollow(PatientListActivity.class));

        // Row 1 resolves to the user with id 2 in the "riverside" installation, showing the chosen
        // row decides both the user record and the installation.
        assertEquals(Integer.valueOf(2), mwc().sessionUser.getUserId());
        assertEquals("riverside", mwc().sessionInstallation);
        assertNotNull(mwc().sessionSession.getSessionId());
        assertFalse(mwc().observationList.isEmpty());
        assertFalse(mwc().formularyList.isEmpty());
        assertEquals("60", mwc().settingMap.get("session_duration").getSettingValue());
        assertEquals(mwc().sessionSession.getSessionId(), IdleTimeoutHandler.get().getSessionId());
        // The 60-minute setting becomes 60 * 60 * 1000 = 3,600,000 ms in the idle handler, the
        // same length the SESSION constant stands for.
        assertEquals(60 * 60 * 1000, IdleTimeoutHandler.get().getSessionDuration());
        // the seed's cache_username=true keeps the user name for the next start
        assertEquals("mlee", app().getSharedPreferences("USER_CACHE", Context.MODE_PRIVATE).getString("username", null));
    }

    @Test
    public void missingFieldsUnknownUserWrongPasswordsAndLock() throws Exception {
        launch();
        LoginActivity login = follow(LoginActivity.class);
        // An empty user name is the first case; it must give MISSING_LOGIN_INFO, not BAD_LOGIN.
        type(login, R.id.login_username, "");
        ok(submit(login, OkCancelEnum.MISSING_LOGIN_INFO));
        type(login, R.id.login_username, "nobody");
        OkCancelDialogFragment d = submit(login, OkCancelEnum.BAD_LOGIN);
        assertTrue(message(d), message(d).startsWith("The username provided was not found."));
        ok(d);

        type(login, R.id.login_username, "jsmith");
        click(login, R.id.login_submit);
        BasicAuthActivity basicAuth = waitAndFollow(BasicAuthActivity.class);
        // The password field is still empty here, so the password screen has its own missing-field
        // check.
        ok(submit(basicAuth, OkCancelEnum.MISSING_LOGIN_INFO));
        type(basicAuth, R.id.login_password, "wrong");
        // attempts 1-3 show the server's message, 4 and 5 the app's warning (attempts > max - 2)
        for (int attempt = 1; attempt <= 5; attempt++) {
            d = submit(basicAuth, OkCancelEnum.BAD_LOGIN);
            // For example, attempt 2 expects "3 attempts left", while attempt 4 switches to the
            // app's own text naming 4 attempts.
            assertEquals(attempt <= 3 ? "The password is incorrect. " + (5 - attempt) + " attempts left before the account is locked."
                    : "You have used " + attempt + " password attempts. After 5 unsuccessful attempts, your account will be locked.",
                    message(d));
            ok(d);
        }
        // locked: even the right password, and the user name screen, now show ACCOUNT_LOCKED
        type(basicAuth, R.id.login_password, "Wound#123");
        d = submit(basicAuth, OkCancelEnum.ACCOUNT_LOCKED);
        assertTrue(message(d).startsWith("Your account has been locked"));
        ok(d);
        // A locked account must not start any activity; getNextStartedActivity also consumes any
        // pending start, so later checks begin clean.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The original login screen still holds the user name typed before, so resubmitting it
        // checks the lock on the user-name step as well.
        submit(login, OkCancelEnum.ACCOUNT_LOCKED);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordSendsTemporaryPassword() throws Exception {
        BasicAuthActivity basicAuth = toPasswordScreen("jsmith");
        click(basicAuth, R.id.forgot_password);
        ForgotPasswordActivity forgot = follow(ForgotPasswordActivity.class);
        click(forgot, R.id.forgot_password_button);
        // The first click has no e-mail typed, which must give the native "E-mail Required" alert
        // rather than an OkCancel dialog.
        AlertDialog alert = alertDialog();
        assertTrue(alert.isShowing());
        assertEquals("E-mail Required", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // a reply without a status shows No Connection and leaves the button usable for another try
        ForgotPasswordActivity screen = forgot;
        // Inside this block the server answers "{}", a reply without a status, which the screen
        // must treat as a connection failure.
        withReply("{}", () -> {
            type(screen, R.id.forgot_password_email, "jane.smith@northside.example");
            click(screen, R.id.forgot_password_button);
            waitForDialog(screen);
        });
        OkCancelDialogFragment d = dialog(forgot);
        assertEquals(OkCancelEnum.NO_CONNECTION.name(), title(d));
        // The button must stay clickable after the failed reply so the user can retry without
        // reopening the screen.
        assertTrue(forgot.findViewById(R.id.forgot_password_button).isClickable());
        ok(d);

        type(forgot, R.id.forgot_password_email, "nobody@nowhere.example");
        click(forgot, R.id.forgot_password_button);
        d = waitForDialog(forgot);
        assertEquals(OkCancelEnum.RESET_PASSWORD.name(), title(d));
        assertTrue(message(d), message(d).startsWith("The e-mail address submitted was not found."));
        // An unknown address must send no mail, which the later single-mail assertion also relies
        // on.
        assertTrue(StandInServer.outbox().isEmpty());
        ok(d);
        // After OK on the reset dialog the app returns to the login screen, so the next attempt
        // restarts from the password screen.
        follow(LoginActivity.class);

        click(toPasswordScreen("jsmith"), R.id.forgot_password);
        forgot = follow(ForgotPasswordActivity.class);
        type(forgot, R.id.forgot_password_email, "jane.smith@northside.example");
        click(forgot, R.id.forgot_password_button);
        d = waitForDialog(forgot);
        assertEquals("Check your e-mail for instructions on resetting your password.", message(d));
        List<String> mail = StandInServer.outbox();
        assertEquals(1, mail.size());
        // Takes everything after the last space, so the mail must end with the temporary password
        // as its final word.
        String temp = mail.get(0).substring(mail.get(0).lastIndexOf(' ') + 1);
        ok(d);
        LoginActivity login = follow(LoginActivity.class);
        // the temporary password logs in
        type(login, R.id.login_username, "jsmith");
        click(login, R.id.login_submit);
        basicAuth = waitAndFollow(BasicAuthActivity.class);
        type(basicAuth, R.id.login_password, temp);
        click(basicAuth, R.id.login_submit);
        waitAndFollow(PatientListActivity.class);
    }

    @Test
    public void organisationWithAnotherSignInSchemeShowsNotice() throws Exception {
        // Sets authScheme "saml" on the second installation in the seed; that is the organisation
        // shown as row 1 in the chooser below.
        reseed(seed -> seed.getAsJsonArray("installations").get(1).getAsJsonObject().addProperty("authScheme", "saml"), null, null);
        launch();
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.login_username, "pnguyen");
        OkCancelDialogFragment d = submit(login, OkCancelEnum.NOTICE_GENERAL);
        assertTrue(message(d), message(d).startsWith("The sign-in method of Riverside Home Health is not supported"));
        // The notice replaces navigation: no password screen is started for an unsupported scheme.
        assertNull(shadowOf(app()).getNextStartedActivity());
        ok(d);
        // in the list of two organisations the same one shows the notice too
        type(login, R.id.login_username, "mlee");
        click(login, R.id.login_submit);
        ShowAuthStrategies choose = waitAndFollow(ShowAuthStrategies.class);
        shadowOf((ListView) choose.findViewById(R.id.note_list_view)).performItemClick(1);
        assertEquals(OkCancelEnum.NOTICE_GENERAL.name(), title(waitForDialog(choose)));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aboutAndHelpDialogs() throws Exception {
        launch();
        LoginActivity login = follow(LoginActivity.class);
        click(login, R.id.login_info);
        OkCancelDialogFragment d = waitForDialog(login);
        assertEquals(OkCancelEnum.ABOUT.name(), title(d));
        // The version and contact environment are passed as dialog arguments and also appear in
        // the shown text, checked below.
        assertEquals("1.0", d.getArguments().getString("version"));
        // the first dot-label of default_endpoint's host (127.0.0.1)
        assertEquals("127", d.getArguments().getString("contactEnvironment"));
        String text = shadowOf((AlertDialog) d.getDialog()).getMessage().toString();
        // The message must start with the version line and end with the environment label, so that
        // label is placed last.
        assertTrue(text, text.startsWith("Version: 1.0") && text.contains("contact@support.example") && text.endsWith("127"));
        ok(d);

        type(login, R.id.login_username, "jsmith");
        click(login, R.id.login_submit);
        BasicAuthActivity basicAuth = waitAndFollow(BasicAuthActivity.class);
        click(basicAuth, R.id.login_info);
        d = waitForDialog(basicAuth);
        assertEquals(OkCancelEnum.ABOUT.name(), title(d));
        // The password screen's about dialog must report the same environment as the login
        // screen's.
        assertEquals("127", d.getArguments().getString("contactEnvironment"));
        ok(d);

        click(basicAuth, R.id.forgot_password);
        ForgotPasswordActivity forgot = follow(ForgotPasswordActivity.class);
        click(forgot, R.id.forgotPasswordHelp);
        d = waitForDialog(forgot);
        assertEquals(OkCancelEnum.HELP.name(), title(d));
        text = shadowOf((AlertDialog) d.getDialog()).getMessage().toString();
        // The help dialog on the forgot-password screen must include both the phone and e-mail
        // contacts.
        assertTrue(text, text.contains("(555)-010-0100") && text.contains("contact@support.example"));
    }

    @Test
    public void logoutFromMenuEndsSessionOnServerAndLocally() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        waitForPatients(list);
        // Kept before logout because logout clears the application's session fields, and the
        // server check at the end still needs the old session.
        Session session = mwc().sessionSession;
        shadowOf(list).clickMenuItem(R.id.action_patient_logout);
        OkCancelDialogFragment d = waitForDialog(list);
        assertEquals(OkCancelEnum.LOGOUT.name(), title(d));
        ok(d);
        assertNull(mwc().sessionSession);
        assertNull(mwc().sessionUser);
        assertNull(mwc().sessionInstallation);
        waitAndFollow(LoginActivity.class);
        // A VALIDATE_SESSION call with the old session must fail with SESSION_INVALID, proving
        // logout also ended the session on the server.
        assertEquals(FaultCode.SESSION_INVALID,
                sessionCall(ModuleEnum.SESSION, OpEnum.VALIDATE_SESSION, session, "northside").getFaultCode());
    }

    @Test
    public void sessionEndedOnServerShowsExpiredDialogWhoseOkLogsOut() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        waitForPatients(list);
        // Ends the session directly on the server, so the app still holds a session the server no
        // longer accepts.
        assertEquals(StatusEnum.SUCCESS, sessionCall(ModuleEnum.AUTH, OpEnum.DELETE_SESSION, mwc().sessionSession, "northside").getResponseStatus());
        // A reload is the next server call the app makes, and its failure must show
        // SESSION_BAD_OR_EXPIRED.
        shadowOf(list).clickMenuItem(R.id.action_patient_reload);
        OkCancelDialogFragment d = waitForDialog(list);
        assertEquals(OkCancelEnum.SESSION_BAD_OR_EXPIRED.name(), title(d));
        ok(d);
        waitAndFollow(LoginActivity.class);
        assertNull(mwc().sessionSession);
    }

    @Test
    public void idleTimeoutOpensAuditScreenWhoseOkLogsOut() throws Exception {
        // Gives only the riverside installation a 7-minute session; the first login below is to
        // northside, which keeps the 60-minute default.
        reseed(seed -> {
            JsonObject riverside = new JsonObject();
            riverside.addProperty("session_duration", "7");
            seed.add("installationSettings", new JsonObject());
            seed.getAsJsonObject("installationSettings").add("riverside", riverside);
        }, null, null);
        PatientListActivity list = login("jsmith", "Wound#123");
        waitForPatients(list);
        String sessionId = mwc().sessionSession.getSessionId().toString();
        // a touch restarts the timer
        shadowOf(Looper.getMainLooper()).idleFor(SESSION.minusMinutes(1));
        touch(list);
        shadowOf(Looper.getMainLooper()).idleFor(SESSION.minusMinutes(1));
        // peek leaves the pending start in place, so follow below can still take the AuditActivity
        // once the last minute passes.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // One more minute makes 60 since the touch, which must start the timeout screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        AuditActivity audit = follow(AuditActivity.class);
        OkCancelDialogFragment d = waitForDialog(audit);
        assertEquals(OkCancelEnum.IDLE_TIMEOUT.name(), title(d));
        assertEquals("Your session has been idle for 60 minutes. Please login to establish a new session.", message(d));
        waitFor("the audit", () -> StandInServer.audits().size() == 1);
        MWCContainer sent = StandInServer.audits().get(0);
        assertEquals(OpEnum.IDLE_TIMEOUT, sent.getOperation());
        assertEquals(sessionId, sent.getSession().getSessionId().toString());
        assertEquals(Integer.valueOf(1), sent.getUser().getUserId());
        assertEquals("northside", sent.getInstallation());
        // The audit's error code must be exactly five characters long.
        assertEquals(5, sent.getErrorCode().length());
        ok(d);
        LoginActivity login = waitAndFollow(LoginActivity.class);
        assertNull(mwc().sessionSession);

        // a later login in the same run, to an organisation whose session lasts 7 minutes, idles out after its own 7
        BasicAuthActivity basicAuth = chooseOrganisation(login, 1);
        type(basicAuth, R.id.login_password, "Heal#456");
        click(basicAuth, R.id.login_submit);
        waitForPatients(waitAndFollow(PatientListActivity.class));
        // At 6 minutes the 7-minute riverside session must not have timed out; the next minute
        // must trigger it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertNull(shadowOf(app()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Your session has been idle for 7 minutes. Please login to establish a new session.",
                message(waitForDialog(follow(AuditActivity.class))));
    }

    @Test
    public void idleTimeoutInBackgroundLogsOutAtOnceAndShowsTimeoutOnNextTouch() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        waitForPatients(list);
        Session session = mwc().sessionSession;
        // Robolectric's process list is set to a single entry for this app with IMPORTANCE_CACHED,
        // so the app appears to be in the background.
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), Process.myPid(), null);
        background.uid = Process.myUid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(background));

        // Idling the full 60 minutes in the background must end the session at once without
        // starting any screen.
        shadowOf(Looper.getMainLooper()).idleFor(SESSION);
        assertNull(shadowOf(app()).peekNextStartedActivity());
        assertNull(mwc().sessionSession);
        // The server may end the session after the local state is cleared, so this polls until
        // validation fails rather than checking once.
        waitFor("the server to end the session", () -> {
            try {
                return sessionCall(ModuleEnum.SESSION, OpEnum.VALIDATE_SESSION, session, "northside").getFaultCode() == FaultCode.SESSION_INVALID;
            } catch (Exception e) {
                // waitFor's condition cannot throw checked exceptions, so failures of the server
                // call are rethrown as AssertionError.
                throw new AssertionError(e);
            }
        });

        // back in front, the list's reload is answered with Expired Session; its OK (a touch on the
        // dialog, not on the activity) logs out, and a new login starts with no timeout screen pending
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        Instrumentation platform = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the list brings it back to the front, which makes it reload and
        // meet the ended session.
        platform.callActivityOnPause(list);
        platform.callActivityOnResume(list);
        OkCancelDialogFragment expired = waitForDialog(list);
        assertEquals(OkCancelEnum.SESSION_BAD_OR_EXPIRED.name(), title(expired));
        ok(expired);
        waitAndFollow(LoginActivity.class);
        list = login("jsmith", "Wound#123");
        waitForPatients(list);
        // The new login starts its own 60-minute timer, so 59 minutes later it must still be live
        // with no timeout screen pending.
        shadowOf(Looper.getMainLooper()).idleFor(SESSION.minusMinutes(1));
        assertNull(shadowOf(app()).peekNextStartedActivity());
        assertNotNull(mwc().sessionSession);

        // the new session idles out in the background at its own duration; the next touch shows the timeout screen
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The 60th minute passes while the app is again in the background, so the session ends
        // silently.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(mwc().sessionSession);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Only this first touch back in the foreground shows the timeout screen for the session
        // that ended in the background.
        touch(list);
        AuditActivity audit = follow(AuditActivity.class);
        assertEquals(OkCancelEnum.IDLE_TIMEOUT.name(), title(waitForDialog(audit)));
    }

    @Test
    public void uncaughtExceptionSendsReportAndShowsErrorCode() throws Exception {
        PatientListActivity list = login("jsmith", "Wound#123");
        waitForPatients(list);
        // The exception is thrown on a worker thread, so the app's uncaught-exception handling,
        // not the test thread, must report it.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom in a worker");
        });
        t.start();
        // Joining makes sure the handler has run before the test looks for the AuditActivity it
        // starts.
        t.join();
        AuditActivity audit = follow(AuditActivity.class);
        OkCancelDialogFragment d = waitForDialog(audit);
        assertEquals(OkCancelEnum.LOGOUT_UNCAUGHT_EXCEPTION.name(), title(d));
        waitFor("the audit", () -> StandInServer.audits().size() == 1);
        MWCContainer sent = StandInServer.audits().get(0);
        assertEquals(OpEnum.LOG_UNCAUGHT_EXCEPTION, sent.getOperation());
        assertTrue(sent.getStackTrace(), sent.getStackTrace().startsWith("java.lang.IllegalStateException: boom in a worker"));
        // The dialog text must end with the same error code sent in the audit, so the user can
        // quote it.
        assertTrue(message(d).endsWith("CODE: " + sent.getErrorCode()));
        // The session is still set because OK, which logs out, is never pressed in this test.
        assertEquals(mwc().sessionSession.getSessionId(), sent.getSession().getSessionId());
        // OK is not pressed: it ends the process (System.exit) after logging out
    }

    @Test
    @Config(qualifiers = "large")
    public void deviceSizeFollowsScreenLayout() throws Exception {
        launch();
        follow(LoginActivity.class);
        assertEquals(DeviceSize.LARGE, mwc().deviceSize);
    }

    private void touch(Activity a) {
        // Down time and event time are the same, making a single ACTION_DOWN at (1, 1) with no
        // meta state; that is enough to count as user activity.
        long now = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling lets the timer restart queued by the touch run before the test advances time.
        ShadowLooper.idleMainLooper();
    }
}
