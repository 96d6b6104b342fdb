/*
 * Image button optionally bound to a target package read from its styled attributes. It is enabled
 * at full opacity when no package is set or the package is installed, and disabled at 0.3 alpha
 * otherwise. A click builds an ACTION_SEND intent, restricted to that package when one is set, and
 * passes it to the ShareListener.
 */
package com.norletix.apps.fabby.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ShareButton extends ImageView implements View.OnClickListener {
  private static final String TAG = ShareButton.class.getSimpleName();

  private String packageName;
  private ShareListener shareListener;

  public ShareButton(final Context context) {
    super(context);
    // Without attributes no package is set, so this button is always enabled.
    updateEnabled();
  }

  public ShareButton(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    final TypedArray a = context.getTheme().obtainStyledAttributes(
            attrs,
            com.widgets.res.R.styleable.ShareButton,
            0, 0);
    try {
      // Reads the first attribute of the ShareButton styleable as the package name. A failure
      // leaves it null, which enables the button for any target.
      packageName = a.getString(0);
    } catch (final Exception e) {
      e.toString();
    }
    a.recycle();
    updateEnabled();
  }

  private void updateEnabled() {
    boolean canShare = true;
    if (packageName != null) {
      try {
        final PackageManager packageManager = getContext().getPackageManager();
        // Only the lookup's success matters; NameNotFoundException means the package is not
        // installed.
        packageManager.getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES);
      } catch (PackageManager.NameNotFoundException e) {
        canShare = false;
      }
    }

    setEnabled(canShare);
    if (canShare) {
      setAlpha(1.0f);
    } else {
      setAlpha(0.3f);
    }

    // The listener is set in both states; touches on a disabled view do not trigger onClick.
    setOnClickListener(this);
  }

  @Override
  public void onClick(final View view) {
    // Without a listener, clicks do nothing.
    if (shareListener != null) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      if (packageName != null) {
        intent.setPackage(packageName);
      }
      shareListener.onShare(this, intent);
    }
  }

  public void setShareListener(final ShareListener shareListener) {
    this.shareListener = shareListener;
  }

  public interface ShareListener {
    void onShare(ShareButton button, Intent intent);
  }
}
