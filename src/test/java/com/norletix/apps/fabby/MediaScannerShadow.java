/*
 * Replaces MediaScannerConnection.scanFile with a static version that records each path in a
 * shared list and reports it scanned at once, on the calling thread. MIME types are ignored.
 */
package com.norletix.apps.fabby;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the media scanner, which Robolectric only records: every scanned file gets a gallery uri
 * and the listener hears of it.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {
    /**
     * Static and shared by every caller in the process; its size numbers the uris handed out.
     */
    public static final List<String> scanned = new ArrayList<>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            scanned.add(path);
            if (callback != null) {
                // The number is the list size after adding, so the first path scanned gets id 1
                // and numbering runs on over all scans in the process.
                callback.onScanCompleted(path, Uri.parse("content://media/external/images/media/" + scanned.size()));
            }
        }
    }
}
