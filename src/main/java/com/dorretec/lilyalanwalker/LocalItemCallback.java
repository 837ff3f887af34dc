/*
 * Fills the track info fields of Audio514954 when a lookup ends, then shows dialog 2. Title and
 * description always come from the item. Artist, album and year come from the result.
 */
package com.dorretec.lilyalanwalker;

final class LocalItemCallback implements TrackInfoListener {

	final Audio514954 audio;
	final AudioItem item;

	LocalItemCallback(Audio514954 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no values from an earlier track stay on
		// show.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.updatePlaybackUi();
		audio.showDialog(2);
	}
}
