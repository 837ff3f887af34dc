/*
 * Runs on an Audio514954 screen after an item's asset could not be opened. It closes dialog 3,
 * ends the track-info lookup and refreshes the playback UI, then opens dialog 2.
 */
package com.dorretec.lilyalanwalker;

/**
 * Shows the track-info dialog using only the item's title and description. Every other field is
 * cleared.
 */
final class AssetOpenFailedRunnable implements Runnable {

	final Audio514954 audio;
	final AudioItem item;

	AssetOpenFailedRunnable(Audio514954 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.updatePlaybackUi();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		// All track-info fields and the flag are assigned before showDialog(2), so they already
		// hold this item's values when the dialog opens.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
