/*
 * Looks up colours and style resources through a context's theme. resolveAttribute is called with
 * true, so attribute references are followed to their final value.
 */
package com.dorretec.lilyalanwalker;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	// Resource id the attribute points at, or 0 when the theme does not set it.
	public static int resolveToolbarTheme(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemeFor(Context context, int themeId) {
		// Wraps the given context instead of changing it, so the caller's own theme stays as it
		// was.
		return new ContextThemeWrapper(context, themeId);
	}

	// The colour the attribute holds, or 0 when the theme does not set it.
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			// A colour given as a resource reference is loaded from the resources; a literal
			// colour value sits directly in data.
			return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
		}
		return 0;
	}

	public static int getPrimaryColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	// The primary colour at half its alpha, for controls that are switched off.
	public static int getSecondaryColor(Context context, int primaryColor) {
		// Only the alpha is halved, with integer division: 0xFF336699 becomes 0x7F336699, since
		// 255 / 2 is 127.
		return Color.argb(Color.alpha(primaryColor) / 2, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
	}
}
