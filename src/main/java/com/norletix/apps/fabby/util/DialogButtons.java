/*
 * Sets up a dialog layout with only the positive button shown, using the given label and listener;
 * the negative and neutral buttons are always hidden.
 */
package com.norletix.apps.fabby.util;

import android.view.View;
import android.widget.Button;

import com.fabby.android.R;

public final class DialogButtons {

	private static void setupButton(View view, int buttonId, String label, View.OnClickListener onClick) {
		// A null label or null listener hides the button with GONE, so it also takes no layout
		// space.
		if (label == null || onClick == null) {
			view.findViewById(buttonId).setVisibility(View.GONE);
		} else {
			Button button = (Button) view.findViewById(buttonId);
			button.setText(label);
			button.setOnClickListener(onClick);
			button.setVisibility(View.VISIBLE);
		}
	}

	public static void setupDialogButtons(View dialogLayout, String positive, View.OnClickListener onClick) {
		setupButton(dialogLayout, R.id.dialogPositiveButton, positive, onClick);
		setupButton(dialogLayout, R.id.dialogNegativeButton, null, null);
		setupButton(dialogLayout, R.id.dialogNeutralButton, null, null);
	}
}
