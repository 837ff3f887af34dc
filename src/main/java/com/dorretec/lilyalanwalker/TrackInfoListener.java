/*
 * Callback that gets the track info once a lookup has finished.
 */
package com.dorretec.lilyalanwalker;

/**
 * Gets the result of a file or asset lookup: the track's info, or null when it could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfoReceived(TrackInfo trackInfo);
}
