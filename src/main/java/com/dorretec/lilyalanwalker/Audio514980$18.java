package com.dorretec.lilyalanwalker;

final class Audio514980$18 implements Runnable {
    final Audio514980 owner;
    final AudioItem item;

    Audio514980$18(Audio514980 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Opens dialog 2 knowing only the item's title and URL. Artist, album, genre and comment
        // are set to empty strings.
        owner.removeDialog(3);
        Audio514980.access$5300(owner);
        Audio514980.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audio514980.access$5100(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
