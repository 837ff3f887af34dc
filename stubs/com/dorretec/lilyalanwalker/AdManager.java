// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
package com.dorretec.lilyalanwalker;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad banner of a screen. This stand-in leaves the ad layout empty.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	public static void resume() {
	}
}
