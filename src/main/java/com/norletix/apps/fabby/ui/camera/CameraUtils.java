/*
 * Static helpers for the camera code. One derives the rotation to apply to a camera preview from
 * the sensor's mounting angle and the current screen rotation. The other picks the first preferred
 * mode that a camera supports, and the two arrays list those preferences in priority order for
 * focus and scene modes.
 */
package com.norletix.apps.fabby.ui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public final class CameraUtils {

  protected static final String[] continuousFocusModes = new String[]{Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO};
  protected static final String[] sceneModes = new String[]{Camera.Parameters.SCENE_MODE_PORTRAIT, Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT, Camera.Parameters.SCENE_MODE_AUTO};

  public static int getDisplayOrientation(Context context, int cameraId) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);

    // Turns the screen rotation constant into degrees; any other value leaves 0.
    int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }

    int displayOrientation;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // Front camera, e.g. sensor 270 with screen 0 gives 270, then (360 - 270) % 360 = 90; with
      // screen 90 it gives 0 and stays 0.
      displayOrientation = (info.orientation + degrees) % 360;
      displayOrientation = (360 - displayOrientation) % 360; // compensate the mirror
    } else {
      // Back camera: adding 360 keeps the result non-negative, e.g. sensor 90 with screen 270
      // gives (90 - 270 + 360) % 360 = 180.
      displayOrientation = (info.orientation - degrees + 360) % 360;
    }
    return displayOrientation;
  }

  public static String chooseSupportedMode(List<String> supportedFlashModes, String[] desiredFlashModes) {
    // A null or empty support list gives null, which the caller treats as leaving that mode unset.
    if (null == supportedFlashModes || supportedFlashModes.size() == 0) return null;

    for (int i = 0; i < desiredFlashModes.length; i++) {
      String desiredMode = desiredFlashModes[i];
      if (supportedFlashModes.contains(desiredMode)) return desiredMode;
    }
    // With no preferred match it returns the first supported mode rather than null.
    return supportedFlashModes.get(0);
  }
}
