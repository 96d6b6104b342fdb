/*
 * Shows a camera fragment chosen by API level inside the container view and reports the screen to
 * analytics under the name "photo" while it is visible. The fragment add and the AnalyticTracker
 * registration run only when there is no saved state, while styling and the start and stop
 * tracking run on every creation or visibility change.
 */
package com.norletix.apps.fabby.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.analytic.AnalyticTracker;
import com.norletix.apps.fabby.view.ViewStyler;
import com.norletix.apps.fabby.ui.camera.CameraFragment;
import com.norletix.apps.fabby.ui.camera2.BaseCameraFragment;
import com.norletix.apps.fabby.ui.camera2.Camera2Fragment;
import com.fabby.android.R;

public class PhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            // API levels below LOLLIPOP_MR1 (22), that is 21 and older, get the legacy fragment.
            // Both fragments share BaseCameraFragment.
            boolean choseLegacy =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1;

            BaseCameraFragment fragment = choseLegacy ?
                CameraFragment.newInstance() : Camera2Fragment.newInstance();

            // Skipped on recreation because the fragment manager restores the fragment it added
            // before, so the API check only matters on a fresh start.
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();
        }
        // Registration is likewise limited to first creation, so rotation does not register again.
        if (savedInstanceState == null) {
            AnalyticTracker.register(this);
        }

        // Applied every time, since setContentView creates a new container on each onCreate.
        ViewGroup container = (ViewGroup)findViewById(R.id.container);
        ViewStyler.apply(container);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onResume and trackScreenView here are matched by onPause and trackScreenExit in onStop,
        // bracketing each visible period.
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
