/*
 * Collects an e-mail address, sends a reset-password request to the service asynchronously, and
 * reports the result in an ok/cancel dialog. The submit button is made unclickable while a request
 * is pending. It becomes clickable again when there is no connection, no usable response or a
 * failure status, and stays unclickable on success. Back clears the local session and returns to
 * the login screen. A help icon opens a dialog showing the contact phone and e-mail.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ta.mwd.R;
import com.ta.mwd.application.AlertDialogGlobal;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.Auth;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Source;
import com.ta.mwd.model.StatusEnum;
import com.ta.mwd.model.User;

@SuppressWarnings("ALL")
public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = MwcApplication.get().TAG;
    private Button forgotPasswordButton;


    @Override
    public void onUserInteraction() {
        // The idle timeout is not reset on this screen.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // Installs a process-wide handler for uncaught exceptions, replacing any handler set
        // earlier.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(ForgotPasswordActivity.this));
        ImageView helpIcon = findViewById(R.id.forgotPasswordHelp);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        forgotPasswordButton = findViewById(R.id.forgot_password_button);
        forgotPasswordButton.setOnClickListener(this);

    }


    /**
     * Does not call super, so nothing finishes the activity here; FLAG_ACTIVITY_CLEAR_TOP closes
     * the activities above the login screen, this one included, when login is already in the task.
     */
    public void onBackPressed() {
        Utils.destroyLocalSession();
        Intent i = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }


    @Override
    public void onClick(View v) {

        // Looked up on every click rather than kept in a field.
        final EditText emailEditText =   findViewById(R.id.forgot_password_email);

        // Only emptiness is checked, so whitespace-only text such as " " passes and is sent as it
        // is.
        if (emailEditText.getText().toString().isEmpty()) {
            String dialogMessage = "Please enter your e-mail address.";
            // The idle-timeout alert builder is reused here just to show the validation message.
            AlertDialogGlobal.getIdleTimeoutAlert(ForgotPasswordActivity.this, "E-mail Required", dialogMessage).show();
        }else{
            // Disable the button while the request is pending:
            forgotPasswordButton.setClickable(false);
            // Build the reset password container
            MWCContainer mwcContainer  = new MWCContainer();
            // selectedInstallation must be non-null here, since its installation goes into the
            // request.
            mwcContainer.setInstallation(MwcApplication.get().selectedInstallation.getInstallation());
            mwcContainer.setModule(ModuleEnum.AUTH);
            mwcContainer.setOperation(OpEnum.RESET_PASSWORD);
            // The operation and sub-operation pair tells the service which request this is.
            mwcContainer.setSubOperation(OpEnum.RETRIEVE_TEMP_PASSWORD);
            mwcContainer.setSource(Source.MOBILE);
            Auth auth = new Auth();
            auth.setEmail(emailEditText.getText().toString());
            mwcContainer.setAuth(auth);
            User user = new User();
            // The session user's id is sent along with the e-mail, so sessionUser must be non-null
            // here.
            user.setUserId(MwcApplication.get().sessionUser.getUserId());
            mwcContainer.setUser(user);
            // Now submit to the service for processing
            AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(new IAsyncHttpRequest(){
                @Override
                public void onResponse(MWCContainer mwcContainer) {
                    forgotPasswordResponse(mwcContainer);
                }
            });
            // When there is no connection the request is never sent, so the button is made
            // clickable again right away.
            if(asyncHttpRequest.isConnected()){
                asyncHttpRequest.execute(mwcContainer);
            }else{
                Utils.showNoConnectionDialog(getFragmentManager(), TAG);
                forgotPasswordButton.setClickable(true);
            }
        }
    }

    private void forgotPasswordResponse(MWCContainer mwcContainer) {
        // With no container or no status, the no-connection dialog is shown and the button is made
        // clickable again so the request can be retried.
        if(mwcContainer==null || mwcContainer.getResponseStatus() == null ){
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
            forgotPasswordButton.setClickable(true);
            return;
        }
        String messageStr = "";
        // Only FAILURE makes the button clickable again; any other non-null status counts as
        // success and leaves it unclickable.
        if(mwcContainer.getResponseStatus() == StatusEnum.FAILURE) {
            forgotPasswordButton.setClickable(true);
            // The message uses <br/> breaks around the contact e-mail and phone read from
            // resources.
            messageStr = "The e-mail address submitted was not found. Please try again or contact us for assistance:<br/>"
                    + getResources().getString(R.string.contactEmail)
                    + "<br/>"
                    + getResources().getString(R.string.contactPhone);
        }else{
            messageStr = "Check your e-mail for instructions on resetting your password.";
        }
        FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment dialogFragment = new OkCancelDialogFragment ();
        Bundle bundle = new Bundle();
        // Both outcomes use the RESET_PASSWORD title; only the message differs.
        bundle.putString("title", OkCancelEnum.RESET_PASSWORD.name());
        bundle.putString("message", messageStr);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fm, TAG);
    }


    /**
     * Called by the help icon listener; the dialog gets the contact phone and e-mail as arguments
     * and no message.
     */
    public void showHelp() {
        FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment dialogFragment = new OkCancelDialogFragment ();
        Bundle bundle = new Bundle();
        bundle.putString("title", OkCancelEnum.HELP.name());
        bundle.putString("contactPhone", getResources().getString(R.string.contactPhone));
        bundle.putString("contactEmail", getResources().getString(R.string.contactEmail));
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fm, TAG);
    }
}
