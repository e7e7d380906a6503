/*
 * Reports an uncaught exception or an idle timeout to the server and tells the user about it.
 * onCreate reads the report, installation, session id, idle flag, user id and idle duration from
 * the intent, packs them with a fresh error code into an AUDIT container, shows a dialog, then
 * sends the container. The dialog goes up before the send, so the user sees it even when offline,
 * and the reply is ignored.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ta.mwd.R;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.OsEnum;
import com.ta.mwd.model.Session;
import com.ta.mwd.model.Source;
import com.ta.mwd.model.User;

import java.util.UUID;

public class AuditActivity extends AppCompatActivity {
    private static final String TAG = MwcApplication.get().TAG;
    /**
     * Generated once per onCreate and used in both the dialog message and the sent container, so
     * the code the user quotes matches the server record.
     */
    private String errorCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit);
        Intent intent = getIntent();
        String stackTrace = intent.getStringExtra("report");
        String installation = intent.getStringExtra("installation");
        String sessionId = intent.getStringExtra("sessionId");
        boolean isIdleTimeout = intent.getBooleanExtra("isIdleTimeout", false);
        // Both ints default to 0 when the extra is absent.
        int userId = intent.getIntExtra("userId", 0);
        int sessionDuration = intent.getIntExtra("sessionDuration", 0);
        errorCode = Utils.generateErrorCode(5);
        User user = new User();
        user.setUserId(userId);
        Session session = null;
        // The container carries a null session when no id was passed; a malformed id makes
        // UUID.fromString throw IllegalArgumentException.
        if (sessionId != null) {
            session = new Session();
            session.setSessionId(UUID.fromString(sessionId));
        }
        MWCContainer container = new MWCContainer();
        container.setUser(user);
        container.setSession(session);
        container.setInstallation(installation);
        container.setModule(ModuleEnum.AUDIT);
        // The default operation, replaced by IDLE_TIMEOUT below when the idle flag is set.
        container.setOperation(OpEnum.LOG_UNCAUGHT_EXCEPTION);
        container.setSource(Source.MOBILE);
        container.setOs(OsEnum.ANDROID);
        container.setVersion(getString(R.string.version));
        container.setErrorCode(errorCode);
        container.setStackTrace(stackTrace);
        container.setApp(getString(R.string.Android_MWD_Provider));
        FragmentManager fragmentManager = getFragmentManager();
        OkCancelDialogFragment dialog = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();
        if (isIdleTimeout) {
            container.setOperation(OpEnum.IDLE_TIMEOUT);
            bundle.putString("title", OkCancelEnum.IDLE_TIMEOUT.name());
            // The duration comes straight from the intent, for example 15 yields "idle for 15
            // minutes", and 0 if missing.
            bundle.putString("message", "Your session has been idle for " + sessionDuration + " minutes. Please login to establish a new session.");
        } else {
            bundle.putString("title", OkCancelEnum.LOGOUT_UNCAUGHT_EXCEPTION.name());
            bundle.putString("message", "An unexpected error occurred. Please help us improve this application by providing us with the error code below via intercom (https://www.support.example), e-mail (contact@support.example), or phone (555-0100).<br/><br />" + "We apologize for the inconvenience.<br /><br />" + "CODE: " + errorCode);
        }
        dialog.setArguments(bundle);
        // The dialog is shown before the request, so it appears whether or not the report can be
        // sent.
        dialog.show(fragmentManager, TAG);
        AsyncHttpRequest request = new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer container) {
                uncaughtResponse(container);
            }
        });
        // When offline a second dialog about the connection appears, and the report is dropped
        // without retry.
        if (request.isConnected()) {
            request.execute(container);
        } else {
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
        }
    }

    /**
     * The reply is ignored; the dialog already shown is all the user gets.
     */
    private void uncaughtResponse(MWCContainer container) {
        // no response needed
    }
}
