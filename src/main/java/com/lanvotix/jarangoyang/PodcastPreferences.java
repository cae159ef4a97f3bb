package com.lanvotix.jarangoyang;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player preferences.
 */
public class PodcastPreferences {

	/** The player type stored under "player_type", streaming when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
