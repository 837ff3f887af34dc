/*
 * Takes the result of a local track's metadata read for Audio514980 and shows it in dialog 2,
 * after removing dialog 3 and ending the lookup. The item's own title and description are always
 * used; only artist, album and year come from trackInfo.
 */
package com.dorretec.lilyalanwalker;

final class Audio514980_LocalItemCallback implements TrackInfoListener {
    final Audio514980 owner;
    final AudioItem item;

    Audio514980_LocalItemCallback(Audio514980 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stream section is always cleared, whether or not track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // refreshPlayer() runs after every field is set and showingTrackInfo is on, just before
        // dialog 2 opens.
        owner.refreshPlayer();
        owner.showDialog(2);
    }
}
