/*
 * Works out the result once, in the constructor; getBitmap only hands it back.
 */
package com.example.install;

import android.graphics.Bitmap;

/**
 * Scales a photo down to fit inside width x height, keeping its aspect ratio. A photo that already
 * fits is kept as it is. The quality argument is only a hint for the caller's JPEG step and is not
 * used here.
 */
public class BitmapProcessor {

	private Bitmap bitmap;

	public BitmapProcessor(Bitmap src, int width, int height, int quality) {
		// The smaller ratio makes the whole photo fit. For example, 4000x3000 into 1000x1000 gives
		// min(0.25, 0.333) = 0.25, so the result is 1000x750.
		float scale = Math.min((float) width / src.getWidth(),
				(float) height / src.getHeight());

		if (scale < 1) {
			bitmap = Bitmap.createScaledBitmap(src,
					Math.round(src.getWidth() * scale),
					Math.round(src.getHeight() * scale), true);
		} else {
			// The same object as src is returned here, not a copy.
			bitmap = src;
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
