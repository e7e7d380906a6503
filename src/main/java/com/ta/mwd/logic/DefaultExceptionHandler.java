package com.ta.mwd.logic;

import android.content.Context;
import android.content.Intent;

import com.ta.mwd.activity.AuditActivity;
import com.ta.mwd.application.MwcApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Installed by each activity as the process-wide handler. An uncaught exception opens
 * AuditActivity with the stack trace as "report" and the current session, so it can be sent to
 * the server. The process is not ended here: the audit screen's OK logs out and exits.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;

    public DefaultExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter report = new StringWriter();
        ex.printStackTrace(new PrintWriter(report));

        MwcApplication app = MwcApplication.get();
        Intent intent = new Intent(context, AuditActivity.class);
        // NEW_TASK allows the start from outside an activity's task; CLEAR_TASK drops the back
        // stack of the crashed screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("report", report.toString());
        intent.putExtra("isIdleTimeout", false);
        intent.putExtra("installation", app.sessionInstallation);
        if (app.sessionUser != null && app.sessionUser.getUserId() != null)
            intent.putExtra("userId", (int) app.sessionUser.getUserId());
        if (app.sessionSession != null && app.sessionSession.getSessionId() != null)
            intent.putExtra("sessionId", app.sessionSession.getSessionId().toString());
        context.startActivity(intent);
    }
}
