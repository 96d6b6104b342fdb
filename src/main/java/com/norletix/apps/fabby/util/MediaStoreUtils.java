/*
 * Media helpers: finding the newest JPEG in a MediaStore table, writing a bitmap as a JPEG under
 * the public Pictures/Fabby folder, and small holders for image data. ScanListener turns the
 * asynchronous MediaScannerConnection callback into a blocking wait that gives up after three
 * seconds.
 */
package com.norletix.apps.fabby.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class MediaStoreUtils {

	public static ImageInfo queryLatestImage(ContentResolver resolver, Uri imagesUri) {
		// Only JPEG rows are read, newest DATE_TAKEN first with the higher _ID winning ties, and
		// the "limit" parameter asks the provider for one row; the first row is used either way.
		Cursor cursor = resolver.query(
				imagesUri.buildUpon().appendQueryParameter("limit", "1").build(),
				new String[]{
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.ORIENTATION,
						MediaStore.Images.Media.DATE_TAKEN
				},
				MediaStore.Images.Media.MIME_TYPE + " = ?",
				new String[]{"image/jpeg"},
				MediaStore.Images.Media.DATE_TAKEN + " DESC," + MediaStore.Images.Media._ID + " DESC");
		ImageInfo info = null;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				long imageId = cursor.getLong(0);
				int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				int orientation = cursor.getInt(orientationIndex);
				int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				long millis = cursor.getLong(dateTakenIndex);
				// The row's _ID is appended to the table Uri to build the image's own content Uri.
				Uri uri = ContentUris.withAppendedId(imagesUri, imageId);
				info = new ImageInfo(imageId, orientation, millis, uri);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Null when the cursor is null or has no matching row.
		return info;
	}

	public static File saveToGallery(Bitmap bitmap) throws IOException {
		File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File fabbyDir = new File(picturesDir, "Fabby");
		return writeJpeg(fabbyDir, bitmap);
	}

	private static File writeJpeg(File directory, Bitmap bitmapImage) throws IOException {
		// mkdirs also creates any missing parent folders; its result is not checked, so a failure
		// shows up as an IOException from the FileOutputStream.
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// The name is FABBY_ followed by the current time in milliseconds, e.g.
		// FABBY_1700000000000.jpg.
		String fileName = "Fabby".toUpperCase() + "_" + System.currentTimeMillis() + ".jpg";
		File saveFile = new File(directory, fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(saveFile);
			// JPEG quality 90 out of 100.
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		return saveFile;
	}

	public static final class ProcessedImage {
		public Uri uri;
		public Bitmap bitmap;
		public int rotation;

		public ProcessedImage(Uri uri, Bitmap bitmap, int rotation) {
			this.uri = uri;
			this.bitmap = bitmap;
			this.rotation = rotation;
		}
	}

	public static final class ImageInfo {
		public final long id;
		public final int orientation;
		public final long dateTaken;
		public final Uri uri;

		public ImageInfo(long id, int orientation, long dateTaken, Uri uri) {
			this.id = id;
			this.orientation = orientation;
			this.dateTaken = dateTaken;
			this.uri = uri;
		}
	}

	public static final class ScanListener implements MediaScannerConnection.OnScanCompletedListener {
		private CountDownLatch latch = new CountDownLatch(1);
		private Uri scannedUri;

		public ScanListener() {}

		/**
		 * Blocks the caller for at most three seconds; if the scan has not completed by then, null
		 * is returned.
		 */
		public Uri awaitUri() {
			try {
				latch.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.toString();
			}
			return scannedUri;
		}

		/**
		 * Called by the media scanner when the scan finishes; counting down releases any thread
		 * waiting in awaitUri.
		 */
		@Override public void onScanCompleted(String path, Uri uri) {
			scannedUri = uri;
			latch.countDown();
		}
	}
}
