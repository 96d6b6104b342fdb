/*
 * Checks and requests the camera and external-storage write permissions for camera fragments that
 * extend this class. When a rationale is due, a dialog is shown first, and confirming it sends the
 * same request with code 1. The result is tracked for each permission as an event name such as
 * perm_cam_denied, and a storage grant is posted on the event bus. Unless every permission was
 * granted, a snackbar offers a link to the app's settings page.
 */
package com.norletix.apps.fabby.ui.camera2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.events.BusManager;
import com.norletix.apps.fabby.events.impl.StoragePermissionGrantedEvent;
import com.norletix.apps.fabby.ui.dialog.PermissionRationaleDialog;
import com.fabby.android.R;

public abstract class PermissionFragment extends Fragment implements PermissionRationaleDialog.RationaleListener {

    private static final String TAG = PermissionFragment.class.getSimpleName();

    /**
     * Both permissions are always requested together, even when only one is missing.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Any exception from the check counts as denied, so hasAllPermissions returns false instead of
     * throwing.
     */
    private static int checkPermission(final Context context, final String permission) {
        try {
            return ContextCompat.checkSelfPermission(context, permission);
        } catch (final Exception ignores) { }
        return PackageManager.PERMISSION_DENIED;
    }

    public final void requestPermissionsIfNeeded() {
        boolean shouldRequestPermission = false;
        // Stops at the first permission that is not granted; if every permission is granted,
        // nothing is requested or shown.
        for (final String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                shouldRequestPermission = true;
                break;
            }
        }

        if (shouldRequestPermission) {
            boolean shouldShowRationale = false;
            for (final String permission : PERMISSIONS) {
                // Without a host, no rationale is shown and the request goes out directly.
                if (shouldShowRequestPermissionRationale(permission)) {
                    shouldShowRationale = true;
                    break;
                }
            }

            if (shouldShowRationale) {
                // The dialog gets the full permission array, and its confirmation comes back
                // through onRationaleConfirmed.
                PermissionRationaleDialog.show(this, TAG, getString(R.string.permission_rationale), PERMISSIONS);
            } else {
                // Request code 1 routes the result to the branch in onRequestPermissionsResult
                // below.
                requestPermissions(PERMISSIONS, 1);
            }
        }
    }

    /**
     * Checks against the activity, returning false on the first permission that is missing or
     * whose check fails.
     */
    public final boolean hasAllPermissions() {
        for (final String permission : PERMISSIONS) {
            if (checkPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // Both the direct request and the one after the rationale use code 1; other codes go to
        // the superclass.
        if (requestCode == 1) {
            // Send Analytics Events
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int result = grantResults[i];
                final AnalyticsTracker.Events events = AnalyticsTracker.getInstance().events;
                // Names are built as prefix, permission part, then outcome: a denied camera gives
                // perm_cam_denied, and an unlisted permission that is granted gives
                // perm_undef_authorized.
                String valueName = "perm_";
                switch (permission) {
                    case Manifest.permission.CAMERA:
                        valueName += "cam_";
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        valueName += "exstor_";
                        break;
                    default:
                        valueName += "undef_";
                        break;
                }
                events.trackEvent((result == PackageManager.PERMISSION_GRANTED) ? (valueName + "authorized") : (valueName + "denied"));

                // Only a granted storage permission is announced on the bus; camera results are
                // only tracked.
                if (TextUtils.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission)
                        && PackageManager.PERMISSION_GRANTED == result) {
                    BusManager.instance.post(new StoragePermissionGrantedEvent());
                }
            }

            // Without a view the outcome is only tracked; no snackbar appears.
            if (getView() != null) {
                boolean hasAllPermissions = false;
                // Results count as complete only when there is one grant result for each requested
                // permission, so an empty result array leads to the snackbar.
                if (grantResults.length == PERMISSIONS.length) {
                    hasAllPermissions = true;
                    for (final int grant : grantResults) {
                        if (grant != PackageManager.PERMISSION_GRANTED) {
                            hasAllPermissions = false;
                            break;
                        }
                    }
                }
                if (!hasAllPermissions) {
                    final Snackbar snackbar = Snackbar.make(
                            getView(), getString(R.string.permission_rationale), Snackbar.LENGTH_LONG);
                    final View.OnClickListener settingsListener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            final Context context = view.getContext();
                            // The settings screen is addressed by a package URI built from the
                            // app's own package name.
                            final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            context.startActivity(intent);
                        }
                    };

                    // Set up the "Settings" action of the snackbar
                    snackbar.setAction(R.string.settings, settingsListener);
                    snackbar.show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onRationaleConfirmed() {
        // The rationale has been shown, so the full set is requested directly with the same code
        // 1.
        requestPermissions(PERMISSIONS, 1);
    }
}
