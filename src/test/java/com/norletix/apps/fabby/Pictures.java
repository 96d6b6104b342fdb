/*
 * Makes bitmaps for tests and serves them as content. Pictures are drawn in ARGB_8888 and encoded
 * as lossless PNG, then either registered with the shadow content resolver under a media uri or
 * written to a file.
 */
package com.norletix.apps.fabby;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Pictures made for the tests, served the way the gallery serves them: content uris. */
public final class Pictures {
    /** A picture whose left half is black and right half white. */
    public static Bitmap halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // Black covers x from 0 to width/2 as a float, so for an odd width such as 5 the edge
        // falls mid-pixel at 2.5.
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, black);
        return bitmap;
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves the picture under a gallery content uri. */
    public static Uri inGallery(Application app, Bitmap bitmap, long id) {
        // Encoded once; the supplier hands out a new stream over the same bytes on every open, so
        // the uri can be read any number of times.
        byte[] bytes = png(bitmap);
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        Shadows.shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    public static File toFile(Bitmap bitmap, File file) throws IOException {
        // Missing parent directories are created, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(bitmap));
        }
        return file;
    }
}
