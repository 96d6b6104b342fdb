/*
 * Shadows CameraManager so a test can make exactly one openCamera call fail with CAMERA_IN_USE.
 * Every other call runs CameraManager's original openCamera through a direct reflector call,
 * skipping this shadow. The flag is static, so it applies to every manager in the process, and the
 * resetter clears it between tests.
 */
package com.norletix.apps.fabby;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Plays a camera service that can refuse an open, as it does for a camera that another app holds. */
@Implements(CameraManager.class)
public class CameraManagerShadow extends ShadowCameraManager {
    /** The next open is refused; a test sets it. */
    public static boolean refuseNextOpen;

    @RealObject
    private CameraManager manager;

    @Implementation
    protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
        if (refuseNextOpen) {
            // Cleared before throwing, so a retry after the refusal opens normally.
            refuseNextOpen = false;
            throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
        }
        // A @Direct reflector call reaches the original method; calling manager.openCamera here
        // would come straight back into this shadow.
        reflector(Opener.class, manager).openCamera(cameraId, callback, handler);
    }

    @Resetter
    public static void reset() {
        refuseNextOpen = false;
        // Also runs the base shadow's reset, so its static camera state is cleared together with
        // the flag.
        ShadowCameraManager.reset();
    }

    @ForType(CameraManager.class)
    interface Opener {
        @Direct
        void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler);
    }
}
