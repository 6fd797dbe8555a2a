package com.Soldeno.LaguLetto;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public class PodcastPreferences {

	/**
	 * The chosen way to play episodes, under the key "player_type"; STREAM when none is chosen.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
