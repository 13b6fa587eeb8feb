/*
 * Looks up the WindowManager once at construction and reports the default display's width in
 * pixels, or 0 when the service is unavailable.
 */
package com.mivetor.anchor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.WindowManager;

public class DisplayHelper {

	private WindowManager windowManager;

	public DisplayHelper(final Context context) {
		initWindowManager(context);
	}

	private void initWindowManager(final Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	@SuppressLint("NewApi")
	public int getDisplayWidth() {
		return windowManager != null ? windowManager.getDefaultDisplay().getWidth() : 0;
	}
}
