package com.norletix.apps.fabby.providers;

import android.support.v4.c.c;

/**
 * Adds nothing beyond a log tag; all behaviour is inherited unchanged.
 */
public class ImageProvider extends c {

    private static final String TAG = ImageProvider.class.getSimpleName();

}
