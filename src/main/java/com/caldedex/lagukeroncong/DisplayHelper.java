/*
 * Static size checks on the current display, read from the context's resources on each call so
 * that they follow configuration changes.
 */
package com.caldedex.lagukeroncong;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayHelper {
	private DisplayHelper() {
	}

	/**
	 * Whether the screen size is large or x-large.
	 */
	static boolean isLargeScreen(Context context) {
		// Masking leaves only the size class, whose constants rise from small to x-large, so
		// comparing against LARGE admits both large and x-large screens.
		int size = context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK;

		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The display's shorter side in pixels, the same in portrait and landscape.
	 */
	static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
