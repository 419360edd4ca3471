/*
 * Plugs into the image loader as a BitmapProcessor and hands each loaded bitmap to its
 * BannerAdapter's createReflection. Whatever that method returns is the bitmap that gets shown.
 */
package com.melvera.redkangaroo.family.adapter;

import android.graphics.Bitmap;

/**
 * Image processor of the banner: gives each loaded photo its mirrored reflection.
 */
class ReflectionLoadingListener implements com.nostra13.universalimageloader.core.process.BitmapProcessor {
	final BannerAdapter adapter;

	ReflectionLoadingListener(BannerAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public Bitmap process(Bitmap loadedBitmap) {
		return adapter.createReflection(loadedBitmap);
	}
}
