/*
 * Lets the user write a free-text note for one wound and sends it to the server as a NOTE /
 * CREATE_NOTE request. onCreate reads the wound id, patient name and date of birth from the
 * launching intent. It builds one request container from the session user, session, installation,
 * source and device size held on MwcApplication. Each submit with text attaches a new Note to that
 * same container and sends it through AsyncHttpRequest, and noteAddResponse then shows a session
 * or success dialog or logs a failure. The options menu offers only a logout confirmation.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ta.mwd.R;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.Note;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.StatusEnum;

import java.util.Objects;

public class NoteAddActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in the static block and used both as the log tag and as the fragment tag for every
     * dialog shown here.
     */
    private static final String TAG;

    private MWCContainer noteContainer;
    private int woundId;

    static {
        // Throws NullPointerException during class initialization if MwcApplication.get() returns
        // null, so the class cannot load without the application instance.
        Objects.requireNonNull(MwcApplication.get());
        TAG = "MWC";
    }

    public NoteAddActivity() {
    }

    @Override
    public void onUserInteraction() { IdleTimeoutHandler.get().resetIdleTimeout(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note_add);

        // Installs the handler for uncaught exceptions on every thread of the process.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

        Toolbar toolbar = findViewById(R.id.note_add_toolbar);
        toolbar.setLogo(R.drawable.icon_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(" Add Note");

        Intent intent = getIntent();

        // Defaults to 0 when the launching intent has no "woundId" extra.
        woundId = intent.getIntExtra("woundId", 0);

        String patientName = intent.getStringExtra("patientName");
        String patientDob = intent.getStringExtra("patientDob");

        TextView patientInfo = findViewById(R.id.note_add_selected_patient);
        // Shows the patient as "name, date of birth", using the extras exactly as received.
        patientInfo.setText(patientName + ", " + patientDob);

        // Build Note MWC Container
        this.noteContainer = new MWCContainer();

        // The session values are read from MwcApplication once, here, and every submit on this
        // screen reuses them.
        this.noteContainer.setUser(MwcApplication.get().sessionUser);
        this.noteContainer.setSession(MwcApplication.get().sessionSession);
        this.noteContainer.setModule(ModuleEnum.NOTE);
        this.noteContainer.setOperation(OpEnum.CREATE_NOTE);
        this.noteContainer.setInstallation(MwcApplication.get().sessionInstallation);
        this.noteContainer.setSource(MwcApplication.get().source);
        this.noteContainer.setDeviceSize(MwcApplication.get().deviceSize);
        this.noteContainer.setApp(getString(R.string.Android_MWD_Provider));

        Button noteSubmitButton = findViewById(R.id.note_add_submit);
        noteSubmitButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        EditText noteEditText = findViewById(R.id.note_add_note);
        String noteAsString = null;

        // A missing field or missing text leaves noteAsString null, which the empty check below
        // handles the same way as empty text.
        if ((noteEditText != null) && (noteEditText.getText() != null)) {
            noteAsString = noteEditText.getText().toString();
        }

        // Stop if the user does not input a note.
        if ((noteAsString == null) || noteAsString.isEmpty()) {
            // Empty text shows MISSING_NOTE_ADD_INFO and sends nothing. Whitespace-only text
            // counts as content.
            FragmentManager fm = getFragmentManager();
            OkCancelDialogFragment messageDialog = new OkCancelDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", OkCancelEnum.MISSING_NOTE_ADD_INFO.name());
            args.putString("message", "The note has no content. Please try again.");
            messageDialog.setArguments(args);
            messageDialog.show(fm, TAG);
        } else {

            Note note = new Note();

            // Requires MwcApplication.sessionUser to be non-null, as set by a successful login.
            note.setUserId(MwcApplication.get().sessionUser.getUserId());
            note.setWoundId(woundId);
            note.setNote(noteAsString);

            // Replaces any note attached by an earlier submit on the shared container.
            this.noteContainer.setNote(note);

            AsyncHttpRequest noteAddRequest = new AsyncHttpRequest(new IAsyncHttpRequest() {
                @Override
                public void onResponse(MWCContainer container) {
                    noteAddResponse(container);
                }
            });

            // When offline, only the no-connection dialog appears and nothing is sent. This flow
            // shows no progress dialog.
            if (noteAddRequest.isConnected()) {
                noteAddRequest.execute(this.noteContainer);
            }
            else {
                Utils.showNoConnectionDialog(getFragmentManager(), TAG);
            }
        }

    }

    private void noteAddResponse(MWCContainer container){
        // session expired or invalid
        if ((container != null) && (container.getFaultCode() != null) &&
                ((container.getFaultCode() == FaultCode.SESSION_EXPIRED) ||
                        (container.getFaultCode() == FaultCode.SESSION_INVALID))) {
            // The session-expired or session-invalid fault is checked before the status, so it
            // wins even if a status is present.
            FragmentManager fm = getFragmentManager();
            OkCancelDialogFragment messageDialog = new OkCancelDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            args.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
            messageDialog.setArguments(args);
            messageDialog.show(fm, TAG);

        } else if ((container != null) && (container.getResponseStatus() != null)) {
            // Check MWCContainer response status.
            if (container.getResponseStatus() == StatusEnum.FAILURE) {
                // A FAILURE status is only logged, and the user sees no dialog.
                Log.i("jdh", "CREATE_NOTE failed");
            }
            else {
                // Any other non-null status, including WARNING, is reported as a success. A null
                // container or null status without a session fault shows nothing at all.
                FragmentManager fm = getFragmentManager();
                OkCancelDialogFragment messageDialog = new OkCancelDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", OkCancelEnum.AFTER_NOTE_ADD.name());
                args.putString("message", "Note added successfully.");
                messageDialog.setArguments(args);
                messageDialog.show(fm, TAG);

            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_note_add, menu);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, marking it handled. Only the logout item triggers an
        // action.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_note_add_logout:
                logout();
        }

        return true;
    }

    private void logout() {
        // Only opens the LOGOUT confirmation dialog; what follows a confirmation is left to
        // OkCancelDialogFragment.
        FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment messageDialog = new OkCancelDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", OkCancelEnum.LOGOUT.name());
        messageDialog.setArguments(args);
        messageDialog.show(fm, TAG);
    }

}
