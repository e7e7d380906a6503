/*
 * Runs the password step of a login for a username handed over by the launching screen. onCreate
 * records screen size, density and diagonal on the MwcApplication singleton and wires the submit,
 * forgot-password and info views to onClick. A submit with a password builds a BASIC_AUTH
 * MWCContainer and sends it through AsyncHttpRequest, showing a spinner until loginResponse runs.
 * loginResponse either shows a locked, bad-login or no-connection dialog, or stores the session on
 * the singleton, opens the patient list, configures IdleTimeoutHandler and updates the USER_CACHE
 * preferences.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Setting;
import com.ta.mwd.model.Source;
import com.ta.mwd.model.StatusEnum;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

/**
 * Acts as its own click listener for all three interactive views, so onClick must tell them apart
 * by id.
 */
public class BasicAuthActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * TAG is taken from the application singleton when the class initialises; USER_CACHE names the
     * private preferences file that holds the keys username, password, timestampMs and durationMs.
     */
    private static final String
            TAG = MwcApplication.get().TAG,
            USER_CACHE = "USER_CACHE";

    String token;
    private Button loginButton;
    private TextView forgotPassword;
    /**
     * Set from the intent's "username" extra; onClick trims it for the auth request, while
     * loginResponse caches it as received.
     */
    private String username;
    EditText passwordEditText;
    /**
     * Created by showProgressDialog just before a request is sent, and closed either by the
     * offline path in onClick or at the start of loginResponse.
     */
    private ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basicauth);

        // Stops the shared idle timer on the login screen; loginResponse calls init on it again
        // with the session length once a login succeeds.
        IdleTimeoutHandler.get().stopIdleTimeout();
        // Installs the handler used for uncaught exceptions on any thread that has no handler of
        // its own.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

        // Add Dpi and Physical Display Category Stuff
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;             // ex. 480
        float density = dm.density;                 // ex. 3.0
        setSizeName(this);
        Intent intent = getIntent();
        if (null != intent) {
            try {
                // A non-empty "flag" extra clears the local session before a new login; any
                // exception here is logged and ignored.
                String flag = getIntent().getStringExtra("flag");
                if (null != flag && !flag.isEmpty())
                    Utils.destroyLocalSession();
            } catch (Exception e) {
                Log.i(TAG, String.valueOf(e.getMessage()));
            }
        }
        username = intent.getStringExtra("username");    //getting the username from the login activity

        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // Pixels divided by physical dots per inch give inches, and the diagonal follows from
        // Pythagoras: 1080 x 1920 at 480 dpi on both axes gives x = 2.25, y = 4.0 and d =
        // sqrt(21.0625) ≈ 4.59 inches.
        double x = (double) w/dm.xdpi;
        double y = (double) h/dm.ydpi;
        double d = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

        // The density values and diagonal are published on the application singleton rather than
        // kept in this activity.
        MwcApplication.get().setDpi(densityDpi);
        MwcApplication.get().setDensity(density);
        MwcApplication.get().setPhysicalDisplayCategory(d);

        //set up references for user interaction elements
        loginButton = findViewById(R.id.login_submit);
        loginButton.setOnClickListener(this);
        forgotPassword = findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(this);
        ImageView info = findViewById(R.id.login_info);
        info.setOnClickListener(this);
        //initialize variables to hold user input
        passwordEditText = findViewById(R.id.login_password);
        // Starts the password box empty each time the activity is created.
        passwordEditText.setText("");

        SharedPreferences pref = getSharedPreferences(USER_CACHE, MODE_PRIVATE);
        //Read stored username, timestamp and duration (ie. expiration-timestamp) from the USER_CACHE, if they exist
        String cachedUsername = pref.getString("username", null);
        // Missing keys come back as null for the username and 0 for both longs; loginResponse
        // writes these keys after a successful login.
        long cachedTimestampMs = pref.getLong("timestampMs", 0);
        long cachedDurationMs = pref.getLong("durationMs", 0);
        try {
            long now = (new Date()).getTime();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Decodes standard Base64 text to bytes and then to a bitmap; Base64.decode throws
     * IllegalArgumentException for text that is not valid Base64.
     */
    private Bitmap decodeBase64(String strImg) {
        // BitmapFactory returns null when the bytes do not form an image.
        byte[] decodedBytes = Base64.decode(strImg, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }


    /**
     * Masks screenLayout down to its size bits and maps them onto DeviceSize on the application
     * singleton; NORMAL becomes MEDIUM, and an undefined or unrecognised size also falls back to
     * MEDIUM.
     */
    private void setSizeName(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                MwcApplication.get().deviceSize = DeviceSize.SMALL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                MwcApplication.get().deviceSize = DeviceSize.MEDIUM;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                MwcApplication.get().deviceSize = DeviceSize.LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                MwcApplication.get().deviceSize = DeviceSize.XLARGE;
                break;
            default:
                MwcApplication.get().deviceSize = DeviceSize.MEDIUM;
        }
    }

    /**
     * Fills the about dialog's arguments from the app version and string resources, plus an
     * environment name taken from the default endpoint's host.
     */
    public void showAbout() {
        FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment okCancel = new OkCancelDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", OkCancelEnum.ABOUT.name());
        args.putString("version", MwcApplication.get().getVersionNumber());
        args.putString("brand", this.getResources().getString(R.string.brand));
        args.putString("companyUrl", this.getResources().getString(R.string.companyUrl));
        args.putString("contactPhone", this.getResources().getString(R.string.contactPhone));
        args.putString("contactEmail", this.getResources().getString(R.string.contactEmail));
        try {
            URL url = new URL(this.getString(R.string.default_endpoint));
            String env = url.getHost();
            // Keeps the host up to its first dot, so "abc.example.com" becomes "abc"; a host
            // without a dot is kept whole.
            env = env.split("\\.")[0];
            args.putString("contactEnvironment", env);
        } catch (MalformedURLException e) {
            // With a malformed endpoint the dialog still opens, only without the
            // contactEnvironment argument.
            Log.e(TAG, "Info URL was not able to be formed.");
        }
        okCancel.setArguments(args);
        okCancel.show(fm, TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks the password field up again on every resume; onClick repeats the lookup before
        // reading it.
        passwordEditText = findViewById(R.id.login_password);
    }

    @Override
    public void onClick(View v) {
        // View.findViewById returns the view itself when its own id matches, so each comparison
        // holds only for the view with that id; the three checks are separate ifs, not else-ifs.
        if(v == v.findViewById(R.id.login_submit)){

            passwordEditText = findViewById(R.id.login_password);
            // input validation
            if (passwordEditText.getText().toString().isEmpty()) {
                FragmentManager fm = getFragmentManager();
                OkCancelDialogFragment okCancel = new OkCancelDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", OkCancelEnum.MISSING_LOGIN_INFO.name());
                args.putString("message", "Please enter value for password");
                okCancel.setArguments(args);
                okCancel.show(fm, TAG);
            }
            else {
                // Disabled so a second tap cannot send another request while one is pending; the
                // offline path below and the locked and bad-login branches of loginResponse
                // re-enable it.
                loginButton.setClickable(false);
                MWCContainer request = new MWCContainer();
                Auth auth = new Auth();
                auth.setUsername(username.trim());
                auth.setPassword(passwordEditText.getText().toString());
                request.setAuth(auth);
                request.setModule(ModuleEnum.AUTH);
                request.setOperation(OpEnum.BASIC_AUTH);
                request.setInstallation(MwcApplication.get().getSelectedInstallation().getInstallation());
                request.setSource(Source.MOBILE);
                // The request reports LARGE as device size whatever setSizeName stored on the
                // singleton.
                request.setDeviceSize(DeviceSize.LARGE);
                request.setUser(MwcApplication.get().sessionUser);
                request.setApp(getString(R.string.Android_MWD_Provider));
                showProgressDialog();
                // Send the call through AsyncHttpRequest
                AsyncHttpRequest mwcRequest = new AsyncHttpRequest(new IAsyncHttpRequest() {
                    @Override
                    public void onResponse(MWCContainer container) {
                        loginResponse(container);
                    }
                });
                // When there is no connection the request is never executed, so the button and
                // spinner are restored here instead of in loginResponse.
                if (mwcRequest.isConnected()) {
                    mwcRequest.execute(request);
                } else {
                    Utils.showNoConnectionDialog(getFragmentManager(), TAG);
                    loginButton.setClickable(true);
                    pd.dismiss();
                }
            }
        }
        //show forgot password activity
        if(v == v.findViewById(R.id.forgot_password)){
            Intent forgotPasswordIntent = new Intent(BasicAuthActivity.this, ForgotPasswordActivity.class);
            startActivity(forgotPasswordIntent);
        }
        if(v == v.findViewById(R.id.login_info)){
            showAbout();
        }

    }

    private void showProgressDialog() {
        // A non-cancelable spinner cannot be dismissed by the user; it stays up until code calls
        // dismiss or cancel on pd.
        pd = new ProgressDialog(BasicAuthActivity.this, R.style.progressSpinner);
        pd.setCancelable(false);
        pd.setProgressStyle(android.R.style.Widget_Material_ProgressBar_Large);
        pd.show();
    }

    /*
     * Response callback from basicAuth call.
     */
    private void loginResponse(MWCContainer container){
        // Closes the spinner first; the reply is then classed as missing, locked account, failed
        // or successful, in that order.
        pd.cancel();
        // A null container or a missing status is reported as a lost connection, and none of the
        // branches below runs.
        if(container == null || container.getResponseStatus() == null) {
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
        }
        if (container != null && container.getResponseStatus() != null) {
            //check for fault code indicating locked account
            if(container.getFaultCode() != null &&
                    container.getFaultCode() == FaultCode.MAX_LOGIN_ATTEMPTS_REACHED){
                FragmentManager fm = getFragmentManager();
                OkCancelDialogFragment okCancel = new OkCancelDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", OkCancelEnum.ACCOUNT_LOCKED.name());
                StringBuilder sb = new StringBuilder();
                sb.append("Your account has been locked for exceeding the max number of")
                        .append(" failed login attempts. Please contact us for assistance:<br/>")
                        .append(this.getResources().getString(R.string.contactEmail))
                        .append("<br/>")
                        .append(this.getResources().getString(R.string.contactPhone));
                args.putString("message", sb.toString());
                okCancel.setArguments(args);
                okCancel.show(fm, TAG);
                loginButton.setClickable(true);
            }else if(container.getResponseStatus() == StatusEnum.FAILURE){
                //display invalid id message if status fails
                FragmentManager fm = getFragmentManager();
                OkCancelDialogFragment okCancel = new OkCancelDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", OkCancelEnum.BAD_LOGIN.name());
                if(container.getAuth() != null
                        && container.getAuth().getLoginAttempts() != null
                        && container.getAuth().getMaxRetries() != null){
                    int attempt = container.getAuth().getLoginAttempts().intValue();
                    int max = container.getAuth().getMaxRetries().intValue();
                    // Warns of locking only near the limit: with max 5 the test is attempt > 3, so
                    // attempts 4 and 5 get the warning while attempt 3 shows the server's message.
                    if(attempt > max - 2){
                        StringBuilder sb = new StringBuilder();
                        sb.append("You have used ")
                                .append(String.valueOf(attempt))
                                .append(" password attempts. After ")
                                .append(String.valueOf(max))
                                .append(" unsuccessful attempts, your account will be locked.");

                        args.putString("message", sb.toString());
                    }else{
                        args.putString("message",container.getResponseUserMessage());
                    }
                }else{
                    // With no attempt counts, an empty server message is replaced by a generic
                    // not-found text that includes the contact email and phone.
                    if(container.getResponseUserMessage().isEmpty()){
                        StringBuilder sb = new StringBuilder();
                        sb.append("The username/password provided were not found. Please try again or contact us for assistance:<br/>")
                                .append(this.getResources().getString(R.string.contactEmail))
                                .append("<br/>")
                                .append(this.getResources().getString(R.string.contactPhone));
                        args.putString("message",sb.toString());
                    }else{
                        args.putString("message",container.getResponseUserMessage());
                    }
                }
                okCancel.setArguments(args);
                okCancel.show(fm, TAG);
                loginButton.setClickable(true);
            }
            else{
                // store retrieved user and session info
                MwcApplication.get().sessionUser = container.getUser();
                MwcApplication.get().sessionSession = container.getSession();
                MwcApplication.get().sessionInstallation = container.getInstallation();
                MwcApplication.get().observationList =
                        container.getOrg().getObservationList();
                MwcApplication.get().formularyList =
                        container.getOrg().getFormularyList();
                // store server settings, and apply them
                MwcApplication.get().settingMap = container.getSettingMap();

                // The patient list is started before the timeout and cache work below, which still
                // finishes in this activity.
                Intent mainPatientListIntent = new Intent(BasicAuthActivity.this, PatientListActivity.class);
                startActivity(mainPatientListIntent);

                //get session params
                int session_duration = 60*60*1000; //default 1 hour
                if( container.getSettingMap() != null && container.getSettingMap().get("session_duration") != null
                        && container.getSettingMap().get("session_duration").getSettingValue() != null){
                    session_duration = Integer.valueOf(container.getSettingMap().get("session_duration").getSettingValue()).intValue()*60*1000;
                }
                // The handler is initialised with the duration first and then given the session
                // id, user id, installation and duration read from the singleton.
                IdleTimeoutHandler.get().init(session_duration);
                IdleTimeoutHandler.get().setSessionId(MwcApplication.get()
                        .sessionSession.getSessionId());
                IdleTimeoutHandler.get().setUserId(MwcApplication.get().sessionUser.getUserId());
                IdleTimeoutHandler.get().setInstallation(MwcApplication.get().sessionInstallation);
                IdleTimeoutHandler.get().setSessionDuration(session_duration);

                boolean bCacheUsername = false;
                boolean bCachePassword = false;
                long cachePasswordDurationMs = 0;
                boolean bSaveUsername = false;
                boolean bSavePassword = false;
                SharedPreferences pref = this.getSharedPreferences(USER_CACHE, MODE_PRIVATE);
                //Read stored password from the USER_CACHE, if it exists
                String cachedPassword = pref.getString("password", null);

                // Any exception while reading these settings or writing the preferences is caught
                // below and only logged, leaving the cache unchanged.
                Map<String, Setting> settingMap = MwcApplication.get().settingMap;
                try {
                    //get cache settings for username and password as boolean if exists, else use false
                    bCacheUsername = (settingMap.get("cache_username") != null && settingMap.get("cache_username").getSettingValue() != null
                    ) ? Boolean.valueOf(settingMap.get("cache_username").getSettingValue()) : false;
                    bCachePassword = (settingMap.get("cache_password") != null && settingMap.get("cache_password").getSettingValue() != null) ?
                            Boolean.valueOf(settingMap.get("cache_password").getSettingValue()) : false;
                    // The duration is given in hours and widened to long before multiplying, so
                    // "24" becomes 24*60*60*1000 = 86,400,000 ms without int overflow.
                    cachePasswordDurationMs = (settingMap.get("cache_password_duration") != null && settingMap.get("cache_password_duration").getSettingValue() != null) ?
                            Integer.valueOf(settingMap.get("cache_password_duration").getSettingValue()) : 0;
                    cachePasswordDurationMs = cachePasswordDurationMs * 60 * 60 * 1000;    //hours to milliseconds
                    //Determine if username and/or password, if caching is enabled, need to be stored
                    if(Boolean.TRUE.equals(bCacheUsername)){
                        bSaveUsername = true;
                        if(Boolean.TRUE.equals(bCachePassword) && (cachedPassword == null)){  //only store new password if one hasn't been previously stored
                            bSavePassword = true;
                        }
                        SharedPreferences.Editor editor = getSharedPreferences(USER_CACHE, MODE_PRIVATE).edit();
                        if(Boolean.TRUE.equals(bSaveUsername)){editor.putString("username", username);}
                        // When password caching applies, the current time and the duration in ms
                        // are stored, which onCreate reads back as timestampMs and durationMs.
                        if(Boolean.TRUE.equals(bSavePassword)) {
                            long now = (new Date()).getTime();
                            editor.putLong("timestampMs", now);
                            editor.putLong("durationMs", cachePasswordDurationMs);
                        }
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background.
                        editor.apply();
                    }
                } catch (Exception e) {
                    Log.i(TAG, String.valueOf(e.getMessage()));
                }
            }
        }
    }
}
