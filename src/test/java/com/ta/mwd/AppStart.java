package com.ta.mwd;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ta.mwd.activity.LoginActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-in server, then the manifest's launcher, followed to the
 * screen it reaches; that screen is saved as target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        launch();
        Activity screen = follow(LoginActivity.class);
        File png = screenshot(screen, "start");
        assertTrue(png.length() > 0);
        System.out.println("App started: " + screen.getClass().getSimpleName() + " shown, saved as " + png.getAbsolutePath());
    }
}
