/*
 * Runnable for an Audio514980 screen after an item's asset failed to open; it refreshes through
 * refreshPlayer(). Dialog 3 is removed and the lookup ended before the track-info fields are
 * filled, so dialog 3 is gone before dialog 2 opens.
 */
package com.dorretec.lilyalanwalker;

final class Audio514980_AssetOpenFailedRunnable implements Runnable {
    final Audio514980 owner;
    final AudioItem item;

    Audio514980_AssetOpenFailedRunnable(Audio514980 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Opens dialog 2 knowing only the item's title and description. Artist, album, year and
        // stream details are set to empty strings.
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        // The player is refreshed before the fields change here, while
        // Audio514980_LocalItemCallback refreshes after setting them.
        owner.refreshPlayer();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
