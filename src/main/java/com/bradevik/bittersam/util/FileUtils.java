package com.bradevik.bittersam.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils
{
	private static final int BUFFER_SIZE = 8192;

	private FileUtils() {
		//avoid instantiation.
	}

	/**
	 * Decodes a drawable resource into a new Bitmap. isOpaque is true for full-screen backgrounds,
	 * which are decoded as RGB_565 (half the memory, no alpha); images drawn over others keep
	 * their alpha in ARGB_8888. Returns null when the resource is not an image.
	 */
	public static Bitmap loadBitmap(Resources res, int resId, boolean isOpaque) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = isOpaque ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Copies src to dst, replacing what dst held. Both streams are closed, also on failure.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
