package com.dorretec.lilyalanwalker;

final class Audio514980$17 implements TrackInfoListener {
    final Audio514980 owner;
    final AudioItem item;

    Audio514980$17(Audio514980 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio514980.access$5300(owner);
        owner.infoTitle = item.title;
        // A null trackInfo still opens dialog 2, with the item's title and URL and empty artist,
        // album and genre.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment field is always cleared, whether or not track info arrived.
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audio514980.access$5100(owner);
        owner.showTrackInfo = true;
        Audio514980.access$5500(owner);
        owner.showDialog(2);
    }
}
