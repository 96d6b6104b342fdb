/*
 * Rating bar whose constructors all write a fixed value into a private field of a platform
 * ancestor through reflection.
 */
package com.norletix.apps.fabby.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

import java.lang.reflect.Field;

/**
 * A {@link RatingBar} whose internal {@code mTouchProgressOffset} field is changed through
 * reflection.
 */
public class OffsetRatingBar extends RatingBar {
  private static final String TAG = OffsetRatingBar.class.getSimpleName();

  public OffsetRatingBar(final Context context) {
    super(context);
    applyTouchOffset();
  }

  public OffsetRatingBar(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    applyTouchOffset();
  }

  public OffsetRatingBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyTouchOffset();
  }

  /**
   * Internal implementation of value offset.
   */
  private void applyTouchOffset() {
    try {
      // Obtain the internal field.
      final Class<?> parentClass = getClass().getSuperclass();
      // The lookup climbs two levels from the runtime class. For an OffsetRatingBar instance that
      // is RatingBar's superclass, where the field is looked up by name.
      final Class<?> superClass = parentClass.getSuperclass();
      final Field field = superClass.getDeclaredField("mTouchProgressOffset");
      field.setAccessible(true);
      // Any failure, such as the field not existing, is swallowed and the bar keeps the platform's
      // value.
      field.set(this, 0.6f);
    } catch (final Exception e) {
    }
  }
}
