/*
 * Single Robolectric test that runs the app as a launch from the home screen would. It checks that
 * the launcher intent resolves to LaunchActivity, runs the engine service the Application started
 * and waits until JniBridge holds the application context. It then starts LaunchActivity and the
 * activity that one starts, prints and saves that screen, and finally loads an effect icon through
 * Picasso.
 */
package com.norletix.apps.fabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.norletix.apps.fabby.ui.LaunchActivity;
import com.norletix.apps.fabby.util.EffectUris;
import com.norletix.core.JniBridge;
import com.norletix.core.ui.Effect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The start command (README): runs the app from the manifest's launcher intent, prints the screen
 * it reaches with its visible texts and writes its picture to target/start.png.
 */
@RunWith(AppTestRunner.class)
public class StartApp {
    @Test
    public void launcherIntentStartsTheAppAndReachesItsFirstScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's application class must be in use, or none of the app's start-up code has
        // run.
        assertTrue(app instanceof MainApplication);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolving through the package manager uses the manifest's intent filters, so this checks
        // the declared launcher entry.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(LaunchActivity.class.getName(), launcher.activityInfo.name);

        // The Application started the engine service; the system runs it.
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        // Only the first started service intent is run, with flags 0 and start id 1.
        Robolectric.buildService(com.norletix.apps.fabby.core.CoreService.class, service).create().startCommand(0, 1);
        // Polls up to 100 times at 20 ms, so the context has about two seconds to appear.
        for (int i = 0; i < 100 && JniBridge.get().getApplicationContext() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(app, JniBridge.get().getApplicationContext());

        // Makes the launch intent explicit for the activity found above.
        launch.setClassName(app, launcher.activityInfo.name);
        Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        // The screen reported is the next activity LaunchActivity asked the system to start, not
        // LaunchActivity itself.
        Activity screen = Screens.startNext(app).get();
        ShadowLooper.idleMainLooper();

        // The path is relative to the working directory of the test run.
        File png = Screens.screenshot(screen, new File("target/start.png"));
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts: " + Screens.visibleTexts(screen.getWindow().getDecorView()));
        System.out.println("Picture: " + png.getAbsolutePath());

        // The Application registered the effect icon handler with Picasso.
        Effect effect = new Effect();
        effect.setName("sepia");
        effect.setTab("colors");
        android.graphics.Bitmap[] icon = new android.graphics.Bitmap[1];
        // Picasso's get() refuses to run on the main thread, so the load runs on its own thread
        // and the test joins it.
        Thread loader = new Thread(() -> {
            try {
                icon[0] = com.squareup.picasso.Picasso.with(app).load(EffectUris.effectUri(effect, 8, 8)).get();
            } catch (java.io.IOException e) {
                // This ends only the loader thread and leaves icon[0] null, so the width check
                // below is what fails the test.
                throw new AssertionError(e);
            }
        });
        loader.start();
        loader.join();
        // A width of 8 matches the size passed to effectUri.
        assertEquals(8, icon[0].getWidth());
    }
}
