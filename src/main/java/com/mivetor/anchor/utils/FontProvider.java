/*
 * Process-wide singleton holding the regular and bold typefaces, loaded from assets whose paths
 * come from string resources.
 */
package com.mivetor.anchor.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.mivetor.anchor.R;

public class FontProvider {

	private static FontProvider instance = null;

	private final Typeface regularTypeface;
	private final Typeface boldTypeface;

	private FontProvider(final Context context) {
		final AssetManager assets = context.getAssets();
		regularTypeface = Typeface.createFromAsset(assets, context.getString(R.string.font_lato_regular));
		boldTypeface = Typeface.createFromAsset(assets, context.getString(R.string.font_lato_bold));
	}

	/**
	 * The class-level lock makes concurrent first calls create only one instance. The Context
	 * passed on that first call is the one used, and later contexts are ignored.
	 */
	public static synchronized FontProvider getInstance(final Context context) {

		if (null == instance) {
			instance = new FontProvider(context);
		}

		return instance;
	}

	public Typeface getRegularTypeface() {
		return regularTypeface;
	}

	public Typeface getBoldTypeface() {
		return boldTypeface;
	}
}
