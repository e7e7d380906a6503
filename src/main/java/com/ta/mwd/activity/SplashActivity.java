package com.ta.mwd.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ta.mwd.logic.DefaultExceptionHandler;

/**
 * Launcher screen, also started by PatientListActivity when there is no session: it opens the
 * LoginActivity and finishes, so Back from the login screen does not return here.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
