/*
 * Reads the screen's size class and width from a Context's resources.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
public final class ScreenUtils {
	private ScreenUtils() {
	}

	/** True for large and extra large screens. */
	public static boolean isLargeScreen(Context context) {
		// screenLayout packs several fields, and the mask keeps only the size class. The size
		// constants rise from small to extra large, so >= LARGE covers both large sizes.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The screen's width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
