/*
 * Decodes an image from a content Uri at reduced size and crops it to a centred 3:4 region,
 * returning it with the orientation read from MediaStore. loadCroppedBitmap first calls
 * readOrientation, then decodes twice: once for bounds only and once for pixels, using a
 * power-of-two sample size from computeSampleSize. The orientation decides which side of the
 * stored pixels counts as the long side when picking the crop.
 */
package com.norletix.apps.fabby.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDecoder {
	private static boolean isRotated(int rotation) {
		return 90 == rotation || 270 == rotation;
	}

	/**
	 * Doubles the sample size while both halved sides stay at least 1024 tall and maxWidth wide;
	 * e.g. 4000x3000 with maxWidth 1024 gives halves 2000 and 1500, so it stops at 2 because
	 * 1500/2 is below 1024, and the image decodes at 2000x1500.
	 */
	private static int computeSampleSize(int width, int height, int maxWidth) {
		int inSampleSize = 1;
		if (height > 1024 || width > maxWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// The && means the loop stops as soon as either side would fall below its limit, so
			// the decoded image never drops under the limits on that side.
			while ((halfHeight / inSampleSize) >= 1024
					&& (halfWidth / inSampleSize) >= maxWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static android.support.v4.util.Pair<Bitmap,Integer> loadCroppedBitmap(
			Context context, Uri imageUri) {
		InputStream stream = null;
		Bitmap bitmap = null;
		// Read before decoding so that the rotation is returned even when opening or decoding the
		// stream fails.
		int rotation = readOrientation(context, imageUri);
		try {
			stream = context.getContentResolver().openInputStream(imageUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, options);
			// The bounds-only decode has consumed the stream, so it is closed and a fresh stream
			// is opened for the real decode.
			stream.close();
			stream = context.getContentResolver().openInputStream(imageUri);
			boolean isPortrait;
			// A 90 or 270 degree rotation swaps the displayed sides, so a stored image that is
			// wide or square shows as portrait.
			if (isRotated(rotation)) {
				isPortrait = options.outWidth >= options.outHeight;
			} else {
				isPortrait = options.outWidth <= options.outHeight;
			}
			int maxWidth = isPortrait ? 768 : 1024;
			options.inJustDecodeBounds = false;
			options.inSampleSize = computeSampleSize(options.outWidth,
					options.outHeight, maxWidth);
			bitmap = BitmapFactory.decodeStream(stream, null, options);
			// Content that is no image decodes to null; there is nothing to crop.
			if (bitmap == null) {
				return new android.support.v4.util.Pair<>(null, rotation);
			}
			//Crop the decoded image down to a 3:4 viewport
			int width, height;
			float ra = 3f/4f;
			// Rotated portrait: stored pixels are landscape, so the crop keeps the full stored
			// height and widens to height/0.75; e.g. 1000x600 stored gives 800x600, offset by 100
			// on x.
			if (isPortrait && isRotated(rotation)) {
				// reverse layout
				height = bitmap.getHeight();
				width = (int)(height/ra);
				if (bitmap.getWidth() < width) {
					width = bitmap.getWidth();
					height = (int)(width*ra);
				}
			} else if (isPortrait && !isRotated(rotation)) {
				// normal layout
				width = bitmap.getWidth();
				height = (int)(width/ra);
				if (bitmap.getHeight() < height) {
					height = bitmap.getHeight();
					width = (int)(height*ra);
				}
			} else if (!isPortrait && isRotated(rotation)) {
				// reverse layout
				width = bitmap.getWidth();
				height = (int)(width*ra);
			} else if (!isPortrait && !isRotated(rotation)) {
				// normal layout.
				height = bitmap.getHeight();
				width = (int)(height*ra);
			} else {
				width = height = 0;
			}
			int croppedX = (bitmap.getWidth() - width) / 2;
			int croppedY = (bitmap.getHeight() - height) / 2;
			// A crop larger than the bitmap would give a negative offset, so that side falls back
			// to the full bitmap dimension at offset 0.
			if (croppedX < 0) {
				croppedX = 0;
				width = bitmap.getWidth();
			}
			if (croppedY < 0) {
				croppedY = 0;
				height = bitmap.getHeight();
			}
			bitmap = Bitmap.createBitmap(bitmap, croppedX, croppedY, width,
					height);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The bitmap stays null if an IOException occurs before decoding or the content is no
		// image; rotation is returned either way.
		return new android.support.v4.util.Pair<>(bitmap, rotation);
	}

	/**
	 * Returns the MediaStore ORIENTATION in degrees for the Uri, or 0 when no row is found.
	 */
	private static int readOrientation(Context context, Uri imageUri) {
		Cursor cursor = null;
		String[] projection = { MediaStore.Images.Media.ORIENTATION };
		ContentResolver contentResolver = context.getContentResolver();
		try {
			boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
			if (isKitKat && DocumentsContract.isDocumentUri(context, imageUri)) {
				// Document ids may have a "type:id" form, so only the part after the first colon
				// is used as the MediaStore _ID.
				String wholeID = DocumentsContract.getDocumentId(imageUri);
				// Split at colon, use second item in the array
				String id = wholeID.contains(":") ? wholeID.split(":")[1] : wholeID;
				String selection = MediaStore.Images.Media._ID + " = ?";
				String[] selectionArgs = new String[] { id };
				// Looks the id up in external storage first, then internal storage, then queries
				// the Uri itself; each empty or null cursor is closed before the next query.
				cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, selection, selectionArgs, null);
				if (cursor == null || cursor.getCount() == 0) {
					if (cursor != null) {
						cursor.close();
					}
					cursor = contentResolver.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
							projection, selection, selectionArgs, null);
				}
				if (cursor == null || cursor.getCount() == 0) {
					if (cursor != null) {
						cursor.close();
					}
					cursor = contentResolver.query(imageUri, projection, null, null, null);
				}
			} else {
				cursor = contentResolver.query(imageUri, projection, null, null, null);
			}
			return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
