/*
 * Takes down dialog 3, as LocalItemCallback does when a result arrives, and shows the failure
 * message as a long toast, with Audio514954 as the context.
 */
package com.dorretec.lilyalanwalker;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class NoPendingItemRunnable implements Runnable {

	final Audio514954 audio;

	NoPendingItemRunnable(Audio514954 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
