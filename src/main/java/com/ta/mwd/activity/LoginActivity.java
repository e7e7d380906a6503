/*
 * Runs the login screen. On creation it records the app version, screen density, size class and
 * diagonal in MwcApplication, clears the department preferences, and wires the submit and info
 * controls. A submit with a username builds an AUTH / GET_USER_INSTALLATIONS container, shows a
 * blocking progress dialog and sends the container through AsyncHttpRequest, whose callback runs
 * loginResponse. loginResponse closes that dialog and then takes one of two paths. It either shows
 * a locked, bad-login or no-connection message, or it copies the session user, session,
 * installation, settings and Auth onto MwcApplication and opens the next sign-in step for the
 * user's installations. The field pd is shared by the submit path and the response path, so the
 * dialog has to exist before either path closes it.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ta.mwd.R;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.Auth;
import com.ta.mwd.model.DeviceSize;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.Installation;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Source;
import com.ta.mwd.model.StatusEnum;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in the static block and used both as the log tag and as the fragment tag for every
     * dialog this activity shows.
     */
    private static final String TAG;
    /**
     * Name of the private SharedPreferences file that onCreate reads for username, password,
     * timestampMs and durationMs.
     */
    private static final String USER_CACHE = "USER_CACHE";
    private final int failCount = 0;
    private Button loginButton;
    String token;
    EditText usernameEditText;
    /**
     * Created by showProgressDialog on each submit, replacing any earlier dialog. It is null until
     * the first submit, and loginResponse and the offline branch of onClick both close it.
     */
    private ProgressDialog pd = null;
    /**
     * Holds the username text taken from the form on the latest submit.
     */
    private String username;

    static {
        // Objects.requireNonNull throws NullPointerException during class initialization if
        // MwcApplication.get() returns null, so this class cannot load before the application
        // instance exists.
        Objects.requireNonNull(MwcApplication.get());
        TAG = "MWC";
    }

    /**
     * Returns the versionName of the installed package. If the package manager cannot find this
     * package, it falls back to the version string resource.
     */
    public String buildDynamicVersionNum() {

        String dynamicVersionNum = "";
        PackageInfo packageInfo;

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            dynamicVersionNum = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If we can't get from the manifest, then retrieve from strings.xml
            e.printStackTrace();
            dynamicVersionNum = getResources().getString(R.string.version);
        }

        return dynamicVersionNum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        // No session exists on the login screen, so the idle timer is stopped while the screen is
        // shown.
        IdleTimeoutHandler.get().stopIdleTimeout();
        final String version = buildDynamicVersionNum();
        MwcApplication.get().setVersionNumber(version);
        // Replaces the handler for uncaught exceptions on every thread of the process, not only on
        // this activity's thread.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        DisplayMetrics metrics = getResources().getDisplayMetrics(); // our primary source of display data
        int dpi =  metrics.densityDpi;
        float density = metrics.density;
        setSizeName(this);
        if (getIntent() != null) {
            try{
                String flag = getIntent().getStringExtra("flag");
                // Any non-empty "flag" extra tears down the local session before a new login,
                // while an absent or empty flag leaves it alone. Exceptions from this step are
                // swallowed so the screen still builds.
                if ((flag != null) && (!flag.isEmpty())) {
                    Utils.destroyLocalSession();
                }
            }catch (Exception e){

            }
        }

        // Screen dimensions
        int widthPx = metrics.widthPixels;
        int heightPx = metrics.heightPixels;
        // Physical size is pixels divided by dots per inch on each axis. For example, 1080 x 1920
        // px at 480 dpi on both axes gives 2.25 x 4 inches, and the diagonal is sqrt(5.0625 + 16)
        // ≈ 4.59 inches, which is passed to setPhysicalDisplayCategory.
        double widthIn = (double) widthPx / metrics.xdpi;
        double heightIn = (double) heightPx / metrics.ydpi;
        double inches = Math.sqrt( Math.pow(widthIn, 2) + Math.pow(heightIn, 2) );
        MwcApplication.get().setDpi (dpi);
        MwcApplication.get().setDensity(density);
        MwcApplication.get().setPhysicalDisplayCategory(inches);
        this.loginButton = findViewById(R.id.login_submit);
        this.loginButton.setOnClickListener(this);
        this.loginButton.setClickable(true);
        this.loginButton.setEnabled(true);

        ImageView infoIcon = findViewById(R.id.login_info);
        infoIcon.setOnClickListener(this);
        usernameEditText = findViewById(R.id.login_username);
        // Pre-fills the username field from a string resource, so a submit works without typing.
        usernameEditText.setText(getString(R.string.automatic_login_username));

        SharedPreferences cache = getSharedPreferences(USER_CACHE, Context.MODE_PRIVATE);
        SharedPreferences deptPrefs = getSharedPreferences("deptpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorDepartments=deptPrefs.edit();
        // Department preferences are wiped each time this screen is created, so no department
        // choice carries over from an earlier session. apply writes the change asynchronously.
        editorDepartments.clear();
        editorDepartments.apply();

        // Reads the cached values, getting null for a missing string and 0 for a missing timestamp
        // or duration.
        String previousUsername = cache.getString("username", null);
        String previousPassword = cache.getString("password", null);
        long timestampMs = cache.getLong("timestampMs", 0);
        long durationMs = cache.getLong("durationMs", 0);

    }

    /**
     * Stores the screen's size class in MwcApplication.deviceSize. NORMAL and any unmatched value,
     * including an undefined size, become MEDIUM.
     */
    private void setSizeName(Context context){

        /*Category Screen Layout Size
        -------- ------------------
        small	SCREENLAYOUT_SIZE_SMALL
        normal	SCREENLAYOUT_SIZE_NORMAL
        large	SCREENLAYOUT_SIZE_LARGE
        xlarge	SCREENLAYOUT_SIZE_XLARGE */

        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // The mask keeps only the size bits of screenLayout and drops the other flags packed into
        // the same int, so the switch compares the size class alone.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                MwcApplication.get().deviceSize=DeviceSize.SMALL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                MwcApplication.get().deviceSize=DeviceSize.MEDIUM;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                MwcApplication.get().deviceSize=DeviceSize.LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                MwcApplication.get().deviceSize=DeviceSize.XLARGE;
                break;
            default:
                MwcApplication.get().deviceSize=DeviceSize.MEDIUM;
        }
    }


    /**
     * Opens the ABOUT dialog with the version recorded in onCreate plus the brand, company URL,
     * phone and email resources. If the endpoint resource is not a valid URL, the
     * contactEnvironment entry is left out and only an error is logged.
     */
    public void showAbout() {
        // Create and show the dialog.
        FragmentManager fm = getFragmentManager();
        final OkCancelDialogFragment messageDialog = new OkCancelDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", OkCancelEnum.ABOUT.name());
        args.putString("version",  MwcApplication.get().getVersionNumber());
        args.putString("brand", getResources().getString(R.string.brand)); // brand
        args.putString("companyUrl", getResources().getString(R.string.companyUrl));
        args.putString("contactPhone", getResources().getString(R.string.contactPhone));
        args.putString("contactEmail", getResources().getString(R.string.contactEmail));

        try {
            // contactEnvironment is the first dot-separated label of the endpoint host. A host
            // "first.second.third" gives "first", and a host without a dot is taken whole.
            String envUrl = new URL(getString(R.string.default_endpoint)).getHost();
            args.putString("contactEnvironment", envUrl.split("\\.")[0]);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Info URL was not able to be formed.");
        }

        messageDialog.setArguments(args);
        messageDialog.show(fm, TAG);
    }

    /**
     * Restore our UI so we behave consistently with how the global session indicates we should
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, such as backing out of the next sign-in step, and
        // makes the login button usable again.
        this.usernameEditText = findViewById(R.id.login_username);
        this.loginButton.setClickable(true);
        this.loginButton.setEnabled(true);
    }

    // Back navigation is disabled on the login screen
    @Override
    public void onBackPressed() {
    }

    /**
     * Handles the onclick listener for the submit button
     */
    @Override
    public void onClick(View v) {

        // if the login button is pressed attempt to login
        if (v == v.findViewById(R.id.login_submit)) {

            // Get username from login form
            EditText usernameField = findViewById(R.id.login_username);
            // View.findViewById checks the view itself first, so the enclosing test holds only
            // when the clicked view has the login_submit id. The forgot-password and info tests
            // below work the same way and are separate ifs.
            this.username = usernameField.getText().toString();
            this.usernameEditText = findViewById(R.id.login_username);

            // Check form for a username value
            if (this.usernameEditText.getText().toString().isEmpty()) {
                // Show the empty login alert
                final FragmentManager fm = getFragmentManager();
                // An empty username shows MISSING_LOGIN_INFO and sends nothing. A username of only
                // spaces is not empty and is sent.
                final OkCancelDialogFragment messageDialog = new OkCancelDialogFragment();

                Bundle args = new Bundle();
                args.putString("title", OkCancelEnum.MISSING_LOGIN_INFO.name());
                args.putString("message", "Please enter values for username");
                messageDialog.setArguments(args);
                messageDialog.show(fm, TAG);
            } else {

                // Username present, so create login container and send to server
                MWCContainer loginContainer = new MWCContainer();
                // The request always names the "global" installation and sends device size LARGE,
                // whatever deviceSize onCreate detected.
                Auth login = new Auth();

                login.setUsername(this.usernameEditText.getText().toString());
                loginContainer.setAuth(login);
                loginContainer.setModule(ModuleEnum.AUTH);
                loginContainer.setOperation(OpEnum.GET_USER_INSTALLATIONS);
                loginContainer.setInstallation("global");
                loginContainer.setSource(Source.MOBILE);
                loginContainer.setDeviceSize(DeviceSize.LARGE);
                loginContainer.setApp(getString(R.string.Android_MWD_Provider));

                // Show progress while we call server
                showProgressDialog();

                // The callback hands the server reply, which may be null, to loginResponse.
                AsyncHttpRequest loginRequest = new AsyncHttpRequest(new IAsyncHttpRequest() {
                    @Override
                    public void onResponse(MWCContainer container) {
                        loginResponse(container);
                    }
                });

                // The progress dialog is shown before this check because the offline branch
                // dismisses pd. With no connection the request is never executed: a no-connection
                // dialog appears and the button is made clickable again.
                if (loginRequest.isConnected()) {
                    loginRequest.execute(loginContainer);
                } else {
                    Utils.showNoConnectionDialog(getFragmentManager(), TAG);

                    this.loginButton.setClickable(true);

                    pd.dismiss();

                }
            }
        }
        // Starts the password-recovery screen only when the clicked view has the forgot_password
        // id.
        if (v == v.findViewById(R.id.forgot_password)) {
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        }

        if (v == v.findViewById(R.id.login_info)) {
            showAbout();
        }

    }

    private void showProgressDialog() {

        // The dialog cannot be cancelled, so it stays up until loginResponse cancels it or the
        // offline branch in onClick dismisses it.
        pd = new ProgressDialog(this, R.style.progressSpinner);

        pd.setCancelable(false);
        pd.setProgressStyle(android.R.style.Widget_Material_ProgressBar_Large);
        pd.show();
    }

    /**
     * Handles what we do with the results of the login attempt.
     *
     * @param container the server response, possibly null
     */
    private void loginResponse(MWCContainer container) {

        // Dismiss the progress dialog and check container for null
        pd.cancel();

        // A null container or a null response status counts as a connection failure. The next if
        // is its exact complement, so only one of the two branches runs.
        if ((container == null) || (container.getResponseStatus() == null)) {
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
            Log.e(TAG, "container or response status is null");

        }
        // container is not null
        if ((container != null) && (container.getResponseStatus() != null)) {

            // Check for the max login attempts fault code and show the account locked message
            if ((container.getFaultCode() != null) &&
                    (container.getFaultCode() == FaultCode.MAX_LOGIN_ATTEMPTS_REACHED)) {
                // The max-attempts fault code is checked before the status, so a locked account
                // always shows ACCOUNT_LOCKED with the contact email and phone.
                FragmentManager fm = getFragmentManager();
                OkCancelDialogFragment messageDialog = new OkCancelDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", OkCancelEnum.ACCOUNT_LOCKED.name());
                args.putString("message", "Your account has been locked for exceeding the max number of failed login attempts. Please contact us for assistance:<br/>" +
                        getResources().getString(R.string.contactEmail) + "<br/>" +
                        getResources().getString(R.string.contactPhone));
                messageDialog.setArguments(args);
                messageDialog.show(fm, TAG);
                this.loginButton.setClickable(true);
            }
            // login failed display error in onscreen alert
            else if ((container.getResponseStatus() == StatusEnum.FAILURE) || (container.getResponseStatus() == StatusEnum.WARNING)) {

                // A FAILURE or WARNING status without the lock fault is shown as a BAD_LOGIN
                // dialog.
                final FragmentManager fm = getFragmentManager();
                OkCancelDialogFragment messageDialog = new OkCancelDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", OkCancelEnum.BAD_LOGIN.name());

                // When Auth, its attempt count or its retry limit is missing, the dialog shows the
                // server's user message, or a username-not-found text if that message is empty.
                if ((container.getAuth() == null) || (container.getAuth().getLoginAttempts() == null) || (container.getAuth().getMaxRetries() == null)) {
                    if (container.getResponseUserMessage().isEmpty()){
                        args.putString("message", "The username provided was not found. " +
                                "Please try again or contact us for assistance:<br/>" +
                                getResources().getString(R.string.contactEmail) + "<br/>" +
                                getResources().getString(R.string.contactPhone));
                    }else{
                        args.putString("message", container.getResponseUserMessage());
                    }

                } else {
                    int loginAttempts = container.getAuth().getLoginAttempts().intValue();
                    int maxRetries = container.getAuth().getMaxRetries().intValue();

                    // With maxRetries 5 the threshold is 3. Attempt 4 gets the lock warning, while
                    // attempt 3 gets the server's message, so the warning shows from one attempt
                    // before the limit onward.
                    if (loginAttempts > (maxRetries - 2)) {
                        args.putString("message", "You have used " + loginAttempts + " password attempts. After " + maxRetries + " unsuccessful attempts, your account will be locked.");
                    } else {
                        args.putString("message", container.getResponseUserMessage());
                    }
                }
                messageDialog.setArguments(args);
                messageDialog.show(fm, TAG);
                this.loginButton.setClickable(true);
            }
            // login was a success so continue to the authentication step for the installation(s)
            else {
                // Stuff the User and Session objects received from Auth back onto the MwcApplication.
                MwcApplication.get().sessionUser = container.getUser();
                // Any status other than FAILURE or WARNING reaches this branch. It expects
                // getAuth() and its installations list to be non-null.
                MwcApplication.get().sessionSession = container.getSession();
                MwcApplication.get().sessionInstallation = container.getInstallation();
                MwcApplication.get().settingMap = container.getSettingMap();
                MwcApplication.get().auth = container.getAuth(); // Store entire Auth object on singleton.
                List<Installation> installations = container.getAuth().getInstallations();
                MwcApplication.get().installationList = container.getAuth().getInstallations();
                Intent intent = null;
                // Zero or several installations go to ShowAuthStrategies. Exactly one installation
                // with scheme "basic" goes to BasicAuthActivity and is stored as the selected
                // installation. Exactly one with any other scheme starts no activity and shows a
                // notice that its sign-in is not supported.
                if(installations.size() != 1) {
                    intent = new Intent(this, ShowAuthStrategies.class);
                    intent.putExtra("username", this.usernameEditText.getText().toString());
                    startActivity(intent);
                }
                else if(installations.get(0).getAuthScheme().equals("basic")){
                    // A single basic-scheme installation passes the username and that
                    // installation's logo to BasicAuthActivity, and records the installation as
                    // selected before starting it.
                    intent = new Intent(this,BasicAuthActivity.class);
                    intent.putExtra("username", this.usernameEditText.getText().toString());
                    intent.putExtra("installationlogo",installations.get(0).getInstallationLogo());
                    MwcApplication.get().setSelectedInstallation(installations.get(0));
                    startActivity(intent);

                }
                else {
                    // Starts no activity, so the user stays on the login screen with the button
                    // still enabled.
                    Utils.showSignInNotSupportedDialog(this, installations.get(0), TAG);
                }
            }

        }
    }
}
