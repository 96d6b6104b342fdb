/*
 * Hosts the camera screen: on first creation it adds a camera fragment to the container, choosing
 * Camera2Fragment on API 22 (LOLLIPOP_MR1) and newer and CameraFragment otherwise. It records the
 * "photo" screen view on start and the matching exit on stop.
 */
package com.norletix.apps.fabby.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.ui.camera.CameraFragment;
import com.norletix.apps.fabby.ui.camera2.BaseCameraFragment;
import com.norletix.apps.fabby.ui.camera2.Camera2Fragment;
import com.fabby.android.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After recreation the fragment manager restores the fragment already added, so adding
        // again here would stack a second one.
        if (savedInstanceState == null) {
            final BaseCameraFragment fragment;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                fragment = Camera2Fragment.newInstance();
            } else {
                fragment = CameraFragment.newInstance();
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().onResume(this);
        AnalyticsTracker.getInstance().events.trackScreenView("photo");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance().onPause();
        AnalyticsTracker.getInstance().events.trackScreenExit("photo");
    }
}
