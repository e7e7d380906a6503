package com.ta.mwd.logic;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Schedules a logging job on the main looper after a delay.
 */
public class ResetTimeoutHandler {

    /**
     * One handler on the main looper serves all calls, so jobs run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void main(String[] args) {
        ResetTimeoutHandler.reset();
    }

    /**
     * this code will get executed 5 seconds after each call to reset()
     */
    public static void reset() {
        // Nothing is cancelled, so n calls log n times, each 5000 ms after its own call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("jdh", "reset the rth");
            }
        }, 5000);
    }
}
