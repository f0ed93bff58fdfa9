package com.bradevik.bittersam.util;

import android.graphics.Bitmap;

public final class ObjectUtils
{
	private ObjectUtils() {
		//avoid instantiation.
	}

	/**
	 * Recycles the bitmap unless it is null or already recycled, so it can be called more than
	 * once on the same field.
	 */
	public static void safeRecycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
