/*
 * Runnable that cancels the Toast it was built with each time it runs.
 */
package com.norletix.apps.fabby.util;

import android.widget.Toast;

/**
 * Cancels the given toast when run.
 */
public final class ToastCanceler implements Runnable {
    final Toast toast;

    public ToastCanceler(Toast toast) {
        this.toast = toast;
    }

    @Override
    public final void run() {
        toast.cancel();
    }
}
