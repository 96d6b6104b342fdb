/*
 * Reads the configured launch mode and forwards to either the photo or live screen, then closes
 * itself. dispatchLaunch turns the mode and device support into one photo or live choice through a
 * LaunchTarget callback. The same decision therefore feeds two recorders: one keeps a flag for
 * PrivacyActivity while privacy is not yet accepted, the other keeps the activity class to start
 * directly.
 */
package com.norletix.apps.fabby.ui;

import android.content.Intent;
import android.os.Bundle;

import com.norletix.apps.fabby.AppSettings;
import com.norletix.apps.fabby.device.DeviceSupport;

public class LaunchActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Receives exactly one of the two choices per dispatchLaunch call; implementations store it
     * for onCreate to read right afterwards.
     */
    private interface LaunchTarget {
        public void selectPhoto();
        public void selectLive();
    }

    // Records whether the live preview would be chosen, for the privacy screen.
    private static final class PreviewFlagTarget implements LaunchTarget {
        boolean livePreview;
        @Override
        public final void selectLive() {
            livePreview = true;
        }
        @Override
        public final void selectPhoto() {
            livePreview = false;
        }
    }

    // Records which activity to start directly.
    private static final class ActivityClassTarget implements LaunchTarget {
        Class<?> activityClass;
        @Override
        public final void selectLive() {
            activityClass = LiveActivity.class;
        }
        @Override
        public final void selectPhoto() {
            activityClass = PhotoActivity.class;
        }
    }

    /**
     * Mode 1 always picks photo; modes 2 to 4 pick live only when DeviceSupport.isSupported is
     * true, so mode 3 on an unsupported device still gives selectPhoto.
     */
    private void dispatchLaunch(LaunchTarget target) {
        int launchMode = AppSettings.getLaunchMode(this);
        switch (launchMode) {
            case 1:
                target.selectPhoto();
                break;

            case 2:
            case 3:
            case 4:
                if (DeviceSupport.isSupported(this))
                    target.selectLive();
                else
                    target.selectPhoto();
                break;

            // Any other mode, such as 0 or 5, throws here, so onCreate never goes on with an unset
            // target.
            default:
                throw new IllegalStateException(
                    "Unexpected launch mode is configured: "
                        + launchMode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class<?> targetClass;
        Bundle forwardArguments = null;
        // Until privacy is accepted, the real destination is not started; PrivacyActivity gets
        // only the live-or-photo flag under "extra-is-live-preview".
        if (! AppSettings.isPrivacyAccepted(this)) {
            PreviewFlagTarget target = new PreviewFlagTarget();
            dispatchLaunch(target);
            targetClass = PrivacyActivity.class;
            forwardArguments = new Bundle();
            forwardArguments.putBoolean(
                "extra-is-live-preview", target.livePreview);
        }
        else {
            ActivityClassTarget target = new ActivityClassTarget();
            dispatchLaunch(target);
            targetClass = target.activityClass;
        }

        Intent forwardIntent = new Intent(this, targetClass);
        if (forwardArguments != null) {
            forwardIntent.putExtras(forwardArguments);
        }
        startActivity(forwardIntent);
        // Finishing removes this activity from the back stack, so Back from the forwarded screen
        // does not return here.
        finish();
    }

}
