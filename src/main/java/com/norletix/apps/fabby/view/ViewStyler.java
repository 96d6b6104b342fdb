/*
 * Hides the status bar and lays the container's content out beneath it, keeping insets stable
 * while bars show or hide.
 */
package com.norletix.apps.fabby.view;

import android.view.View;
import android.view.ViewGroup;

/** Lays the camera screen out full screen, under the system bars. */
public final class ViewStyler {
    public static void apply(ViewGroup container) {
        container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
