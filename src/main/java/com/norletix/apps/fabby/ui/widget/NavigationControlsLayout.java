/*
 * Inflates a next button and a back button, relays their clicks to a NavigationListener, and lets
 * callers hide the next button through integer modes.
 */
package com.norletix.apps.fabby.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.fabby.android.R;

public class NavigationControlsLayout extends FrameLayout implements View.OnClickListener {
  private View nextView;
  private View backView;
  private NavigationListener listener;

  public NavigationControlsLayout(final Context context) {
    super(context);
    setup(context);
  }

  public NavigationControlsLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  private void setup(final Context context) {
    inflate(context, R.layout.view_navigation_controls, this);

    nextView = findViewById(R.id.nextImageView);
    backView = findViewById(R.id.backImageView);

    nextView.setOnClickListener(this);
    backView.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.nextImageView:
        // setListener must be called before either button is clicked, since onClick calls the
        // listener without a null check.
        listener.onNext();
        break;
      case R.id.backImageView:
        listener.onBack();
        break;
      default:
        // Reached only if onClick is invoked for a view other than the two buttons registered in
        // setup.
        throw new UnsupportedOperationException("Cannot handle click" +
                " on button: " + v.getId());
    }
  }

  public void setListener(final NavigationListener listener) {
    this.listener = listener;
  }

  /**
   * Any mode other than SHOW_ALL or HIDE_NEXT leaves both buttons as they are.
   */
  public void setMode(final int mode) {
    if (mode == NavigationMode.SHOW_ALL) {
      nextView.setVisibility(View.VISIBLE);
      backView.setVisibility(View.VISIBLE);
    } else if (mode == NavigationMode.HIDE_NEXT) {
      // INVISIBLE rather than GONE keeps the next button's space, so the back button does not
      // shift.
      nextView.setVisibility(View.INVISIBLE);
      backView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Navigation controller listener.
   */
  public interface NavigationListener {
    void onNext();

    void onBack();
  }

  /**
   * Possible modes of navigation controls layout. Used for individual button visibility change.
   */
  public static final class NavigationMode {
    public static final int SHOW_ALL = 1;
    public static final int HIDE_NEXT = 2;

    private static final int[] MODES = {
            SHOW_ALL,
            HIDE_NEXT
    };

    public static int[] values() {
      // Returns a copy so callers cannot change the shared MODES array.
      return MODES.clone();
    }

    protected NavigationMode() {
    }
  }
}
