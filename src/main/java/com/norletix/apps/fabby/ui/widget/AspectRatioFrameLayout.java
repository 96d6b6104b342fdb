/*
 * Forces a frame layout to be square: it measures once with the parent's specs, then again with
 * exact specs built from the measured height.
 */
package com.norletix.apps.fabby.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Fixed aspect ratio {@link android.widget.FrameLayout} that sets its width from its measured
 * height using a fixed ratio of 1.
 */
public class AspectRatioFrameLayout extends FrameLayout {

  public AspectRatioFrameLayout(final Context context) {
    super(context);
  }

  public AspectRatioFrameLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public AspectRatioFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The first pass yields the height the parent allows. The second pass fixes both sides, so a
    // height of 300 gives a width of 300.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int height = getMeasuredHeight();
    final int exactWidthSpec = View.MeasureSpec.makeMeasureSpec(
            (int) (height * 1.0F),
            View.MeasureSpec.EXACTLY);
    final int exactHeightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    // Measuring again with EXACTLY specs also re-measures the children at the final square size.
    super.onMeasure(exactWidthSpec, exactHeightSpec);
  }
}
