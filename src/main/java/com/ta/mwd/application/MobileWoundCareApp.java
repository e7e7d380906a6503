package com.ta.mwd.application;

import android.app.Application;

public class MobileWoundCareApp extends Application {

    private static MobileWoundCareApp instance;

    public static MobileWoundCareApp get(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get() returns null until this runs.
        this.instance = this;
    }
}
