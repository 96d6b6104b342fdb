/*
 * Provides a horizontal list whose items snap to the view's center through LinearSnapHelper, and
 * which scrolls to the adapter's selected item on its first sized layout. CenterLayoutManager pads
 * both sides by half the view width so that the first and last items can reach the center. A
 * one-shot layout listener takes the target position from SelectionProvider and clamps it. If the
 * target view is already laid out, the listener centers it with a posted scrollBy; otherwise it
 * posts scrollToPosition once and waits for a later layout.
 */
package com.norletix.apps.fabby.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.ref.WeakReference;

/** Horizontal RecyclerView that snaps its items to the center and starts at the selected item. */
public class SnappingRecyclerView extends RecyclerView {

  /**
   * Created on the thread that loads this class, so that thread needs a Looper; every posted
   * action runs on that thread.
   */
  private static final Handler HANDLER = new Handler();

  public SnappingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupSnapping();
  }

  public SnappingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupSnapping();
  }

  private void setupSnapping() {
    SnapHelper snapHelper = new LinearSnapHelper();
    // Attach the snap helper to this view.
    snapHelper.attachToRecyclerView(this);

    setLayoutManager(new CenterLayoutManager(this));

    addOnLayoutChangeListener(
        new OnLayoutChangeListener() {
          // Ensures scrollToPosition is posted at most once while the target view is not yet laid
          // out.
          boolean scrollRequested;

          @Override
          public void onLayoutChange(
              View v,
              int left,
              int top,
              int right,
              int bottom,
              int oldLeft,
              int oldTop,
              int oldRight,
              int oldBottom) {
            new StringBuilder()
                .append(left)
                .append(" ")
                .append(top)
                .append(" ")
                .append(right)
                .append(" ")
                .append(bottom);

            // A layout with no width or height, or with no adapter yet, is skipped; the listener
            // stays registered until a sized layout with an adapter arrives.
            Adapter<?> adapter = getAdapter();
            if (right - left <= 0 || bottom - top <= 0 || adapter == null) {
              return;
            }
            // Adapters that do not implement SelectionProvider start at position 0.
            int position =
                adapter instanceof SelectionProvider
                    ? ((SelectionProvider) adapter).getSelectedIndex()
                    : 0;
            // With 5 items, a selected index of 7 becomes 4 and an index of -1 becomes 0; an empty
            // adapter ends at -1.
            if (position < 0) {
              // Nothing is selected; fall back to the first item.
              position = 0;
            } else if (adapter.getItemCount() <= position) {
              position = adapter.getItemCount() - 1;
            }

            // Returns null when the item at that position has not been laid out, for example
            // because it is off screen.
            final View itemView = getLayoutManager().findViewByPosition(position);
            if (itemView != null) {
              // Posting defers the scroll until this layout pass ends; the listener then removes
              // itself, so later layouts never re-center.
              HANDLER.post(() -> scrollBy(getCenterOffset(itemView), 0));
              removeOnLayoutChangeListener(this);
            } else {
              new StringBuilder()
                  .append("Scrolling to view by POSITION: ")
                  .append(position)
                  .append(", scroll requested: ")
                  .append(scrollRequested);
              if (!scrollRequested) {
                scrollRequested = true;
                final int p = position;
                // This relies on a later layout pass calling the listener again, which then finds
                // the view and centers it.
                HANDLER.post(() -> getLayoutManager().scrollToPosition(p));
              }
            }
          }
        });
  }

  /**
   * Gives the distance from this view's center to the target's center. For example, a 200px item
   * at left 500 in a 1000px view gives 500 + 100 - 500 = 100, a scroll of 100 to the right.
   */
  public final int getCenterOffset(View target) {
    return target.getLeft() + target.getWidth() / 2 - getWidth() / 2;
  }

  static final class CenterLayoutManager extends LinearLayoutManager {

    /**
     * Held weakly so the manager does not keep the view alive; the padding falls back to 0 once
     * the view is gone.
     */
    private WeakReference<RecyclerView> recyclerView;
    /**
     * Nothing here ever sets this to false, so both padding overrides return the center padding.
     */
    private boolean centered = true;

    CenterLayoutManager(RecyclerView recyclerView) {
      super(recyclerView.getContext(), HORIZONTAL, false);
      this.recyclerView = new WeakReference<>(recyclerView);
    }

    private int getCenterPadding() {
      int padding = 0;
      RecyclerView view = recyclerView.get();
      if (view != null) {
        // Half the width, for example 540 for a 1080px view, lets the first and last items be
        // scrolled to the center.
        padding = view.getWidth() / 2;
      }
      return padding;
    }

    @Override
    public final void onLayoutCompleted(RecyclerView.State state) {
      super.onLayoutCompleted(state);
      new StringBuilder().append("onLayoutCompleted ").append(state.getItemCount());
    }

    @Override
    public final int getPaddingLeft() {
      return centered ? getCenterPadding() : super.getPaddingLeft();
    }

    @Override
    public final int getPaddingRight() {
      return centered ? getCenterPadding() : super.getPaddingRight();
    }
  }
}
