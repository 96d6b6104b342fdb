package com.norletix.apps.fabby.ui.widget;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;

/** This SurfaceView resizes itself to preserve an aspect ratio in all orientations. */
public final class AspectRatioSurfaceView extends SurfaceView {
  /**
   * Height over width: every branch computes height = width * ratio or width = height / ratio.
   */
  final float aspectRatio;

  public AspectRatioSurfaceView(Context context, float aspectRatio) {
    super(context);
    this.aspectRatio = aspectRatio;
  }

  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    boolean isLandscape = aspectRatio > 1.0f;
    final int rotation = getDisplay().getRotation();
    int newWidth = MeasureSpec.getSize(widthMeasureSpec);
    int newHeight = MeasureSpec.getSize(heightMeasureSpec);

    // Portrait screens keep the given width and derive the height; landscape screens keep the
    // height and derive the width. Example: ratio 1.5 and width 720 give height 1080; ratio 0.5
    // and height 720 give width 1440.
    if (isLandscape) {
      boolean isPortrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
      if (isPortrait) {
        // Screen is displayed in portrait, rotate the aspect ratio to match.
        newHeight = (int) (newWidth * aspectRatio);
      } else {
        newWidth = (int) (newHeight / aspectRatio);
      }
    } else {
      boolean isLandscapeScreen =
          rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
      if (isLandscapeScreen) {
        // Screen is displayed in landscape, rotate the aspect ratio to match.
        newWidth = (int) (newHeight / aspectRatio);
      } else {
        newHeight = (int) (newWidth * aspectRatio);
      }
    }

    this.setMeasuredDimension(newWidth, newHeight);
  }
}
