/*
 * Holds a track's artist, album and year as strings that are never null; read fills them from a
 * MediaMetadataRetriever's tags.
 */
package com.dorretec.lilyalanwalker;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year read from an audio file's tags; a missing tag is empty.
 */
public class TrackInfo {

	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	// Reads the tags of the retriever's data source and releases it.
	static TrackInfo read(MediaMetadataRetriever retriever) {
		// release runs in finally, so the retriever is freed even when extractMetadata throws; the
		// caller cannot use it after this call.
		try {
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
