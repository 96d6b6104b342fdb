/*
 * Subclasses FileProvider unchanged, so the support library's file sharing provider does all the
 * work.
 */
package com.norletix.apps.fabby.providers;

import android.support.v4.content.FileProvider;

public class ImageProvider extends FileProvider {

    private static final String TAG = ImageProvider.class.getSimpleName();

}
