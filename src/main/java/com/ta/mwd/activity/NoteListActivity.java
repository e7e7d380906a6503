package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ta.mwd.R;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.NoteListAdapter;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.Note;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Wound;

import java.util.List;

/**
 * Shows the notes of one wound, whose id comes in through the intent, and lets the user add a
 * note, reload the list or log out.
 */
public class NoteListActivity extends AppCompatActivity  {

    private final static String TAG = "JDH";

    private String patientName;
    private String patientDob;
    private int woundId;
    private ListView mListView;
    private ProgressDialog pd = null;
    private MWCContainer noteContainer;
    private NoteListAdapter noteListAdapter;

    @Override
    public void onUserInteraction() {
        // Any touch or key press in this screen restarts the idle timeout.
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note_list);

        //  set up the default global exception handler
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

        //  have soft keyboard not get displayed until user taps on a field
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //  configure tool bar (white app name bar)
        Toolbar toolbar = findViewById(R.id.note_list_toolbar);
        //  add icon logo to left side of tool bar
        toolbar.setLogo(R.drawable.icon_white);
        //  set the tool bar as the action bar
        setSupportActionBar(toolbar);
        //  set the title
        getSupportActionBar().setTitle(" Notes");

        //  collect any data that was passed to this activity
        Intent intent = getIntent();
        patientName = intent.getStringExtra("patientName");
        patientDob = intent.getStringExtra("patientDob");
        // Falls back to 0 when the extra is missing, and that id is still sent to the web api.
        woundId = intent.getIntExtra("woundId", 0);
        ((TextView)findViewById(R.id.note_list_selected_patient)).setText(patientName + ", " + patientDob);

        //  prepare wrapper used for http call
        noteContainer = new MWCContainer();
        // These session fields are read once here, so a reload sends the values that were current
        // when the activity was created.
        noteContainer.setUser(MwcApplication.get().sessionUser);
        noteContainer.setSession(MwcApplication.get().sessionSession);
        noteContainer.setModule(ModuleEnum.NOTE);
        noteContainer.setInstallation(MwcApplication.get().sessionInstallation);
        noteContainer.setSource(MwcApplication.get().source);
        noteContainer.setDeviceSize(MwcApplication.get().deviceSize);
        noteContainer.setApp(getString(R.string.Android_MWD_Provider));
        Wound wound = new Wound();
        wound.setWoundId(woundId);
        noteContainer.setWound(wound);

        //  call web api to get list of notes
        browseNoteList();
    }

    private void browseNoteList() {

        // The container is reused for every reload, so the operation is set again on each call.
        noteContainer.setOperation(OpEnum.GET_ALL_NOTES_FOR_WOUND);

        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer cont) {
                noteListResponse(cont);
            }
        });

        // When there is no connection nothing is sent and onResponse never runs, so
        // noteListResponse is not reached and a reload's spinner is dismissed here.
        if (asyncHttpRequest.isConnected()) {
            //  execute the http server request
            asyncHttpRequest.execute(noteContainer);
        } else {
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
            if (pd != null) {
                pd.dismiss();
            }
        }
    }

    private void noteListResponse(MWCContainer cont) {

        // Only an expired or invalid session stops the list. Any other fault code goes on to
        // displayNoteList, which shows the no-notes message when the reply has no wound or notes.
        if ((cont.getFaultCode() != null) &&
            ((cont.getFaultCode() == FaultCode.SESSION_EXPIRED) || (cont.getFaultCode() == FaultCode.SESSION_INVALID))) {

            //  flag that the session token has expired or is invalid
            FragmentManager fman = getFragmentManager();
            OkCancelDialogFragment msg = new OkCancelDialogFragment();
            Bundle bundle = new Bundle();
            // The title holds the enum name, not display text.
            bundle.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            bundle.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
            msg.setArguments(bundle);
            msg.show(fman, TAG);
        }

        else {
            displayNoteList(cont);
        }

        // Runs after either branch. pd is set only by a reload from the menu, so the first load
        // from onCreate never shows a spinner.
        if (pd != null) {
            pd.dismiss();
        }
    }

    private void displayNoteList(MWCContainer cont) {

        //  if the response has any notes, display them
        if ((cont.getWound() != null) && (cont.getWound().getNoteList() != null) && !cont.getWound().getNoteList().isEmpty()) {
            List<Note> noteList = cont.getWound().getNoteList();
            // A new adapter is built for each reply, so a reload replaces the whole list instead
            // of adding to it.
            noteListAdapter = new NoteListAdapter(this, noteList);
            mListView = findViewById(R.id.note_list_view);
            mListView.setAdapter(noteListAdapter);
        }

        //  if no notes were returned by the web api then inform the user
        else {
            Log.i(TAG, "No notes");
            FragmentManager fman = getFragmentManager();
            OkCancelDialogFragment msg = new OkCancelDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", OkCancelEnum.NO_NOTES.name());
            bundle.putString("message", "Add a note for the wound using the menu above.");
            msg.setArguments(bundle);
            msg.show(fman, TAG);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate options menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu_note_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses over the options menu
        switch (item.getItemId()) {
            // Passes on the same three extras, under the same keys, that this activity received.
            case R.id.action_note_add:
            {
                //  start a new activity to add a note
                Intent intent = new Intent(this, NoteAddActivity.class);
                intent.putExtra("patientName", patientName);
                intent.putExtra("patientDob", patientDob);
                intent.putExtra("woundId", woundId);
                startActivity(intent);
                break;
            }

            case R.id.action_note_list_logout:
            {
                logout();
                break;
            }

            case R.id.action_note_list_reload:
            {
                // The spinner is shown before the request so that noteListResponse can dismiss it.
                showProgressDialog();
                browseNoteList();
                break;
            }

            default:
                break;
        }
        // Returns true for every item, including ids not handled above, so no selection reaches
        // the superclass.
        return true;
    }

    private void showProgressDialog() {
        pd = new ProgressDialog(this, R.style.progressSpinner);
        // The spinner cannot be dismissed with back; it stays until a response arrives, or goes
        // at once when offline.
        pd.setCancelable(false);
        pd.setProgressStyle(android.R.style.Widget_Material_ProgressBar_Large);
        pd.show();
    }

    private void logout() {
        //  ask user to confirm that they want to log off
        FragmentManager fman = getFragmentManager();
        OkCancelDialogFragment msg = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", OkCancelEnum.LOGOUT.name());
        msg.setArguments(bundle);
        msg.show(fman, TAG);
    }


}
