/*
 * Opens the path in a MediaMetadataRetriever off the main thread and reads a TrackInfo from it.
 * The result goes to the listener on the main thread; any RuntimeException from the retriever
 * makes that result null.
 */
package com.dorretec.lilyalanwalker;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the track info of a local file (a path) or of a URL.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public FileMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the http and https prefixes use the URL form of setDataSource; any other string
			// is taken as a file path.
			if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
				retriever.setDataSource(paths[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(paths[0]);
			}
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfoReceived(trackInfo);
	}
}
