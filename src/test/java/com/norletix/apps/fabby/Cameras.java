/*
 * Registers two fake cameras with the shadowed CameraManager and drives a Camera2Fragment's
 * preview as the system would. install must run before the fragment looks up its cameras;
 * showPreview then gives the fragment's texture view a surface and waits, through Screens.waitFor,
 * until the fragment holds a capture session. Both cameras offer the same four YUV sizes and
 * differ only in facing and sensor orientation.
 */
package com.norletix.apps.fabby;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.norletix.apps.fabby.ui.camera2.Camera2Fragment;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Plays the phone's cameras and display for the camera screen. */
public final class Cameras {
    /** A back camera "0" and a front camera "1", each offering YUV sizes of several ratios. */
    public static void install(Application app) {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Orientations 90 and 270 differ, so code that rotates frames by sensor orientation meets
        // both directions.
        Shadows.shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        Shadows.shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    private static CameraCharacteristics characteristics(int facing, int sensorOrientation) {
        // The characteristics start empty; only the three keys set below are present.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        // The sizes span 16:9 (1920x1080) and 4:3 (1280x960, 1024x768, 640x480), so the app's
        // preview-size choice has more than one ratio to pick from.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1024, 768))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .build());
        return characteristics;
    }

    /** The display hands the preview its surface, which opens the camera. */
    public static void showPreview(Camera2Fragment fragment) throws InterruptedException {
        SurfaceTexture texture = new SurfaceTexture(false);
        fragment.textureView.setSurfaceTexture(texture);
        // The listener is called directly, as when the display's surface becomes ready; 480 wide
        // by 640 high is a portrait size.
        fragment.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
        // Returns only once the fragment's captureSession field, read by reflection, is set;
        // waitFor throws an AssertionError once its rounds run out.
        Screens.waitFor(() -> ReflectionHelpers.getField(fragment, "captureSession") != null);
    }
}
