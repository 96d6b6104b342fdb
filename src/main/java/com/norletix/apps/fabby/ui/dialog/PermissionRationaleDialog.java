/*
 * Shows a rationale message in an alert dialog tied to a target fragment, and OK calls that
 * fragment's onRationaleConfirmed. The reason text and the permission list travel in the arguments
 * bundle, so they are still there when the dialog is recreated.
 */
package com.norletix.apps.fabby.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/*
Dialog showing why permissions are requested; cancelling finishes the activity
 */
public final class PermissionRationaleDialog extends DialogFragment {
  public static void show(Fragment fragment, String tag, String reason, String[] permissions) {
    // Fails at once here, because the OK handler casts the target fragment to RationaleListener.
    if (!RationaleListener.class.isInstance(fragment)) {
      throw new IllegalArgumentException("Fragment should implement " + RationaleListener.class.getSimpleName());
    }

    PermissionRationaleDialog dialog = new PermissionRationaleDialog();
    final Bundle bundle = new Bundle();
    bundle.putString("arg-rationale", reason);
    bundle.putStringArray("arg-permissions", permissions);
    dialog.setArguments(bundle);
    // The target fragment link is what onCreateDialog reads back to dispatch both buttons.
    dialog.setTargetFragment(fragment, 0);
    dialog.show(fragment.getFragmentManager(), tag);
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    final String[] permissions = getArguments().getStringArray("arg-permissions");
    final Fragment target = getTargetFragment();
    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
    String message = getArguments().getString("arg-rationale");

    builder.setMessage(message);
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        ((RationaleListener) target).onRationaleConfirmed();
      }
    };
    builder.setPositiveButton(android.R.string.ok, okListener);
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        // Only the Cancel button reaches this; dismissing the dialog by back press or an outside
        // tap calls neither listener.
        target.getActivity().finish();
      }
    };
    builder.setNegativeButton(android.R.string.cancel, cancelListener);
    return builder.create();
  }

  public interface RationaleListener {
    void onRationaleConfirmed();
  }
}
