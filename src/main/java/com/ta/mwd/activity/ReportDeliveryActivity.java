/*
 * Collects who should be told about a new wound evaluation and sends that report notification to
 * the server. On creation it requests the mailing lists, using the session fields held on the
 * application object, and the reply fills an expandable list of lists and their members. Pressing
 * send turns the checked rows into list ids and adds the routine or urgent status, the evaluation
 * id from the intent and the selected patient's id. It then posts these in a second request. Both
 * replies arrive on callbacks, where a session fault opens the re-login dialog and other outcomes
 * show a notice or the completion dialog.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ta.mwd.R;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.CustomExpandableListAdapter;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.EmailList;
import com.ta.mwd.model.EmailListWrapper;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.ReportNotification;
import com.ta.mwd.model.ReportStatusEnum;
import com.ta.mwd.model.StatusEnum;
import com.ta.mwd.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportDeliveryActivity extends AppCompatActivity {
    private static final String TAG = MwcApplication.get().TAG;
    private List<EmailListWrapper> emailListList;
    /**
     * Adapter over the fetched lists; it stays null until a reply without a session fault arrives,
     * which postSelections checks before reading the checked rows.
     */
    private CustomExpandableListAdapter listAdapter;
    private final Set<Long> mCheckedItems = new HashSet<>();
    ExpandableListView expandableListView;
    ExpandableListAdapter expandableListAdapter;
    /**
     * Mailing lists in the order the reply's map iterated them; postSelections uses a checked
     * row's id as an index into this list.
     */
    List<EmailList> expandableListTitle;
    /**
     * Member names for each list, keyed by list description rather than id, so two lists with the
     * same description share one entry holding the later list's members.
     */
    HashMap<String, List<String>> expandableListDetail;
    /**
     * List ids of the checked rows, rebuilt on each send.
     */
    List<Integer> selectedLists;
    boolean statusUrgent = false;
    /**
     * Evaluation the notification refers to, taken from the "newEvaluationId" extra and 0 when
     * that extra is absent.
     */
    int newEvaluationId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_delivery);
        // Custom exception handler
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(ReportDeliveryActivity.this));
        Toolbar toolbar = findViewById(R.id.report_delivery_toolbar);
        toolbar.setLogo(R.drawable.icon_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(" Report Notification");
        newEvaluationId = getIntent().getIntExtra("newEvaluationId", 0);
        final RadioButton routine = findViewById(R.id.report_status_routine);
        final RadioButton urgent = findViewById(R.id.report_status_urgent);
        // Clicking either status button unchecks the other, so at most one is checked;
        // postSelections reads only the urgent one, so nothing checked means routine.
        routine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urgent.setChecked(false);
            }
        });

        urgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routine.setChecked(false);
            }
        });
        expandableListView = findViewById(R.id.expandableListView);


        // Starts the asynchronous mailing-list request; the list view stays empty until
        // emailListResponse sets its adapter.
        prepareListData();

        Button sendNotifButton = findViewById(R.id.send_report_notif_button);
        sendNotifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                postSelections();
            }
        });

    }

    private void prepareListData() {
        MWCContainer cont = new MWCContainer();
        MWCContainer mailContainer = new MWCContainer();
        mailContainer.setUser(MwcApplication.get().sessionUser);
        mailContainer.setSession(MwcApplication.get().sessionSession);
        // EMAIL with GET_MAILING_LISTS selects the server operation; user, session and
        // installation come from the session fields on the application object.
        mailContainer.setModule(ModuleEnum.EMAIL);
        mailContainer.setOperation(OpEnum.GET_MAILING_LISTS);
        mailContainer.setInstallation(MwcApplication.get().sessionInstallation);
        mailContainer.setSource(MwcApplication.get().source);
        mailContainer.setDeviceSize(MwcApplication.get().deviceSize);
        mailContainer.setApp(getString(R.string.Android_MWD_Provider));
        getMailingLists(mailContainer);
    }

    private void getMailingLists(MWCContainer rdContainer) {
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer container) {
                emailListResponse(container);
            }
        });
        // The request runs only when a connection is reported; otherwise the no-connection dialog
        // shows, and nothing here retries the request.
        if (asyncHttpRequest.isConnected()) {
            asyncHttpRequest.execute(rdContainer);
        } else {
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
        }

    }

    private void emailListResponse(MWCContainer container) {
        // A session fault opens the login dialog and leaves the adapter unset, so a send from this
        // screen still goes out but carries no list ids.
        if (container.getFaultCode() != null && (container.getFaultCode() == FaultCode.SESSION_EXPIRED ||
                container.getFaultCode() == FaultCode.SESSION_INVALID)) {
            final FragmentManager fm = getFragmentManager();
            OkCancelDialogFragment cndf = new OkCancelDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            args.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
            cndf.setArguments(args);
            cndf.show(fm, TAG);
        } else {
            expandableListTitle = new ArrayList<>();
            expandableListDetail = new HashMap<>();

            Map<Integer, EmailList> emailListMap = container.getEmailListMap();
            // A null or empty map shows the no-lists message, yet an adapter over the empty
            // collections is still set, so listAdapter is non-null from here on.
            if (emailListMap == null || emailListMap.isEmpty()) {
                TextView noEmailListsText = findViewById(R.id.no_email_lists);
                noEmailListsText.setVisibility(View.VISIBLE);
            } else {
                // Each entry adds one group title and one set of member lines; the members come
                // from a Set, so their order follows that set's iteration.
                for (Map.Entry<Integer, EmailList> entry : emailListMap.entrySet()) {
                    Set<User> users = entry.getValue().getUserList();
                    expandableListTitle.add(entry.getValue());
                    List<String> listUsers = new ArrayList<>();
                    for (User user : users) {
                        listUsers.add(buildNameForList(user));
                    }
                    expandableListDetail.put(entry.getValue().getListDesc(), listUsers);
                }
            }

            listAdapter = new CustomExpandableListAdapter(ReportDeliveryActivity.this, expandableListTitle, expandableListDetail);

            expandableListView.setAdapter(listAdapter);
        }
    }

    private void postSelections() {
        // get the email lists that were selected; none while no lists are shown (offline, after a
        // session fault, or before they arrive)
        Set<Long> selected = listAdapter != null ? listAdapter.getCheckedItems() : new HashSet<Long>();
        selectedLists = new ArrayList<>();

        EmailList es;
        Iterator<Long> iter = selected.iterator();
        while (iter.hasNext()) {
            // Checked ids are Long, and the double cast unboxes the value, then narrows it to an
            // int index. An index outside expandableListTitle throws, is printed and skipped, and
            // the send goes ahead with the rest. Example: titles [A, B, C] with checked {0, 2}
            // give the list ids of A and C.
            int listKey = (int) (long) iter.next();
            try {
                es = expandableListTitle.get(listKey);
                selectedLists.add(es.getListId());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        final RadioButton routine = findViewById(R.id.report_status_routine);
        final RadioButton urgent = findViewById(R.id.report_status_urgent);
        // Only the urgent button is read: checked gives URGENT, and anything else gives ROUTINE.
        statusUrgent = urgent.isChecked();

        // The field takes a list, but this screen always sends just the one evaluation it was
        // opened for.
        List<Integer> woundEvalIds = new ArrayList<>();
        woundEvalIds.add(newEvaluationId);

        ReportNotification notif = new ReportNotification();
        notif.setEmailListIds(selectedLists);
        notif.setReportStatus(statusUrgent ? ReportStatusEnum.URGENT : ReportStatusEnum.ROUTINE);
        notif.setWoundEvaluationIds(woundEvalIds);
        // A patient must already be selected on the application object, because its id is read
        // here without a null check.
        notif.setPateintId(MwcApplication.get().getSelectedPatient().getPatientId());

        MWCContainer cont = new MWCContainer();
        MWCContainer mailContainer = new MWCContainer();
        mailContainer.setUser(MwcApplication.get().sessionUser);
        mailContainer.setSession(MwcApplication.get().sessionSession);
        // REPORT with SEND_REPORT_NOTIFICATION carries the same session fields as the list
        // request, plus the notification.
        mailContainer.setModule(ModuleEnum.REPORT);
        mailContainer.setOperation(OpEnum.SEND_REPORT_NOTIFICATION);
        mailContainer.setInstallation(MwcApplication.get().sessionInstallation);
        mailContainer.setSource(MwcApplication.get().source);
        mailContainer.setDeviceSize(MwcApplication.get().deviceSize);
        mailContainer.setReportNotification(notif);
        mailContainer.setApp(getString(R.string.Android_MWD_Provider));


        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer container) {
                postEmailListsResponse(container);
            }
        });
        // Without a connection, nothing is sent and the user stays on this screen with the checked
        // rows unchanged.
        if (asyncHttpRequest.isConnected()) {
            asyncHttpRequest.execute(mailContainer);
        } else {
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
        }


    }

    /**
     * Shows the completion dialog once the notification is sent; a session fault leads to the
     * login dialog, a failure shows the server's message and no reply the no-connection dialog.
     */
    private void postEmailListsResponse(MWCContainer container) {
        final FragmentManager fm = getFragmentManager();
        // A missing container or status is treated as no reply, and it is checked before any other
        // field is read.
        if (container == null || container.getResponseStatus() == null) {
            Utils.showNoConnectionDialog(fm, TAG);
            return;
        }
        OkCancelDialogFragment cndf = new OkCancelDialogFragment();
        Bundle args = new Bundle();
        // Session faults are tested before the status, so they take precedence even when the
        // status is FAILURE.
        if (container.getFaultCode() == FaultCode.SESSION_EXPIRED || container.getFaultCode() == FaultCode.SESSION_INVALID) {
            args.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            args.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");
        } else if (container.getResponseStatus() == StatusEnum.FAILURE) {
            args.putString("title", OkCancelEnum.NOTICE_GENERAL.name());
            args.putString("message", container.getResponseUserMessage());
        } else {
            // display a dialog indicating the work is done
            args.putString("title", OkCancelEnum.WORKFLOW_COMPLETE.name());
        }
        cndf.setArguments(args);
        cndf.show(fm, TAG);
    }


    /**
     * Joins prefix, first name, middle name, last name and suffix with single spaces, skipping a
     * null or empty prefix, middle name or suffix, then trims the trailing space. Example: prefix
     * "Dr", first "Ann", last "Lee" and no middle name or suffix build "Dr Ann Lee " and return
     * "Dr Ann Lee".
     */
    private String buildNameForList(User user) {
        StringBuilder sb = new StringBuilder();
        boolean hasPrefix;
        boolean hasSuffix;
        boolean hasMiddleName;


        hasPrefix = (user.getPrefix() != null && !user.getPrefix().isEmpty());
        hasSuffix = (user.getSuffix() != null && !user.getSuffix().isEmpty());
        hasMiddleName = (user.getMiddleName() != null && !user.getMiddleName().isEmpty());

		/*
		 * Prefix
		 */
        if (hasPrefix) {
            sb.append(user.getPrefix());
            sb.append(" ");
        }

		/*
		 * First Name
		 */
        sb.append(user.getFirstName());
        sb.append(" ");
		/*
		 * Middle Name
		 */
        if (hasMiddleName) {
            sb.append(user.getMiddleName());
            sb.append(" ");
        }
		/*
		 * Last name
		 */
        sb.append(user.getLastName());
        sb.append(" ");
		
		/*
		 * Suffix
		 */
        if (hasSuffix) {
            sb.append(user.getSuffix());
        }
        if (sb.length() > 0)

            return sb.toString().trim();

        else return null;

    }


    private void showWorkflowCompletedDialog() {
        final FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment cndf = new OkCancelDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", OkCancelEnum.WORKFLOW_COMPLETE.name());
        cndf.setArguments(args);
        cndf.show(fm, TAG);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu_report_delivery, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is reported as handled; only the logout item acts, and it opens the LOGOUT
        // dialog.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == R.id.action_report_delivery_logout) {
            logout();
        }
        return true;
    }

    private void logout() {
        final FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment cndf = new OkCancelDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", OkCancelEnum.LOGOUT.name());
        cndf.setArguments(args);
        cndf.show(fm, TAG);
    }


}
