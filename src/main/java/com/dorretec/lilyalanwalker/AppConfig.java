/*
 * Gives the string resource id of the app's name and turns such an id into text; getAppNameId
 * never reads its context.
 */
package com.dorretec.lilyalanwalker;

import android.content.Context;

/**
 * The app's name, used when there is nothing else to share.
 */
public final class AppConfig {

	private AppConfig() {
	}

	public static int getAppNameId(Context context) {
		return R.string.app_name;
	}

	public static String getAppName(Context context, int appNameId) {
		return context.getString(appNameId);
	}
}
