package com.norletix.apps.fabby.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.b.j;
import android.support.v4.b.k;

/*
Dialog showing why permissions are requested; cancelling finishes the activity
 */
public final class PermissionRationaleDialog extends j {
  /**
   * The target fragment must implement RationaleListener. Checking here fails at show time rather
   * than at the cast when OK is tapped.
   */
  public static void show(k fragment, String tag, String reason, String[] permissions) {
    if (!RationaleListener.class.isInstance(fragment)) {
      throw new IllegalArgumentException("Fragment should implement " + RationaleListener.class.getSimpleName());
    }

    PermissionRationaleDialog dialog = new PermissionRationaleDialog();
    final Bundle bundle = new Bundle();
    // These keys must match the ones read back when the dialog is built.
    bundle.putString("arg-rationale", reason);
    bundle.putStringArray("arg-permissions", permissions);
    if (dialog.n >= 0) {
      throw new IllegalStateException("Fragment already active");
    }
    dialog.p = bundle;
    dialog.a(fragment.j(), tag);
  }

  @Override
  public final Dialog b() {
    final String[] permissions = p.getStringArray("arg-permissions");
    final k target = D;
    final android.support.v7.app.b.a_2 builder = new android.support.v7.app.b.a_2(h());
    String message = p.getString("arg-rationale");

    builder.a.h = message;
    // OK reports back through RationaleListener, which show() has already verified the target
    // implements.
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        ((RationaleListener) target).onRationaleConfirmed();
      }
    };
    builder.a.i = builder.a.a.getText(android.R.string.ok);
    builder.a.j = okListener;
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        target.h().finish();
      }
    };
    builder.a.k = builder.a.a.getText(android.R.string.cancel);
    builder.a.l = cancelListener;
    return builder.a();
  }

  public interface RationaleListener {
    void onRationaleConfirmed();
  }
}
