package com.music.foryt3;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app from GoMainActivity against the stub server and prints the
 * main screen it reaches. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Activity activity = AppRun.launch();
        System.out.println("Main screen: " + (activity == null ? "none" : activity.getClass().getName()));
        if (activity != null) {
            for (String line : AppRun.screen(activity)) {
                System.out.println("  " + line);
            }
        }
    }
}
