/*
 * Shows a paged, searchable list of patients loaded from the server, and opens the documentation
 * of a tapped patient. Each request is an MWCContainer filled from the session held by
 * MwcApplication and sent through AsyncHttpRequest, whose callback hands the reply to one of the
 * response handlers here. The loaded rows live in MwcApplication's patient list, which the
 * handlers replace or append to before the list view is shown. On resume a count request runs
 * first, and when patients exist its reply triggers the browse of the first page; scrolling to the
 * end asks for the next one. A tap chains three steps: the documentation request, then the full
 * patient request, then the documentation screen.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.ta.mwd.R;
import com.ta.mwd.application.AlertDialogGlobal;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.PatientListAdapter;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.Department;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Patient;
import com.ta.mwd.model.StatusEnum;

import java.util.ArrayList;
import java.util.List;

public class PatientListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Shortest query, counted after trimming, that starts a search: "ab" only blanks the list,
     * while "abc" sends a search.
     */
    private final static Integer searchMinimum = 3;
    private final static String TAG = "JDH";
    private final ProgressDialog pd = null;
    /**
     * Rows asked for per browse or search request; the count reply also compares it with the
     * patient total.
     */
    private final Integer limit = 100;
    /**
     * Count request, built again on every getPatientCount call.
     */
    MWCContainer plContainerCount;
    /**
     * Department filter read from the current intent on each resume; when it is null, requests
     * carry a patient with no department list set.
     */
    ArrayList<Department> finalDepartments;
    /**
     * Last total reported by a count reply.
     */
    private Integer totalPatients;
    /**
     * Last text seen by onQueryTextChange, kept so that reload and the search menu item can run it
     * again.
     */
    private String searchTerm;
    /**
     * True while search replies, not browse pages, fill the list. It makes the response handler
     * replace rows instead of appending them, and it stops scrolling from loading browse pages.
     */
    private boolean searchActive = false;
    private PatientListAdapter patientListAdapter;
    private ListView mListView;
    /**
     * Last request built by browsePatientList, or the bare one from onCreate before any browse;
     * searchPatientList changes and resends this same object.
     */
    private MWCContainer plContainer;
    /**
     * offset is sent as the request offset and grows by one on each scroll to the end; page counts
     * browse requests since the last reset. A browse is sent only when offset has caught up with
     * page: at offset 0 and page 0 it sends and sets page 1, a second call at offset 0 sends
     * nothing, and after a scroll offset 1 sends and sets page 2.
     */
    private Integer offset = 0,
            page = 0;

    /**
     * Every touch or key event restarts the idle timeout.
     */
    @Override
    public void onUserInteraction() {
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes the menu, and with it the search view, be built again.
        invalidateOptionsMenu();
        Intent intent = getIntent();
        // Read from whatever intent is current, so after onNewIntent the new intent's extra is
        // used.
        finalDepartments = (ArrayList<Department>) intent.getSerializableExtra("finalDepartments");
        getPatientCount();
        // The list view exists once onCreate has run, so paging is reset and page one is requested
        // right here. The count reply's later browse finds offset 0 below page 1 and sends
        // nothing, so only one first-page request goes out.
        if (mListView != null) {
            page = 0;
            offset = 0;
            MwcApplication.get().setPatientList(null);
            mListView.setAdapter(null);
            browsePatientList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list);
        // Installs the handler for uncaught exceptions on every thread of the process, again on
        // each create.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Without a session id the splash screen is started, but this method still goes on setting
        // up the screen.
        if (MwcApplication.get().sessionSession == null || MwcApplication.get().sessionSession.getSessionId() == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }
        Toolbar toolbar = findViewById(R.id.patient_list_toolbar);
        toolbar.setLogo(R.drawable.icon_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(" Patients");
        // The request must exist before handleIntent, because a search intent makes
        // searchPatientList reuse it; it has no operation set yet.
        plContainer = new MWCContainer();
        plContainer.setUser(MwcApplication.get().sessionUser);
        plContainer.setSession(MwcApplication.get().sessionSession);
        plContainer.setModule(ModuleEnum.PATIENT);
        plContainer.setInstallation(MwcApplication.get().sessionInstallation);
        plContainer.setSource( MwcApplication.get().source );
        plContainer.setDeviceSize( MwcApplication.get().deviceSize );
        plContainer.setApp(getString(R.string.Android_MWD_Provider));
        plContainer.setOffset(offset);
        plContainer.setLimit(limit);
        mListView = findViewById(R.id.patient_list_view);
        handleIntent(getIntent(), "onCreate");
    }

    /**
     * Asks the server for the number of patients under the current department filter. Without a
     * connection nothing is sent and no dialog shows, so the first page then comes only from
     * onResume's own browse.
     */
    public void getPatientCount() {
        plContainerCount = new MWCContainer();
        plContainerCount.setUser(MwcApplication.get().sessionUser);
        plContainerCount.setSession(MwcApplication.get().sessionSession);
        plContainerCount.setModule(ModuleEnum.PATIENT);
        plContainerCount.setInstallation(MwcApplication.get().sessionInstallation);
        plContainerCount.setSource( MwcApplication.get().source );
        plContainerCount.setDeviceSize( MwcApplication.get().deviceSize );
        plContainerCount.setOperation(OpEnum.GET_PATIENT_COUNT);
        plContainerCount.setApp(getString(R.string.Android_MWD_Provider));
        Patient patient = new Patient();
        if (finalDepartments != null ) {
            patient.setDeptList( finalDepartments );
        }
        plContainerCount.setPatient( patient );
        AsyncHttpRequest request = new AsyncHttpRequest ( new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer cont) {
                patientListCount( cont );
            }
        });
        if ( request.isConnected()) {
            request.execute(plContainerCount);
        }
    }

    private void patientListCount(MWCContainer container) {
        if (pd != null) { pd.dismiss(); }
        // The session fault is checked first; only when there is none does a missing reply or
        // missing status clear the rows and show the error dialog.
        if (container != null && container.getFaultCode() != null && (container.getFaultCode() == FaultCode.SESSION_EXPIRED || container.getFaultCode() == FaultCode.SESSION_INVALID)) {
            FragmentManager fm = getFragmentManager();
            OkCancelDialogFragment ft = new OkCancelDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            String message = "Your user session has expired or is invalid. Please login to establish a new session.";
            bundle.putString("message", message);
            ft.setArguments(bundle);
            ft.show(fm, TAG);
        } else {
            if (container == null || container.getResponseStatus() == null) {
                MwcApplication.get().setPatientList(null);
                AlertDialogGlobal.getIdleTimeoutAlert(this, "Error", "Unable to communicate with the Acme Health server. Please contact us for assistance.")
                        .show();
            }
            if (container != null && container.getResponseStatus() != null) {
                // A FAILURE status clears the stored rows without any dialog.
                if (container.getResponseStatus() == StatusEnum.FAILURE) {
                    MwcApplication.get().setPatientList(null);
                } else {
                    totalPatients = container.getPatientCount();
                    if (container.getPatientCount() != null && !container.getPatientCount().equals(0)) {
                        // A total below the limit puts offset back to 0: with 40 patients and a
                        // limit of 100, the browse asks for offset 0. browsePatientList still
                        // applies its offset and page check.
                        if (limit > totalPatients) {
                            offset = 0;
                        }
                        browsePatientList();
                    } else {
                        // A zero or missing count clears both the stored rows and the view, with
                        // no dialog.
                        MwcApplication.get().setPatientList(null);
                        if (mListView != null) {
                            mListView.setAdapter( null );
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets paging and clears the stored rows and the view. In search mode nothing is requested
     * here, so a search reply is what fills the view.
     */
    private void refresh() {
        offset = page = 0;
        MwcApplication.get().setPatientList(null);
        mListView.setAdapter(null);
        if (!searchActive) {
            browsePatientList();
        }
    }

    /**
     * Returning false leaves submission to the search view itself; with searchable info set it
     * raises a search intent, which handleIntent answers when it reaches this activity.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String queryText) {
        searchTerm = queryText;
        // The query is sent untrimmed. refresh runs after the search request, clearing the old
        // rows, and because search mode is already on it sends no browse. Shorter text only blanks
        // the list and leaves search mode as it was.
        if (queryText != null && !queryText.isEmpty() && queryText.trim().length() >= searchMinimum) {
                searchActive = true;
                searchPatientList(queryText);
                refresh();
        } else {
            MwcApplication.get().setPatientList(null);
            mListView.setAdapter(null);
        }
        // Clearing the query while in search mode leaves it and goes back to browsing from the
        // first page.
        if (searchActive && (queryText == null || queryText.isEmpty())) {
            searchActive = false;
            page = 0;
            offset = 0;
            MwcApplication.get().setPatientList(null);
            mListView.setAdapter(null);
            browsePatientList();
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is stored first, so the next onResume reads its extras.
        setIntent(intent);
        handleIntent(intent, "onNewIntent");
    }

    private void handleIntent(Intent intent, String source) {
        // A search intent does not set searchActive, so its reply replaces the rows only while
        // offset is 0 and is appended otherwise.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchPatientList(query);
        }
        String sourceDialog = intent.getStringExtra("sourceDialog");
        if ( ( sourceDialog != null ) && ( sourceDialog.equals( "afterPatientAdd" ) ) ) {
            // This browse still obeys the offset and page check, so it asks for a page only after
            // a reset or a scroll.
            browsePatientList();
            if ( patientListAdapter != null ) {
                patientListAdapter.notifyDataSetChanged();
            }
        }
    }

    private void patientListResponse(MWCContainer container) {
        if (pd != null) { pd.dismiss(); }
        if (container != null && container.getFaultCode() != null && (container.getFaultCode() == FaultCode.SESSION_EXPIRED || container.getFaultCode() == FaultCode.SESSION_INVALID)) {
            FragmentManager fm = getFragmentManager();
            OkCancelDialogFragment ft = new OkCancelDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            String message = "Your user session has expired or is invalid. Please login to establish a new session.";
            bundle.putString("message", message);
            ft.setArguments(bundle);
            ft.show(fm, TAG);
        } else {
            if (container == null || container.getResponseStatus() == null) {
                MwcApplication.get().setPatientList(null);
                AlertDialogGlobal.getIdleTimeoutAlert(this, "Error", "Unable to communicate with the Acme Health server. Please contact us for assistance.")
                        .show();

            }
            if (container != null && container.getResponseStatus() != null) {
                if (container.getResponseStatus() == StatusEnum.FAILURE) {
                    MwcApplication.get().setPatientList(null);
                } else {
                    if (container.getPatientList() != null && !container.getPatientList().isEmpty()) {
                        // Offset 0 or a search reply replaces the stored rows; a later browse
                        // page, at offset 1 or more, is appended after them.
                        if (offset == 0 || searchActive) {
                            MwcApplication.get().setPatientList(container.getPatientList());
                        } else {
                            MwcApplication.get().appendPatientList(container.getPatientList());
                        }
                        if (patientListAdapter != null) {
                            patientListAdapter.notifyDataSetChanged();
                        }
                        displayPatientList();
                    } else {
                        // An empty search result blanks the view. An empty first browse page shows
                        // the no-patient dialog.
                        if (searchActive) {
                            mListView.setAdapter(null);
                        } else if (offset == 0) {
                            showNoPatientAlert();
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog's title is the enum constant's name, and it is the fragment that acts on it.
     */
    private void showNoPatientAlert() {
        FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment ft = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", OkCancelEnum.NO_PATIENT_DATA.name());
        bundle.putString("message", "No patients found. Use the menu above to add a new patient.");
        ft.setArguments(bundle);
        ft.show(fm, TAG);
    }

    private void browsePatientList() {
        if (offset >= page) {
            page = page + 1;
            // A fresh container each time, so the operation and search term that a search left on
            // the previous one are not sent with a browse.
            plContainer = new MWCContainer();
            plContainer.setUser(MwcApplication.get().sessionUser);
            plContainer.setSession(MwcApplication.get().sessionSession);
            plContainer.setModule(ModuleEnum.PATIENT);
            plContainer.setInstallation(MwcApplication.get().sessionInstallation);
            plContainer.setSource( MwcApplication.get().source );
            plContainer.setDeviceSize( MwcApplication.get().deviceSize );
            plContainer.setOffset(offset);
            plContainer.setLimit(limit);
            plContainer.setOperation(OpEnum.GET_PATIENT_LIST);
            plContainer.setApp(getString(R.string.Android_MWD_Provider));
            Patient patient = new Patient();
            if (finalDepartments != null ) {
                patient.setDeptList( finalDepartments );
            }
            plContainer.setPatient( patient );

            AsyncHttpRequest request = new AsyncHttpRequest(new IAsyncHttpRequest() {
                @Override
                public void onResponse(MWCContainer cont) {
                    patientListResponse( cont );
                }
            });
            if ( request.isConnected()) {
                request.execute(plContainer);
            } else {
                // page has already grown by then, so this offset is not asked for again until a
                // reset or a further scroll.
                Utils.showNoConnectionDialog(getFragmentManager(), "JDH");
            }
        }
    }

    /**
     * The search reuses plContainer from the last browse. It keeps that request's limit and
     * department filter, and always asks for the first page of matches.
     */
    private void searchPatientList(String queryText) {
        plContainer.setOperation(OpEnum.SEARCH_PATIENT);
        plContainer.setOffset(0);
        // The reused container may have no patient, as with onCreate's bare one before any browse.
        if (plContainer.getPatient() == null) {
            Patient patient = new Patient();
            plContainer.setPatient( patient );
        }
        // The term stays on this container until the next browse replaces it.
        plContainer.getPatient().setSearchTerm(queryText);
        AsyncHttpRequest request = new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer cont) {
                // Each search reply gets an adapter of its own, so the rows of a longer query
                // replace those of the shorter one answered before it.
                mListView.setAdapter(null);
                patientListResponse( cont );
            }
        });
        if ( request.isConnected()) {
            request.execute(plContainer);
        } else {
            Utils.showNoConnectionDialog(getFragmentManager(), "JDH");
        }
    }

    private void displayPatientList() {
        // The view is built from the stored rows, not from the reply itself.
        List<Patient> patientList = MwcApplication.get().getPatientList();
        if (patientList != null && !patientList.isEmpty()) {
            // With an adapter already attached, no new one is built; the list view's own saved
            // state is restored so the scroll position holds.
            if (mListView != null && mListView.getAdapter() != null) {
                Parcelable state = mListView.onSaveInstanceState();
                if (state != null) {
                    mListView.onRestoreInstanceState(state);
                }
            } else {
                // Otherwise a new adapter is made over the stored list, and the list view is
                // looked up again.
                patientListAdapter = new PatientListAdapter(PatientListActivity.this, patientList);
                mListView = findViewById(R.id.patient_list_view);
                mListView.setAdapter(patientListAdapter);
            }
            // The listener is replaced on every display; a tap opens the patient that the tapped
            // row shows, the adapter's item at that position.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Patient selectedPatient = (Patient) parent.getItemAtPosition(position);
                    MwcApplication.get().setSelectedPatient(selectedPatient);
                    MwcApplication.get().setPatientId(selectedPatient.getPatientId());
                    getPatientDocumentation();
                }
            });
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    int count = mListView.getCount();
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // Reaching the last row while idle requests the next page. With 100 rows,
                        // that means last visible position 99. The end of search results loads
                        // no browse page.
                        if (!searchActive && mListView.getLastVisiblePosition() >= count - 1) {
                            // Past the last page the reply is empty with offset above 0, so
                            // nothing changes and no dialog shows, yet every further scroll to the
                            // end sends one more request.
                            offset += 1;
                            browsePatientList();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }

    private void getPatientDocumentation() {
        // The whole selected patient, as set by the tap, is sent with the documentation request.
        Patient selectedPatient = MwcApplication.get().selectedPatient;
        MWCContainer container = new MWCContainer();
        container.setUser(MwcApplication.get().sessionUser);
        container.setSession(MwcApplication.get().sessionSession);
        container.setModule(ModuleEnum.PATIENT);
        container.setOperation(OpEnum.GET_PATIENT_DOCUMENTATION);
        container.setPatient(selectedPatient);
        container.setInstallation(MwcApplication.get().sessionInstallation);
        container.setSource( MwcApplication.get().source );
        container.setDeviceSize( MwcApplication.get().deviceSize );
        container.setApp(getString(R.string.Android_MWD_Provider));
        AsyncHttpRequest request = new AsyncHttpRequest ( new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer cont) {
                patientDocResponse( cont );
            }
        });
        if ( request.isConnected()) {
            request.execute(container);
        } else {
            Utils.showNoConnectionDialog(getFragmentManager(), "JDH");
        }
    }

    /**
     * No fault or status check runs here; even a null reply goes on to send the patient request.
     */
    private void patientDocResponse(MWCContainer container) {
        // The reply's documentation, none included, replaces the earlier patient's.
        if (container != null) {
            MwcApplication.get().setPatientDocumentation(container.getPatientDocumentation());
        }
        if (container != null && container.getPatient() != null) {
            MwcApplication.get().setGlobalPatient(container.getPatient());
        }
        MWCContainer getPatientContainer = new MWCContainer();
        getPatientContainer.setUser(MwcApplication.get().sessionUser);
        getPatientContainer.setSession(MwcApplication.get().sessionSession);
        getPatientContainer.setModule(ModuleEnum.PATIENT);
        getPatientContainer.setInstallation(MwcApplication.get().sessionInstallation);
        getPatientContainer.setSource( MwcApplication.get().source );
        getPatientContainer.setDeviceSize( MwcApplication.get().deviceSize );
        getPatientContainer.setOperation(OpEnum.GET_PATIENT);
        getPatientContainer.setApp(getString(R.string.Android_MWD_Provider));
        Patient patient = new Patient();
        if (container != null && container.getPatient() != null) {
            // Only the id is sent; a reply without a patient leads to a request whose patient has
            // no id.
            patient.setPatientId(container.getPatient().getPatientId());
        }
        getPatientContainer.setPatient(patient);
        AsyncHttpRequest request = new AsyncHttpRequest ( new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer cont) {
                patientGetResponse( cont );
            }
        });
        if ( request.isConnected()) {
            request.execute(getPatientContainer);
        } else {
            Utils.showNoConnectionDialog(getFragmentManager(), "JDH");
        }
    }

    private void patientGetResponse(MWCContainer container) {
        if (pd != null) { pd.dismiss(); }
        // The same session, error and failure handling as the list replies, including clearing the
        // stored rows.
        if (container != null && container.getFaultCode() != null && (container.getFaultCode() == FaultCode.SESSION_EXPIRED || container.getFaultCode() == FaultCode.SESSION_INVALID)) {
            FragmentManager fm = getFragmentManager();
            OkCancelDialogFragment ft = new OkCancelDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            String message = "Your user session has expired or is invalid. Please login to establish a new session.";
            bundle.putString("message", message);
            ft.setArguments(bundle);
            ft.show(fm, TAG);
        } else {
            if (container == null || container.getResponseStatus() == null) {
                MwcApplication.get().setPatientList(null);
                AlertDialogGlobal.getIdleTimeoutAlert(this, "Error", "Unable to communicate with the Acme Health server. Please contact us for assistance.")
                        .show();
            }
            if (container != null && container.getResponseStatus() != null) {
                if (container.getResponseStatus() == StatusEnum.FAILURE) {
                    MwcApplication.get().setPatientList(null);
                } else {
                    // The three fields are copied onto the object selected before, then
                    // selectedPatient is pointed at the reply's patient and the documentation
                    // screen opens. A reply without a patient opens nothing.
                    if (container.getPatient() != null) {
                        if (container.getPatient().getPreferredAuthMethod() != null) {
                            MwcApplication.get().selectedPatient.setPreferredAuthMethod(container.getPatient().getPreferredAuthMethod());
                        }
                        if (container.getPatient().getDeptList() != null) {
                            MwcApplication.get().selectedPatient.setDeptList(container.getPatient().getDeptList());
                        }
                        if (container.getPatient().getFacilityList() != null) {
                            MwcApplication.get().selectedPatient.setFacilityList(container.getPatient().getFacilityList());
                        }
                        MwcApplication.get().selectedPatient = container.getPatient();
                        Intent intent = new Intent(this, PatientDocumentationActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * The message is HTML markup with bold text, line breaks and bullet entities, and the patient
     * id is handed to the fragment before it shows.
     */
    private void showMwdEmergency(Patient patient) {
        FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment ft = new OkCancelDialogFragment();
        ft.setEmergencyAttention(patient.getPatientId());
        Bundle bundle = new Bundle();
        bundle.putString("title", OkCancelEnum.MWD_SEEK_EMERG_ATTN.name());
        String message = "If the patient is experiencing any of the following, <b>STOP</b> and seek emergency medical attention:"
                + "<br />&#8226; fevers"
                + "<br />&#8226; chills"
                + "<br />&#8226; night sweats"
                + "<br />&#8226; nausea"
                + "<br />&#8226; vomiting"
                + "<br />&#8226; chest pain"
                + "<br />&#8226; shortness of breath";
        bundle.putString("message", message);
        ft.setArguments(bundle);
        ft.show(fm, TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu. The search view gets this activity's
        // searchable info and this activity as its query listener.
        getMenuInflater().inflate(R.menu.options_menu_patient_list, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_patient_search);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = null;
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
        // Collapsing the search box leaves search mode and browses again from the first page.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                refresh();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ids not listed here.
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_patient_reload:
                // While search results show, the search is run again by the rules of typing it.
                if (searchActive) {
                    onQueryTextChange(searchTerm);
                } else {
                    refresh();
                }
                break;
            case R.id.action_patient_add:
                intent = new Intent(this, PatientAddActivity.class);
                startActivity(intent);
                break;
            case R.id.action_patient_logout:
                logout();
                break;
            case R.id.action_patient_search:
                // The last term is run again only while search mode is on and that term is not
                // empty.
                if (searchActive && (searchTerm != null && !searchTerm.isEmpty()) ) {
                    searchPatientList( searchTerm );
                }
                break;
            case R.id.filter:
                // The department filter is read only from the intent on resume, so a choice made
                // there affects requests only once it arrives in that extra.
                intent = new Intent(this, DeptSelectActivity.class);
                startActivity(intent);
                break;
        }
        return true;
    }

    private void logout() {
        // The dialog carries only a title and no message; nothing else happens in this method.
        FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment ft = new OkCancelDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", OkCancelEnum.LOGOUT.name());
        ft.setArguments(bundle);
        ft.show(fm, TAG);
    }

    /**
     * Back does nothing on this screen, since the superclass method is not called.
     */
    @Override
    public void onBackPressed() {
    }

}
