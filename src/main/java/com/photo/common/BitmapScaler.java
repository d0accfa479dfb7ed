package com.photo.common;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class BitmapScaler {

	/** The bitmap scaled to exactly newWidth x newHeight; height comes first. */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}

	public static DisplayImageOptions getDisplayImageOptions(boolean cacheInMemory) {
		return new DisplayImageOptions.Builder().cacheInMemory(cacheInMemory).build();
	}
}
