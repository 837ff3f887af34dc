/*
 * Passes a stream metadata lookup's outcome for one item back to Audio514980. Received info goes
 * to showTrackInfo, and some error codes record the failing path in lastBadUrl.
 */
package com.dorretec.lilyalanwalker;

final class Audio514980_StreamItemCallback implements StreamMetadataTask.ItemCallback {
    final Audio514980 owner;
    final AudioItem item;

    Audio514980_StreamItemCallback(Audio514980 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        // The item captured at construction is passed along with the info, so the shown details
        // belong to the item that was looked up.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String path, int code) {
        // Only no status page and no answer record the path. Every other code leaves lastBadUrl
        // as it was.
        if (code != StreamMetadataTask.ERROR_NO_STATUS && code != StreamMetadataTask.ERROR_NO_ANSWER) {
            return;
        }
        owner.lastBadUrl = path;
    }
}
