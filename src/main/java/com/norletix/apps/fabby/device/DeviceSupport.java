/*
 * Support is decided by the OS version alone, so every device on the same release gets the same
 * answer.
 */
package com.norletix.apps.fabby.device;

import android.content.Context;
import android.os.Build;

/** The live preview needs the camera2 path, which the app uses from API 22 (as PhotoActivity decides). */
public final class DeviceSupport {
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
