/*
 * Tracks user inactivity and, once the idle period passes without a reset, either logs the user
 * out or opens AuditActivity as a timeout screen. init stores the timeout, creates the Handler on
 * its first call and arms the timer. resetIdleTimeout rearms the timer by removing and re-posting
 * the same Runnable, and stopIdleTimeout cancels it. When the timer fires while
 * Helper.shouldShowNotification is true, the session is deleted on the server and locally, and a
 * flag makes the next reset show the timeout screen instead. Session details stored through the
 * setters travel to that screen as Intent extras.
 */
package com.ta.mwd.application;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ta.mwd.activity.AuditActivity;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.Helper;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OpEnum;

import java.util.UUID;

public class IdleTimeoutHandler {
    private final static String TAG = MwcApplication.get().LOG_TAG;
    private static IdleTimeoutHandler instance;
    private static final IdleTimeoutHandler ourInstance = new IdleTimeoutHandler();
    /**
     * get and getInstance return two distinct objects, so state set through one is not visible
     * through the other.
     */
    public static IdleTimeoutHandler get() {
        if (instance == null) {
            instance = getSync();
        }
        return instance;
    }
    /**
     * Re-checks under the lock so two racing first callers still create only one instance.
     */
    private static synchronized IdleTimeoutHandler getSync() {
        if (instance == null){
            instance =  new IdleTimeoutHandler();
        }
        return instance;
    }

    /**
     * Milliseconds; null until init, and since the handler also exists only after init,
     * resetIdleTimeout posts nothing before then.
     */
    private Integer idleTimeoutMs = null;

    private String installation;
    private UUID sessionId;
    private int userId;
    /**
     * Held in milliseconds; it is turned into minutes by integer division, e.g. 150000 ms gives 2.
     */
    private int sessionDuration;

    /**
     * Set when the timer fired and logged out; the next resetIdleTimeout consumes it.
     */
    private boolean isReturningFromMinimized = false;

    public static IdleTimeoutHandler getInstance() {
        return ourInstance;
    }

    private Handler idleTimeoutHandler;

    private IdleTimeoutHandler(){}

    /**
     * Each login's call takes its own timeout, drops a timeout screen still pending from an earlier
     * session and restarts the timer. The Handler binds to the calling thread's Looper, so call
     * this from a looper thread.
     */
    public void init(Integer idleTimeoutMs) {
        this.idleTimeoutMs = idleTimeoutMs;
        this.isReturningFromMinimized = false;
        if (this.idleTimeoutHandler == null) {
            // Only postDelayed is used on this Handler; received messages are just logged.
            this.idleTimeoutHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.i(TAG, "hello msg: " + msg);
                }
            };
        } else {
            Log.i(TAG, "in IdleTimeoutHandler, init called, idleTimeoutHandler is not null");
        }
        this.resetIdleTimeout();
    }

    public void resetIdleTimeout() {
        // Removing first keeps at most one pending timeout callback.
        stopIdleTimeout();
        if(this.idleTimeoutHandler!= null)
            this.idleTimeoutHandler.postDelayed(this.idleTimeoutCallback, this.idleTimeoutMs);
        if (isReturningFromMinimized) {
            isReturningFromMinimized = false;
            // showTimeoutScreen calls stopIdleTimeout, so the timer posted just above is cancelled
            // again on this path.
            showTimeoutScreen(MwcApplication.get(), this.getSessionDuration()/60/1000);
        }
    }

    public void stopIdleTimeout() {
        if(this.idleTimeoutHandler!= null) {
            this.idleTimeoutHandler.removeCallbacks(this.idleTimeoutCallback);
            Log.i(TAG, "IdleTimeoutHandler stopped.");
        }
    }

    private final Runnable idleTimeoutCallback = new Runnable() {
        int sessionMinutes;
        @Override
        public void run() {
            // Non-positive durations yield 0 minutes; e.g. 185000 ms gives 3.
            sessionMinutes = getSessionDuration() > 0 ?  getSessionDuration()/60/1000 : 0;
            MwcApplication app = MwcApplication.get();
            // In this branch no screen opens now; the screen is deferred to the next
            // resetIdleTimeout via the flag.
            if(Helper.shouldShowNotification(app)) {
                stopIdleTimeout();
                doLogout();
                isReturningFromMinimized = true;
            } else
                showTimeoutScreen(app, sessionMinutes);
        }
    };

    private void showTimeoutScreen(Context context, int sessionMinutes) {
        Intent startIntent = new Intent(context, AuditActivity.class);
        // NEW_TASK is required because the context here is the application, and CLEAR_TASK
        // replaces the existing task.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra("installation", getInstallation());
        startIntent.putExtra("userId", getUserId());
        startIntent.putExtra("sessionDuration", sessionMinutes);
        startIntent.putExtra("isIdleTimeout", true);
        // sessionId is added only once it is set, so receivers must handle its absence.
        if (getSessionId() != null)
            startIntent.putExtra("sessionId", getSessionId().toString());
        // Stops the timer so it cannot fire again while the screen is showing.
        stopIdleTimeout();
        context.startActivity(startIntent);
    }

    private void doLogout() {
        MWCContainer cont = new MWCContainer();
        // The container is filled from the application's session fields before the local session
        // is destroyed below.
        cont.setUser(MwcApplication.get().sessionUser);
        cont.setSession(MwcApplication.get().sessionSession);
        cont.setInstallation(MwcApplication.get().sessionInstallation);
        cont.setModule(ModuleEnum.AUTH);
        cont.setOperation(OpEnum.DELETE_SESSION);
        // The reply is ignored and the request runs asynchronously, so local destruction does not
        // wait for the server.
        new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer cont) {

            }
        }).execute(cont);

        // Finally destroy the local session
        Utils.destroyLocalSession();
        // Only logs; it confirms all three session fields are now null.
        if (MwcApplication.get().sessionUser == null &&
                MwcApplication.get().sessionSession == null &&
                MwcApplication.get().sessionInstallation == null)
            Log.i(TAG, "OkCancelDialogFragment: local session is, indeed, destroyed");
    }

    public String getInstallation() {
        return installation;
    }

    public void setInstallation(String installation) {
        this.installation = installation;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public void setSessionId(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getSessionDuration() {
        return sessionDuration;
    }

    public void setSessionDuration(int sessionDuration) {
        this.sessionDuration = sessionDuration;
    }
}
