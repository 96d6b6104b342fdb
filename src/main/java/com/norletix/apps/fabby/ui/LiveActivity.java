/*
 * Shows Camera2Fragment inside the container view and reports the screen to analytics under the
 * name "live" while it is visible.
 */
package com.norletix.apps.fabby.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.analytic.AnalyticTracker;
import com.norletix.apps.fabby.view.ViewStyler;
import com.norletix.apps.fabby.ui.camera2.Camera2Fragment;
import com.fabby.android.R;

public class LiveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the existing fragment, so adding and
        // registering only on first creation avoids a second fragment and a repeated
        // AnalyticTracker.register.
        if (savedInstanceState == null) {
            Camera2Fragment fragment = Camera2Fragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();
            AnalyticTracker.register(this);
        }

        // Styling runs on every creation because setContentView rebuilds the container each time.
        ViewGroup container = (ViewGroup)findViewById(R.id.container);
        ViewStyler.apply(container);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop: onResume and trackScreenView here, onPause and trackScreenExit
        // there, bracketing each visible period.
        AnalyticsTracker.getInstance().onResume(this);
        AnalyticsTracker.getInstance().events.trackScreenView("live");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance().onPause();
        AnalyticsTracker.getInstance().events.trackScreenExit("live");
    }

}
