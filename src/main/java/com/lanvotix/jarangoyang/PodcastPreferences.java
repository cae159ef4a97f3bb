/*
 * Gives the player type for a context, without reading the context.
 */
package com.lanvotix.jarangoyang;

import android.content.Context;

/**
 * The user's player preferences.
 */
public class PodcastPreferences {

	/** The player the screens use; streaming is the only player type the app has. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
