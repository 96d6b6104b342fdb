/*
 * Content provider under MediaStore's authority that stores pictures as JPEG files in the cache
 * directory and answers queries from an in-memory row list. add writes the file, gives it the next
 * id starting at 1 and puts its row first; query lists every row for a uri ending in media, or the
 * row with the matching id; openFile maps an id back to its file.
 */
package com.norletix.apps.fabby;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Plays the phone's gallery (MediaStore): pictures added by a test, newest first. */
public class Gallery extends ContentProvider {
    /**
     * Each row holds id, orientation, date taken and MIME type in that order; the newest row comes
     * first.
     */
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * The file for id n is at index n - 1, in order of adding.
     */
    private final List<File> files = new ArrayList<>();

    public static Gallery install() {
        return Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** Adds a JPEG picture taken now, stored rotated by orientation; returns its uri. */
    public Uri add(Bitmap picture, int orientation) throws IOException {
        // The name uses the count before adding, so the first picture is gallery-0.jpg and gets id
        // 1.
        File file = new File(getContext().getCacheDir(), "gallery-" + files.size() + ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        files.add(file);
        long id = files.size();
        // Adding the id to the time keeps date-taken values distinct and rising even for pictures
        // added in the same millisecond, in line with the newest-first order.
        rows.add(0, new Object[]{id, orientation, System.currentTimeMillis() + id, "image/jpeg"});
        // The id is the uri's last segment, which query and openFile read back.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Column names in the same order as each row's values, so an index into this array is an
        // index into the row.
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
        // The cursor has exactly the requested columns; callers must pass a projection, and each
        // name in it must be one of the four above.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Selection, its arguments and the sort order are ignored; results are always newest
        // first.
        String last = uri.getLastPathSegment();
        for (Object[] row : rows) {
            // A uri ending in media lists every row; any other last segment is compared with the
            // id as text, so an unknown id gives an empty cursor.
            if (last.equals("media") || last.equals(row[0].toString())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[java.util.Arrays.asList(columns).indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Ids start at 1, hence the minus one; the requested mode is ignored and the file always
        // opens read-only.
        return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
