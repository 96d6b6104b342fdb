/*
 * Checks how LaunchActivity routes the first screen from two stored values: the privacy flag and
 * an integer launch mode in the "pref-app-settings" preferences. Each launch builds
 * LaunchActivity, then Screens.startNext builds whichever activity it started. Until privacy is
 * accepted, the privacy screen comes first and passes the route on when accepted. Otherwise mode 2
 * or 3 leads to the live screen, the default goes to the photo screen, and an unknown mode throws
 * from LaunchActivity itself.
 */
package com.norletix.apps.fabby.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.norletix.apps.fabby.AppSettings;
import com.norletix.apps.fabby.AppTestRunner;
import com.norletix.apps.fabby.Screens;
import com.norletix.apps.fabby.ui.camera2.Camera2Fragment;
import com.fabby.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void setLaunchMode(int mode) {
        // commit writes the mode before returning, so the LaunchActivity built next reads it.
        app.getSharedPreferences("pref-app-settings", Context.MODE_PRIVATE).edit().putInt("pref-launch-mode", mode).commit();
    }

    private Activity launch() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // LaunchActivity only starts another screen, so the screen the test needs is the one it
        // started.
        return Screens.startNext(app).get();
    }

    @Test
    public void firstRunShowsPrivacyThenAcceptOpensPhotoScreenAndLaterStartsGoStraightThere() throws Exception {
        Activity privacy = launch();
        assertTrue(privacy instanceof PrivacyActivity);

        privacy.findViewById(R.id.acceptButton).performClick();
        // Accepting finishes the privacy screen and stores the flag, so the later launch skips
        // that screen.
        assertTrue(privacy.isFinishing());
        assertTrue(AppSettings.isPrivacyAccepted(app));
        FragmentActivity photo = (FragmentActivity) Screens.startNext(app).get();
        assertTrue(photo instanceof PhotoActivity);
        assertTrue(photo.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Camera2Fragment);

        // With the flag stored, a second launch goes straight to the photo screen.
        assertTrue(launch() instanceof PhotoActivity);
    }

    @Test
    public void launchModesRouteToLiveWhereSupportedAndUnknownModesThrow() throws Exception {
        AppSettings.setPrivacyAccepted(app);
        // Mode 2 opens the live screen, which hosts the same camera fragment as the photo screen.
        setLaunchMode(2);
        FragmentActivity live = (FragmentActivity) launch();
        assertTrue(live instanceof LiveActivity);
        assertTrue(live.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Camera2Fragment);

        setLaunchMode(7);
        try {
            // The exception comes out of LaunchActivity's setup, and its message carries the
            // configured value.
            Robolectric.buildActivity(LaunchActivity.class).setup();
            fail("an unknown launch mode must throw");
        } catch (IllegalStateException expected) {
            assertEquals("Unexpected launch mode is configured: 7", expected.getMessage());
        }
    }

    @Test
    public void mainScreenHostsTheCameraInItsContainer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Camera2Fragment);
    }

    @Test
    public void privacyScreenForwardsTheLivePreviewChoice() throws Exception {
        setLaunchMode(3);
        // Privacy has not been accepted here, so the first screen is the privacy screen, and the
        // live screen comes only after accept.
        Activity privacy = launch();
        privacy.findViewById(R.id.acceptButton).performClick();
        assertTrue(Screens.startNext(app).get() instanceof LiveActivity);
    }
}
