/*
 * Measures a video view to the width its parent offers and derives the height from the stored
 * ratio.
 */
package com.norletix.apps.fabby.ui.widget;

import android.content.Context;
import android.widget.VideoView;

/** VideoView that keeps the given height over width ratio; a ratio of 0 keeps the given height. */
public final class VideoPreviewView extends VideoView {
  final float aspectRatio;

  public VideoPreviewView(Context context, float aspectRatio) {
    super(context);
    this.aspectRatio = aspectRatio;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // Width 1080 with ratio 0.5625 gives 607 after the cast truncates; a ratio of zero or below
    // takes the spec's height, and the spec modes are ignored.
    setMeasuredDimension(width, aspectRatio > 0 ? (int) (width * aspectRatio) : MeasureSpec.getSize(heightMeasureSpec));
  }
}
