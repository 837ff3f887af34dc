/*
 * Reads the player type, stored as a string under PLAYER_TYPE in a private preferences file named
 * after the class.
 */
package com.dorretec.lilyalanwalker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player preferences kept in the app's shared preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	// The stored name must be a PlayerType constant; STREAM when nothing is stored.
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com.dorretec.lilyalanwalker.PodcastPreferences", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a stored name that matches no constant, so a
		// bad value is not quietly turned into STREAM.
		return PlayerType.valueOf(preferences.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
