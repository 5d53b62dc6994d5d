/*
 * Reads one Exif tag from the file, builds a Matrix for its orientation, and redraws the bitmap
 * through that matrix.
 */
package com.example.install;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

/**
 * Turns a photo upright by the orientation recorded in the Exif data of its file.
 */
public class ExifUtils {

	/**
	 * Returns bitmap rotated (and flipped) as the Exif orientation of the file at path says. A file
	 * without orientation, an unreadable file or a null path gives bitmap back unchanged.
	 */
	public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// When the tag is missing, it reads as NORMAL, which falls to the default case and
			// returns the input.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			Matrix matrix = new Matrix();
			switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				// postScale mirrors after the 90-degree turn; the order of the two steps changes
				// the result.
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				// NORMAL and unknown values need no redraw.
				return bitmap;
			}

			// For the 90 and 270 cases the result swaps width and height. The filter flag smooths
			// the resampled pixels.
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} catch (Exception e) {
			Log.e("ExifUtils", e.toString());
			return bitmap;
		}
	}
}
