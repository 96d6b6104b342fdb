/*
 * Shadows the hidden camera device implementation so that a capture session created with a null
 * handler gets one bound to the caller's looper before the call reaches Robolectric's own shadow.
 */
package com.norletix.apps.fabby;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

/** As on a phone, a session created without a handler calls back on the calling thread's looper. */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class CameraDeviceShadow extends ShadowCameraDeviceImpl {
    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        // Looper.myLooper() is null on a thread without a looper, and the Handler built from it
        // then fails, so sessions must be created from a looper thread.
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
