/*
 * Both methods return constants, so caching is always on and automatic downloading always off.
 */
package com.dorretec.lilyalanwalker;

/**
 * Audio cache settings: downloads are kept, and queued items are not fetched on their own.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean autoDownload() {
		return false;
	}
}
