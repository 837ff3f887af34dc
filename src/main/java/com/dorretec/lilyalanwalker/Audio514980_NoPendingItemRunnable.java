/*
 * Removes dialog 3 from an Audio514980 screen and shows a long toast saying track info could not
 * be got.
 */
package com.dorretec.lilyalanwalker;

import android.widget.Toast;

final class Audio514980_NoPendingItemRunnable implements Runnable {
    final Audio514980 owner;

    Audio514980_NoPendingItemRunnable(Audio514980 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
