/*
 * Checks the app's launcher entry. The package's launch intent must name SplashScreenActivity,
 * with phone-state, fine-location and audio permissions granted first. After half a second of
 * main-looper time, the splash screen built from that intent shows its host-address form and the
 * version label.
 */
package com.lanvomex.bedsideassistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsTheSplashScreenAndAsksForTheHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // The checks run only after 500 ms of main-looper time has passed, so work the splash
        // screen posts with a delay has had a chance to run.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.constraintLayoutHostAddress).getVisibility());
        assertEquals("Version 1.0 (1)", activity.versionText.getText().toString());
    }
}
