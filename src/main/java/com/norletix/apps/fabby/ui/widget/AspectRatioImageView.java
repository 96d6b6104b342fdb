/*
 * Sizes an image view to a width derived from its measured height and from a ratio read from
 * resources on every measure pass.
 */
package com.norletix.apps.fabby.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.fabby.android.R;

/**
 * Fixed aspect ratio {@link ImageView} that resizes itself to match a specified aspect ratio.
 * The ratio is read from the {@code aspect_ratio} dimension resource.
 */
public class AspectRatioImageView extends ImageView {
  /**
   * Reused on each measure so that resolving the ratio resource does not allocate a TypedValue per
   * pass.
   */
  private TypedValue ratioValue = new TypedValue();

  public AspectRatioImageView(final Context context) {
    super(context);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int height = getMeasuredHeight();
    getResources().getValue(R.dimen.aspect_ratio, ratioValue, true);
    final int exactWidthSpec = View.MeasureSpec.makeMeasureSpec(
            (int) (height * ratioValue.getFloat()), View.MeasureSpec.EXACTLY);
    final int exactHeightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    super.onMeasure(exactWidthSpec, exactHeightSpec);
  }
}
