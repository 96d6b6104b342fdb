package com.norletix.apps.fabby.ui.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * A {@link android.view.TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView implements ItemMarkers {

  /**
   * Internal width ratio.
   */
  private float ratioWidth = 0f;

  /**
   * Internal height ratio.
   */
  private float ratioHeight = 0f;

  /**
   * Default textureview constructor without parameters.
   *
   * @param context the context
   */
  public AutoFitTextureView(final Context context) {
    this(context, null);
  }

  /**
   * Default textureview constructor.
   *
   * @param context the context
   * @param attrs   the attrs
   */
  public AutoFitTextureView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Default textureview constructor.
   *
   * @param context  the context
   * @param attrs    the attrs
   * @param defStyle the style
   */
  public AutoFitTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
   * calculated from the parameters.
   *
   * @param width  the width
   * @param height the height
   */
  public final void setAspectRatio(final int width, final int height) {
    // Zero is allowed and means "no ratio"; only negative sizes are rejected.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }

    ratioWidth = width;
    ratioHeight = height;
    requestLayout();
  }

  /**
   * Gets the current surface texture.
   *
   * @return the current surface texture
   */
  public SurfaceTexture getTexture() {
    return getSurfaceTexture();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    final int width = View.MeasureSpec.getSize(widthMeasureSpec);
    final int height = View.MeasureSpec.getSize(heightMeasureSpec);
    // With no ratio set, the view takes the full spec sizes.
    if (0 == ratioWidth || 0 == ratioHeight) {
      setMeasuredDimension(width, height);
    } else {
      // The width is kept and the height derived: a ratio of 4:3 with width 1080 gives height 810.
      // The height spec is ignored, so the result can exceed it.
      setMeasuredDimension(width, (int) (width * ratioHeight / ratioWidth));
    }
  }

  /**
   * Replaces any previous surface texture listener with one whose callbacks do nothing. Returning
   * false from onSurfaceTextureDestroyed leaves releasing the texture to the caller.
   */
  public void setListener(final Marker marker) {
    setSurfaceTextureListener(new SurfaceTextureListener() {
      @Override
      public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

      }

      @Override
      public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

      }

      @Override
      public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
      }

      @Override
      public final void onSurfaceTextureUpdated(SurfaceTexture surface) {

      }
    });
  }
}
