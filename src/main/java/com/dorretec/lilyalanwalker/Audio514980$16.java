package com.dorretec.lilyalanwalker;

final class Audio514980$16 implements StreamMetadataTask.ItemCallback {
    final Audio514980 owner;
    final AudioItem item;

    Audio514980$16(Audio514980 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Audio514980.access$3300(owner, item, info);
    }

    @Override
    public final void onStatus(String path, int code) {
        // Only status codes -3 and -1 record the path. Every other code leaves lastStatusPath as
        // it was.
        if (code != -3 && code != -1) {
            return;
        }
        owner.lastStatusPath = path;
    }
}
