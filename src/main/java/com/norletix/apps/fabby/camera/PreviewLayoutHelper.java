/*
 * Keeps one layout listener on the root view, added by attachListener and removed by
 * detachListener. Each time the root is laid out, it grows the bottom view to fill whatever height
 * the top view leaves free.
 */
package com.norletix.apps.fabby.camera;

import android.view.View;
import android.view.ViewGroup;

// Stretches the bottom view to fill the height of the root left below the top view
public final class PreviewLayoutHelper {
    /**
     * The same instance is kept so that detachListener removes exactly the listener that
     * attachListener added.
     */
    private final View.OnLayoutChangeListener layoutListener;
    private final View root;
    final View topView;
    final View bottomView;

    public PreviewLayoutHelper(View root, View topView, View bottomView) {
        this.root = root;
        this.topView = topView;
        this.bottomView = bottomView;
        this.layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int rootHeight = v.getHeight();
                int topHeight = PreviewLayoutHelper.this.topView.getHeight();
                int bottomHeight = PreviewLayoutHelper.this.bottomView.getHeight();
                // A zero height means that view has not been measured yet, so the pass is skipped.
                if (topHeight != 0 && bottomHeight != 0) {
                    int remaining = (rootHeight - topHeight);
                    // The bottom view is only ever grown. With root 1920, top 400 and bottom 1200,
                    // remaining is 1520 and the height becomes 1520. On the next layout pass
                    // bottomHeight is no longer below remaining, so the resizing stops.
                    if (bottomHeight < remaining) {
                        ViewGroup.LayoutParams params = PreviewLayoutHelper.this.bottomView.getLayoutParams();
                        params.height = remaining;
                        PreviewLayoutHelper.this.bottomView.setLayoutParams(params);
                        PreviewLayoutHelper.this.bottomView.requestLayout();
                    }
                }
            }
        };
    }

    public void attachListener() {
        root.addOnLayoutChangeListener(layoutListener);
    }

    public void detachListener() {
        root.removeOnLayoutChangeListener(layoutListener);
    }
}
