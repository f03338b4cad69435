/*
 * Reads the saved player type from the default shared preferences and falls back to STREAM when
 * none is stored.
 */
package com.mivorio.dev717264.app887919;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings, kept in the default shared preferences.
 */
public class PodcastPreferences {

    /** PlayerType name; STREAM when unset. */
    static final String KEY_PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
