/*
 * Rotates a landscape bitmap by 90 degrees during image loading so it ends up taller than wide.
 * Portrait, square and null input are returned unchanged.
 */
package com.melvera.redkangaroo.family.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;

class BitmapRotateProcessor implements com.nostra13.universalimageloader.core.process.BitmapProcessor {
	final AppsActivity.AppsAdapter activity;

	BitmapRotateProcessor(AppsActivity.AppsAdapter adapter) {
		activity = adapter;
	}

	@Override
	public Bitmap process(Bitmap loadedBitmap) {
		Bitmap rotatedBitmap = null;
		if (loadedBitmap != null) {
			int w = loadedBitmap.getWidth();
			int h = loadedBitmap.getHeight();
			// A 400x300 bitmap becomes 300x400, while a 300x300 bitmap is left alone.
			if (w > h) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				rotatedBitmap = Bitmap.createBitmap(loadedBitmap, 0, 0, w, h, matrix, true);
				// The source is recycled only when createBitmap returned a new object rather than
				// the same one.
				if (loadedBitmap != rotatedBitmap) {
					loadedBitmap.recycle();
				}
			}
		}
		return rotatedBitmap != null ? rotatedBitmap : loadedBitmap;
	}
}
