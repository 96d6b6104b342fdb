/*
 * A frame layout that inflates a thumbnail and a hint text from view_rice_button and applies the
 * hint's text and color from the RiceButton styleable attributes. It also clips itself to a
 * rounded outline rebuilt on each size change. Callers set the thumbnail from a bitmap or a
 * drawable, fade it in or out, and may restyle the hint through its getter.
 */
package com.norletix.apps.fabby.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletix.apps.fabby.util.ViewFader;
import com.fabby.android.R;

public class RiceButton extends FrameLayout {
    private ImageView thumbnailView;
    private TextView hintTextView;

    public RiceButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public RiceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_rice_button, this);
        thumbnailView = (ImageView)findViewById(R.id.rice_button_thumbnail);
        hintTextView = (TextView) findViewById(R.id.rice_button_text);

        // index 0: hint text, index 1: hint text color
        final TypedArray attrValues = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RiceButton, 0, 0);
        // Each attribute is applied only when present, so the layout's own text and color stay
        // otherwise.
        if (attrValues.hasValue(0)) {
            hintTextView.setText(attrValues.getString(0));
        }
        if (attrValues.hasValue(1)) {
            hintTextView.setTextColor(attrValues.getColor(1,
                    context.getResources().getColor(R.color.colorAccent)));
        }
        // Recycled only after both reads; the array must not be used once recycled.
        attrValues.recycle();
    }

    public final void setThumbnailFaded(boolean faded) {
        if (faded) {
            // Fading out passes a 100L duration; fading in passes none.
            ViewFader.fadeOut(thumbnailView, 100L);
        } else {
            ViewFader.fadeIn(thumbnailView);
        }
    }

    public TextView getHintTextView() {
        return hintTextView;
    }

    /* View */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A new provider is installed each time so the outline always spans the current 0,0 to w,h
        // bounds, with the corner radius taken from rice_thumbnail_outer_corner.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public final void getOutline(View view, Outline outline) {
                outline.setRoundRect(
                        0,
                        0,
                        w,
                        h,
                        view.getResources().getDimensionPixelSize(R.dimen.rice_thumbnail_outer_corner)
                );
                // Outline alpha sets how opaque the shadow cast from this outline is.
                outline.setAlpha(0.9f);
            }
        });
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnailView.setImageBitmap(bitmap);
    }

    public void setThumbnail(Drawable drawable) {
        thumbnailView.setImageDrawable(drawable);
    }
}
