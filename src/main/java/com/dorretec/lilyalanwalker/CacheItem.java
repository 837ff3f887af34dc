/*
 * Keeps one URL's cache record in public fields. state, isCached, progress and playbackPosition
 * are volatile, so a value one thread writes is seen by the others. empty() always returns the
 * same record, made with an empty file name.
 */
package com.dorretec.lilyalanwalker;

/**
 * What the audio cache knows of one URL: the file it is kept in, whether that file is complete,
 * and what is happening to it now.
 */
public class CacheItem {

	public enum CacheItemState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	/**
	 * Every caller of empty() gets this one object, so a write to its public fields is seen by all
	 * of them.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	public String fileName;
	public volatile CacheItemState state = CacheItemState.NONE;
	public volatile boolean isCached;
	// bytes received while downloading
	public volatile int progress;
	// where the download is written until it is complete
	public String pendingPath;
	// where playback of the cached file goes on, in milliseconds
	public volatile int playbackPosition;

	public CacheItem(String fileName) {
		this.fileName = fileName;
	}

	public static CacheItem empty() {
		return EMPTY;
	}
}
