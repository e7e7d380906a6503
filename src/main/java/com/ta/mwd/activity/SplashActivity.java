package com.ta.mwd.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;

import java.util.Objects;

/**
 * Launcher screen, also started by PatientListActivity when there is no session: it opens the
 * LoginActivity and finishes, so Back from the login screen does not return here.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG;

    static {
        // Class loading fails with NullPointerException unless the MwcApplication instance already
        // exists.
        Objects.requireNonNull(MwcApplication.get());
        TAG = "MWC";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
